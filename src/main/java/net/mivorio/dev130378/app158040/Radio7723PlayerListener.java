/*
 * Forwards player callbacks for one audio item to the outer activity. Track info goes to
 * showTrackInfo, and only error codes -3 and -1 store their message in lastBadHtml.
 */
package net.mivorio.dev130378.app158040;

final class Radio7723PlayerListener implements PlaybackListener.PlayerListener {
	final Radio7723 outer;
	final AudioItem item;

	Radio7723PlayerListener(Radio7723 paramRadio7723, AudioItem paramAudioItem) {
		this.outer = paramRadio7723;
		this.item = paramAudioItem;
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Case -3 falls through to -1's branch, and every other code is ignored.
		switch (paramInt) {
		case -3:
		case -1:
			outer.lastBadHtml = paramString;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.showTrackInfo(this.item, trackInfo);
	}
}
