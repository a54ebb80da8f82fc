/*
 * Player callback bound to one Radio71092 and one audio item. It passes track info to the radio
 * for that item and keeps the error text for some error codes.
 */
package net.mivorio.dev130378.app158040;

final class Radio71092PlayerListener implements PlaybackListener.PlayerListener
{
    final Radio71092    radio;
    final AudioItem         item;
    
    Radio71092PlayerListener(Radio71092 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(String fullMetaData, int bitRate)
    {
        // Only the text reported with codes -1 and -3 is kept.
        switch (bitRate)
        {
            case -1:
            case -3:
            {
                // Each kept error text overwrites the previous one, and errors with any other code
                // are dropped.
                radio.lastBadTrackInfoHtml = fullMetaData;
                break;
            }
        }
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }   
}
