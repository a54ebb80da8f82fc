package net.mivorio.dev130378.app158040;

final class Radio7726$15
    implements PlaybackListener.PlayerListener
{

    @Override
    public final void onError(java.lang.String message, int code)
    {
        // Only codes -1 and -3 record the message as the last error. Every other code is ignored.
        switch (code)
        {
        default:
            return;

        case -1:
        case -3: 
            break;
        }
        radio.lastError = message;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Radio7726.showTrackInfo(radio, item, trackinfo);
    }

    Radio7726$15(Radio7726 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio7726 radio;
    final AudioItem item;
}
