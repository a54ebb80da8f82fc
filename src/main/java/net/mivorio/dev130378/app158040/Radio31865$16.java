package net.mivorio.dev130378.app158040;

final class Radio31865$16 implements MetadataListener {
   final Radio31865 owner;
   final AudioItem val$item;

   Radio31865$16(Radio31865 radio, AudioItem item) {
      owner = radio;
      val$item = item;
   }

   /**
    * Closes dialog 3 and shows dialog 2 with the title and description from the item plus what the
    * metadata gives.
    */
   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      owner.removeDialog(3);
      Radio31865.access$5000(owner);
      owner.trackInfoTitle = val$item.title;
      if(metadata != null) {
         owner.trackInfoArtist = metadata.artist;
         owner.trackInfoAlbum = metadata.album;
         owner.trackInfoYear = metadata.year;
      } else {
         // Fields are cleared to empty strings, not null, so values from an earlier track are not
         // shown.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }

      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = val$item.description;
      Radio31865.access$4700(owner);
      owner.showingTrackInfo = true;
      Radio31865.access$5200(owner);
      owner.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
