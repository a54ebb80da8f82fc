/*
 * A player callback tied to one AudioItem. Error codes -3 and -1 store the error message in the
 * owner's lastBadHtml, and other codes are ignored. Received track info is passed, together with
 * the item, to the owner's showTrackInfoDelegate.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoPlayerListener implements Player.PlayerListener {
	final Radio136594 owner;
	final AudioItem item;
	TrackInfoPlayerListener(Radio136594 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(String errorMessage, int error) {
		switch (error) {
			case -3:
			case -1:
		        this.owner.lastBadHtml = errorMessage;
		        break;
			default:
				break;
		}
	}
	@Override
	public final void onInfo(TrackInfo trackInfo) {
		this.owner.showTrackInfoDelegate(item, trackInfo);
	}
}
