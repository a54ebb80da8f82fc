/*
 * Player callback tied to one audio item: when the player is ready it passes the item and its
 * track info to playerLoadNextTrack, and on error it keeps the HTML only for reasons -3 and -1.
 */
package net.mivorio.dev130378.app158040;

final class Radio83830$15
	implements PlaybackListener.PlayerListener
{

	final Radio83830 this$0;
	final AudioItem val$item;

	Radio83830$15(Radio83830 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	// error handler
	@Override
	public final void onError(String html, int reason)
	{
		switch (reason) {
			case -3:
			case -1:
				this$0.lastBadHtml = html;
				break;
		}
	}

	// ready handler
	@Override
	public final void onReady(TrackInfo trackInfo)
	{
		this$0.playerLoadNextTrack(val$item, trackInfo);
	}
}
