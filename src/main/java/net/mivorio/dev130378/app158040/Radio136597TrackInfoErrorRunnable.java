/*
 * Shows the track-info dialog with only the AudioItem's title and description, blanking artist,
 * album, year and shoutcast. It then swaps dialog 3 for dialog 2 and logs an error-labelled
 * analytics event.
 */
package net.mivorio.dev130378.app158040;

final class Radio136597TrackInfoErrorRunnable
    implements Runnable
{
    final Radio136597 radio;
    final AudioItem item;

    Radio136597TrackInfoErrorRunnable(Radio136597 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoLoadTask = null;
        // Cleared together with infoLoadTask so no pending lookup stays attached to the dialog.
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
