/*
 * Runs when track info for an item could not be read: it closes dialog 3, clears the pending
 * lookup and still opens dialog 2, filled with only the item's title and description, other fields
 * blank.
 */
package net.mivorio.dev130378.app158040;

final class Radio117430TrackInfoErrorRunnable implements Runnable {
	final Radio117430 owner;
	final AudioItem val$item;

	Radio117430TrackInfoErrorRunnable(Radio117430 radio117430X, AudioItem audioitem) {
		owner = radio117430X;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTaskRef = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
        owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
        // The event label tells analytics this dialog came from the error path rather than from
        // metadata.
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
