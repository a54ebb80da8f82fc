/*
 * Forwards player callbacks for one AudioItem to Radio136597: track info goes to showTrackInfo,
 * and the text of some errors is kept in lastBadHtml.
 */
package net.mivorio.dev130378.app158040;

final class Radio136597PlayerListener implements PlaybackListener.PlayerListener
{
    final Radio136597 radio;
    final AudioItem item;

    Radio136597PlayerListener(Radio136597 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the text; any other code is ignored.
        switch (i)
        {
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }
}
