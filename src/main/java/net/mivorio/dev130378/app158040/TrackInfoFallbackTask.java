package net.mivorio.dev130378.app158040;

// hide progress dialog and show generic Track Info dialog,
// using the item's title and description and
// leaving artist, album, and year empty...
final class TrackInfoFallbackTask implements Runnable {
	final Radio136594 owner;
	final AudioItem item;
	TrackInfoFallbackTask(Radio136594 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
    public final void run() {
        // hide "Getting Track Info" progress dialog...
        this.owner.removeDialog(3);
        // show Track Info dialog...
		this.owner.releaseLatch();
        this.owner.acquireLatch();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
        this.owner.removeTrackInfoDialog();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
