/*
 * Shows track info from the item's title and description alone, with artist, album, year and
 * shoutcast left empty. It follows the same steps as the metadata path, but the analytics event
 * gets an error label.
 */
package net.mivorio.dev130378.app158040;

final class Radio83830$17
	implements Runnable
{

	final Radio83830 this$0;
	final AudioItem val$item;

	Radio83830$17(Radio83830 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.releaseCover();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.loadCover();
		this$0.showingTrackInfo = true;
		this$0.saveTrackInfoState();
		this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
