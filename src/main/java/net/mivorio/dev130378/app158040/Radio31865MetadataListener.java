/*
 * Handles the metadata result for one AudioItem by filling the owner's track-info fields and
 * replacing dialog 3 with dialog 2. Title and description always come from the item; artist, album
 * and year come from the metadata, or are set to empty strings when it is null.
 */
package net.mivorio.dev130378.app158040;

final class Radio31865MetadataListener implements MetadataListener {
   final Radio31865 owner;
   final AudioItem val$item;

   Radio31865MetadataListener(Radio31865 radio, AudioItem item) {
      owner = radio;
      val$item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = val$item.title;
      if(metadata != null) {
         owner.trackInfoArtist = metadata.artist;
         owner.trackInfoAlbum = metadata.album;
         owner.trackInfoYear = metadata.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = val$item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingTrackItem = null;
      owner.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
