/*
 * Forwards the player's track-info callback for one audio item to the host's showTrackInfo. For
 * error codes -1 and -3 it stores the returned HTML in lastBadHtml on the host.
 */
package net.mivorio.dev130378.app158040;

final class Radio136601PlayerListener implements PlaybackListener.PlayerListener {
    private final /* synthetic */ AudioItem val$item;
    /* Radio136601 */
    final /* synthetic */ Radio136601 _ActivityHost;

    Radio136601PlayerListener(Radio136601 _ah, AudioItem audioItem) {
        this._ActivityHost = _ah;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this._ActivityHost.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Case -1 falls through to -3, and the empty default means any other code is ignored
        // without changing state.
        switch (errorCode) {
            case -1:
            case -3:
                this._ActivityHost.lastBadHtml = badHtml;
            default:
        }
    }
}
