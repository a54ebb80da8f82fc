/*
 * A metadata callback that fills Radio6252's track-info fields and then swaps dialog 3 for dialog
 * 2. Title and description always come from the audio item. Artist, album and year come from the
 * metadata, or are blanked when none arrives.
 */
package net.mivorio.dev130378.app158040;

final class Radio6252MetadataListener
  implements MetadataListener
{
  Radio6252MetadataListener(Radio6252 radio, AudioItem audioitem)
  {
    this.radio = radio;
    this.audioItem = audioitem;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata)
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoTitle = audioItem.title;
    // Blanking on null stops values from a previously shown track from staying in the reused
    // fields.
    if(trackmetadata != null)
    {
      radio.trackInfoArtist = trackmetadata.artist;
      radio.trackInfoAlbum = trackmetadata.album;
      radio.trackInfoYear = trackmetadata.year;
    } else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = audioItem.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    // Here the display is prepared after the fields are set, whereas Radio6252TrackInfoErrorRunnable prepares it
    // before setting them.
    radio.pendingTrackItem = null;
    radio.showDialog(2);
    Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
  }

  final Radio6252 radio;
  private final AudioItem audioItem;
}
