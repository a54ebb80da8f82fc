/*
 * Forwards player callbacks for one AudioItem to Radio7726. Track info goes to showTrackInfo, and
 * an error message is stored only for codes -1 and -3.
 */
package net.mivorio.dev130378.app158040;

final class Radio7726PlayerListener
    implements PlaybackListener.PlayerListener
{

    @Override
    public final void onError(java.lang.String message, int code)
    {
        switch (code)
        {
        // Any other code returns without changing the stored message.
        default:
            return;

        case -1:
        case -3: 
            break;
        }
        radio.lastBad7Html = message;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    Radio7726PlayerListener(Radio7726 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio7726 radio;
    final AudioItem item;
}
