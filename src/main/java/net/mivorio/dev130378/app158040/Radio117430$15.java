package net.mivorio.dev130378.app158040;

import net.mivorio.dev130378.app158040.TrackInfoFetcher.PlayerListener;

final class Radio117430$15 implements PlayerListener {
	final Radio117430 owner;
	final AudioItem val$item;

	Radio117430$15(Radio117430 radio117430X, AudioItem audioitem) {
		owner = radio117430X;
		val$item = audioitem;
	}

	@Override
	public final void onStateChanged(String s, int i) {
		switch (i) {
		// Only codes -3 and -1 record the text as lastBadHtml; all other state codes are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackinfo) {
		// Received track info is handed back to the owner together with the item captured at
		// construction.
		Radio117430.access$2800(owner, val$item, trackinfo);
	}
}
