/*
 * Relays player callbacks for one audio item to radio: track info goes on to showTrackInfo, and
 * some errors only record their HTML.
 */
package net.mivorio.dev130378.app158040;

final class Radio5358PlayerListener implements PlaybackListener.PlayerListener
{
    final Radio5358 radio;
    final AudioItem item;

    Radio5358PlayerListener(Radio5358 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 store the HTML in lastBadTrackInfoHtml; every other code is
        // ignored.
        switch(errorCode)
        {
        case -3: 
        case -1: 
            radio.lastBadTrackInfoHtml = html;
            break;

        default:
            return;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }
}
