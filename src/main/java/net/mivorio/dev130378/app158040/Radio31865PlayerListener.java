/*
 * Forwards track info for one AudioItem to owner.showTrackInfo. On errors with codes -1 or -3 it
 * keeps the HTML in owner.lastBadHtml; all other codes are ignored.
 */
package net.mivorio.dev130378.app158040;

final class Radio31865PlayerListener implements PlaybackListener.PlayerListener {
   final Radio31865 owner;
   final AudioItem val$item;

   Radio31865PlayerListener(Radio31865 radio, AudioItem item) {
      owner = radio;
      val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      owner.showTrackInfo(val$item, trackInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      switch(errorCode) {
      case -4:
      case -2:
      default:
         break;
      case -3:
      case -1:
         owner.lastBadHtml = html;
         break;
      }

   }
}
