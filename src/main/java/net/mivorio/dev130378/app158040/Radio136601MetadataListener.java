/*
 * Receives track metadata for one audio item and copies it into the host activity's track-info
 * fields. It then closes dialog 3, opens dialog 2 and logs an analytics event. Null metadata
 * leaves artist, album and year empty, and the title and description always come from the stored
 * item.
 */
package net.mivorio.dev130378.app158040;

final class Radio136601MetadataListener implements MetadataListener {
    private final /* synthetic */ AudioItem val$item;
    /* Radio136601 */
    final /* synthetic */ Radio136601 _ActivityHost;

    Radio136601MetadataListener(Radio136601 _ah, AudioItem audioItem) {
        this._ActivityHost = _ah;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this._ActivityHost.removeDialog(3);
        this._ActivityHost.infoTask = null;
        this._ActivityHost.trackInfoTitle = this.val$item.title;
        // Blank strings are written instead of nulls, so the dialog never shows values left over
        // from a previously viewed track.
        if (metadata != null) {
            this._ActivityHost.trackInfoArtist = metadata.artist;
            this._ActivityHost.trackInfoAlbum = metadata.album;
            this._ActivityHost.trackInfoYear = metadata.year;
        } else {
            this._ActivityHost.trackInfoArtist = "";
            this._ActivityHost.trackInfoAlbum = "";
            this._ActivityHost.trackInfoYear = "";
        }
        this._ActivityHost.trackInfoShoutcast = "";
        this._ActivityHost.trackInfoDescription = this.val$item.description;
        this._ActivityHost.trackInfoScrollY = 0;
        this._ActivityHost.showingTrackInfo = true;
        // infoTask and pendingTrackItem are cleared before showDialog, so the host has no
        // outstanding request once the info is on screen.
        this._ActivityHost.pendingTrackItem = null;
        this._ActivityHost.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
