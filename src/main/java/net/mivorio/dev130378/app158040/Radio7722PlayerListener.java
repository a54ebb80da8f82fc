/*
 * Forwards one item's player events to the Radio7722 activity.
 */
package net.mivorio.dev130378.app158040;

final class Radio7722PlayerListener implements PlaybackListener.PlayerListener {
   final Radio7722 activity;
   final AudioItem item;

   Radio7722PlayerListener(Radio7722 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String html, int status) {
      switch(status) {
      // Case -3 falls through into the empty cases, so it stores the HTML just as -1 does; -2 and
      // any other status are ignored.
      case -3:
         this.activity.lastBadHtml = html;
      case -2:
      default:
         break;
      case -1:
         this.activity.lastBadHtml = html;
         break;
      }

   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.showTrackInfo(this.item, trackInfo);
   }
}
