/*
 * Forwards player events to Radio6252. Track info goes to showTrackInfo with the stored audio
 * item. For error codes -1 and -3 the message is kept in lastBadHtml, and all other codes are
 * ignored.
 */
package net.mivorio.dev130378.app158040;

final class Radio6252PlayerListener
  implements PlaybackListener.PlayerListener
{
  Radio6252PlayerListener(Radio6252 radio, AudioItem audioitem)
  {
    this.radio = radio;
    this.audioItem = audioitem;
  }

  @Override
  public final void onError(String s, int i)
  {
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
    radio.showTrackInfo(audioItem, trackinfo);
  }

  final Radio6252 radio;
  private final AudioItem audioItem;
}
