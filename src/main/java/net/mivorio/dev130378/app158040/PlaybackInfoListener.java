package net.mivorio.dev130378.app158040;

final class PlaybackInfoListener implements TrackInfoFetcher.PlayerListener
{
    final Radio136597 radio;
    final AudioItem item;

    PlaybackInfoListener(Radio136597 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Codes -3 and -1 keep the returned text as lastBadHtml. All other codes are ignored.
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
        Radio136597.access$2800(radio, item, trackinfo);
    }
}
