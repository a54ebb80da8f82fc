/*
 * Fills the Radio83829 track-info fields from the bound item and the received metadata, then shows
 * dialog 2 and logs an analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio83829$16 implements MetadataListener
{
  final Radio83829 radio;
  final AudioItem item;

  Radio83829$16(Radio83829 arg1, AudioItem arg2)
  {
    radio = arg1;
    item = arg2;
  }

  public final void onMetadata(TrackMetadata tm)
  {
    radio.removeDialog(3);
    radio.clearPendingTrackInfo();
    radio.trackInfoTitle = item.title;
    // Null metadata blanks artist, album and year, so values from an earlier track are not shown.
    if (tm != null)
    {
      radio.trackInfoArtist = tm.artist;
      radio.trackInfoAlbum = tm.album;
      radio.trackInfoYear = tm.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.populateTrackInfoView();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}
