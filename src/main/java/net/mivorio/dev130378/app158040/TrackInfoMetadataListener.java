/*
 * When metadata arrives for an AudioItem, the listener removes dialog 3 and fills the owner's
 * track info fields. The title and description come from the item, and the artist, album and year
 * come from the metadata. A null metadata leaves those three empty, and the shoutcast field is
 * always cleared. It then removes the old track info dialog, acquires the latch again, shows
 * dialog 2 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoMetadataListener implements MetadataListener {
	final Radio136594 owner;
	final AudioItem item;
	TrackInfoMetadataListener(Radio136594 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
        // hide progress dialog...
        this.owner.removeDialog(3);
        // show Track Info dialog...
		this.owner.releaseLatch();
        this.owner.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.owner.trackInfoArtist = trackMetadata.artist;
            this.owner.trackInfoAlbum = trackMetadata.album;
        	this.owner.trackInfoYear = trackMetadata.year;
        } else {
        	// no metadata available
        	this.owner.trackInfoArtist = "";
        	this.owner.trackInfoAlbum = "";
        	this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.removeTrackInfoDialog();
        this.owner.showingTrackInfo = true;
        this.owner.acquireLatch();
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
