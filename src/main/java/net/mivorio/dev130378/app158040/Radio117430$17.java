package net.mivorio.dev130378.app158040;

final class Radio117430$17 implements Runnable {
	final Radio117430 owner;
	final AudioItem val$item;

	Radio117430$17(Radio117430 radio117430X, AudioItem audioitem) {
		owner = radio117430X;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// This is the fallback when metadata cannot be read: it shows dialog 2 with only the
		// item's own title and description.
		owner.removeDialog(3);
		Radio117430.access$5000(owner);
		Radio117430.access$5200(owner);
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
        Radio117430.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
