/*
 * Relays player callbacks for one audio item: track info goes to the owner's showTrackInfo, and
 * error codes -3 and -1 record the error text.
 */
package net.mivorio.dev130378.app158040;

final class Radio117430PlayerListener implements PlaybackListener.PlayerListener {
	final Radio117430 owner;
	final AudioItem val$item;

	Radio117430PlayerListener(Radio117430 radio117430X, AudioItem audioitem) {
		owner = radio117430X;
		val$item = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.showTrackInfo(val$item, trackinfo);
	}
}
