/*
 * Forwards player callbacks for one audio item to the owner: error text is kept for two codes, and
 * track info opens the owner's dialog.
 */
package net.mivorio.dev130378.app158040;

final class  Radio71089PlayerListener implements PlaybackListener.PlayerListener {

    final Radio71089 owner;
    final AudioItem item;

    Radio71089PlayerListener(Radio71089 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String format, int what) {
        switch (what) {
            // Only codes -3 and -1 store the text in lastBadHtml; any other code is ignored.
            case -3:
            case -1: {
                owner.lastBadHtml = format;
                break;
            }

            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfoDialog(item, trackInfo);
    }
}
