/*
 * Fills the Radio7722 activity's track-info fields for one item once metadata arrives, then swaps
 * dialog 3 for dialog 2 scrolled to the top and logs the event.
 */
package net.mivorio.dev130378.app158040;

final class Radio7722MetadataListener implements MetadataListener {
   final Radio7722 activity;
   final AudioItem item;

   Radio7722MetadataListener(Radio7722 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      this.activity.pendingTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // With no metadata, artist, album and year are set to empty strings so no values from an
      // earlier track remain.
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingTrack = null;
      this.activity.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
