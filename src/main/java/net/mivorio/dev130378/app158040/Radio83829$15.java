/*
 * Player listener bound to one Radio83829 and AudioItem: error codes -3 and -1 store the track
 * HTML in lastBadTrackInfoHtml, and track info goes to showTrackInfo with the item.
 */
package net.mivorio.dev130378.app158040;

final class Radio83829$15 implements PlaybackListener.PlayerListener
{
  final Radio83829 radio;
  final AudioItem item;

  Radio83829$15(Radio83829 arg1, AudioItem arg2)
  {
    radio = arg1;
    item = arg2;
  }

  public final void onError(String trackInfoHtml, int errId)
  {
    switch (errId)
    {
    case -3:
    case -1:
      radio.lastBadTrackInfoHtml = trackInfoHtml;
      break;
    default:
      break;
    }
  }

  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.showTrackInfo(item, trackInfo);
  }

}
