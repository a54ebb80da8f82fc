/*
 * Fallback when track info cannot be read. It removes dialog 3, clears the task and the pending
 * item, and then shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty. It also logs an analytics event for the error.
 */
package net.mivorio.dev130378.app158040;

final class Radio31865TrackInfoErrorRunnable implements Runnable {
   final Radio31865 owner;
   final AudioItem val$item;

   Radio31865TrackInfoErrorRunnable(Radio31865 radio, AudioItem item) {
      owner = radio;
      val$item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.pendingTrackItem = null;
      owner.trackInfoTitle = val$item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = val$item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
