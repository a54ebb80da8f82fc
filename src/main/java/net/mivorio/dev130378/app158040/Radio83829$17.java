/*
 * Shows track info using only the item's title and description, with the other fields blank.
 * Unlike Radio83829$16, it prepares the dialog before filling the fields and logs a different
 * analytics label.
 */
package net.mivorio.dev130378.app158040;

final class Radio83829$17 implements Runnable
{
  final Radio83829 radio;
  final AudioItem item;

  Radio83829$17(Radio83829 arg1, AudioItem arg2)
  {
    radio = arg1;
    item = arg2;
  }

  public final void run()
  {
    radio.removeDialog(3);
    radio.clearPendingTrackInfo();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.populateTrackInfoView();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
