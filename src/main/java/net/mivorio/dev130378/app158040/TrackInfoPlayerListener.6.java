package net.mivorio.dev130378.app158040;

final class TrackInfoPlayerListener implements PlaybackListener.PlayerListener {

    final Radio5360 radio;

    final AudioItem item;

    TrackInfoPlayerListener(Radio5360 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    // PlayerListener

    @Override
    public final void onPlayerError(String message, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
            case -3:
            case -1:
                radio.lastBadHtml = message;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Called by the player with stream track info; display is handed to Radio5360.
        Radio5360.showTrackInfo(radio, item, info);
    }
}
