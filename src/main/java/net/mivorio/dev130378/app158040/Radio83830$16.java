/*
 * Fills the track-info fields from the item, and from the metadata when there is any, using empty
 * artist, album and year otherwise. It then reloads the cover, saves that state and shows dialog 2
 * in place of dialog 3.
 */
package net.mivorio.dev130378.app158040;

final class Radio83830$16
	implements MetadataListener
{

	final Radio83830 this$0;
	final AudioItem val$item;

	Radio83830$16(Radio83830 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		this$0.removeDialog(3);
		this$0.releaseCover();
		this$0.trackInfoTitle = val$item.title;
		if (trackMetadata != null)
		{
			this$0.trackInfoArtist = trackMetadata.artist;
			this$0.trackInfoAlbum = trackMetadata.album;
			this$0.trackInfoYear = trackMetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// releaseCover runs before the fields are set and loadCover after, so the old cover is
		// dropped before the new one loads.
		this$0.loadCover();
		this$0.showingTrackInfo = true;
		this$0.saveTrackInfoState();
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
