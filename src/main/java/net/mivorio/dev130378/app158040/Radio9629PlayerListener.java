/*
 * Forwards track info for one audio item to the activity, and records the error message in
 * lastBadHtml only for error codes -3 and -1, ignoring every other code.
 */
package net.mivorio.dev130378.app158040;

final class Radio9629PlayerListener implements PlaybackListener.PlayerListener {
	final Radio9629 radioActivity;
	final AudioItem audioItem;
	Radio9629PlayerListener(Radio9629 radio, AudioItem item) {
		radioActivity = radio;
		audioItem = item;
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				radioActivity.lastBadHtml = errorMsg;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radioActivity.showTrackInfo(audioItem, trackInfo);
	}
}
