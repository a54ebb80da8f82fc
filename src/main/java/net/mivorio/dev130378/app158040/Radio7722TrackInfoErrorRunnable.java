/*
 * Shows the track-info dialog for one item when its metadata could not be read: it dismisses
 * dialog 3, takes title and description from the item, blanks the other track-info fields, resets
 * the scroll, shows dialog 2 and logs the error case.
 */
package net.mivorio.dev130378.app158040;

final class Radio7722TrackInfoErrorRunnable implements Runnable {
   final Radio7722 activity;
   final AudioItem item;

   Radio7722TrackInfoErrorRunnable(Radio7722 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.pendingTask = null;
      // The pending item is cleared before the fields are filled, whereas the metadata path
      // clears it after them.
      this.activity.pendingTrack = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
