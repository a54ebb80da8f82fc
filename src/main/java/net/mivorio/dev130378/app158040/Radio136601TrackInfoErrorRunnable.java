/*
 * Fallback used when track info cannot be read. It closes dialog 3, clears the pending request,
 * fills the track-info fields with the item's title and description and blank artist, album and
 * year, then shows dialog 2 and logs the error source.
 */
package net.mivorio.dev130378.app158040;

final class Radio136601TrackInfoErrorRunnable implements Runnable {
    private final /* synthetic */ AudioItem val$item;
    /* Radio136601 */
    final /* synthetic */ Radio136601 _ActivityHost;

    Radio136601TrackInfoErrorRunnable(Radio136601 _ah, AudioItem audioItem) {
        this._ActivityHost = _ah;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this._ActivityHost.removeDialog(3);
        this._ActivityHost.infoTask = null;
        // The pending item and task are cleared first, so a new info request can start even though
        // this one failed.
        this._ActivityHost.pendingTrackItem = null;
        this._ActivityHost.trackInfoTitle = this.val$item.title;
        this._ActivityHost.trackInfoArtist = "";
        this._ActivityHost.trackInfoAlbum = "";
        this._ActivityHost.trackInfoYear = "";
        this._ActivityHost.trackInfoShoutcast = "";
        this._ActivityHost.trackInfoDescription = this.val$item.description;
        this._ActivityHost.trackInfoScrollY = 0;
        this._ActivityHost.showingTrackInfo = true;
        this._ActivityHost.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
