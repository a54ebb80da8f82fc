package net.mivorio.dev130378.app158040;

final class Radio7722$17 implements Runnable {
   final Radio7722 activity;
   final AudioItem item;

   Radio7722$17(Radio7722 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Fallback when the file descriptor cannot be read. It shows only the item's own title and
    * description.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      // Refreshes the display before the fields are filled. Unlike the metadata path, it is not
      // refreshed again afterwards.
      this.activity.refreshTrackInfoDisplay();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoLabels();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
