package net.mivorio.dev130378.app158040;

/**
 * A PlaybackListener.PlayerListener which stores event messages
 * and passes retrieved track info on to the activity.
 */
final class Radio136598PlayerListener implements PlaybackListener.PlayerListener {
	
	/**
	 * The activity this listener reports to.
	 */
	final Radio136598 radio;
	
	/**
	 * The AudioItem this listener was set up for.
	 */
	final AudioItem item;
	
	/**
	 * Constructor.
	 * @param radio The activity this listener reports to
	 * @param itm The AudioItem this listener was set up for
	 */
	Radio136598PlayerListener(final Radio136598 radio, final AudioItem itm) {
		super();
		this.radio = radio;
		item = itm;
	}
	
	/**
	 * Called when a player event occurs.
	 * @param event Message of the event
	 * @param state Code of the event
	 */
	@Override
	public final void onError(final String event, final int state) {
		// Only event codes -3 and -1 store their message in lastInvalidInfoPage. All other codes are
		// ignored.
		switch (state) {
		case -3:
		case -1:
			radio.lastInvalidInfoPage = event;
			// Returning and breaking end the call the same way, because nothing follows the
			// switch.
			return;
		default:
			break;
		}
	}
	
	/**
	 * Called when the track info has been retrieved.
	 * @param trackInfo The TrackInfo that was retrieved
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The item captured at construction is passed along, not whichever item is current when
		// the info arrives.
		radio.showTrackInfo(item, trackInfo);
	}
}
