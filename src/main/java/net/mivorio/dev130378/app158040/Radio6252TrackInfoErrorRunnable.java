/*
 * Shows the track-info dialog using only the audio item's title and description. It blanks artist,
 * album, year and the Shoutcast field, removes dialog 3 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio6252TrackInfoErrorRunnable
  implements Runnable
{
  Radio6252TrackInfoErrorRunnable(Radio6252 radio, AudioItem audioitem)
  {
    this.radio = radio;
    this.audioItem = audioitem;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed and trackInfoTask cleared before dialog 2 is shown, as the metadata
    // listener also does.
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = audioItem.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = audioItem.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  final Radio6252 radio;
  private final AudioItem audioItem;
}
