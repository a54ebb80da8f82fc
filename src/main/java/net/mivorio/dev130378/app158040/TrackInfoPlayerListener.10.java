/*
 * Forwards fetched track info for one item to the owner, and on some errors records the failing
 * uri in the owner's lastBadTrackInfoHtml.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoPlayerListener implements TrackInfoFetcher.PlayerListener {



    final Radio74160 owner;
    final AudioItem item;

    TrackInfoPlayerListener(Radio74160 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
        owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int error) {
        switch (error) {
            // Only codes -3 and -1 record the uri; any other error code is ignored.
            case -3:
            case -1:
                owner.lastBadTrackInfoHtml = uri;
                break;
            default:
                break;
        }
	}

}
