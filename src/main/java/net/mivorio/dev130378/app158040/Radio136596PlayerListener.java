/*
 * Player callback tied to one audio item: track info is passed to showTrackInfo for that item,
 * while error codes -1 and -3 store the track name in lastBadTrackInfo and other codes are
 * ignored.
 */
package net.mivorio.dev130378.app158040;

	final class Radio136596PlayerListener implements PlaybackListener.PlayerListener {

		final AudioItem item;
		final Radio136596 radio;

		Radio136596PlayerListener(Radio136596 inRadio, AudioItem inItem) {
			radio = inRadio;
			item = inItem;
		}

		@Override
		public final void onError(String inTrack, int inErrorCode) {
			switch (inErrorCode) {
				case -3:
				case -1:
					// Remember the track whose info could not be read.
					radio.lastBadTrackInfo = inTrack;
					break;
				default:
					break;
			}
		}

		@Override
		public final void onTrackInfo(final TrackInfo inInfo) {
			radio.showTrackInfo(item, inInfo);
		}

	}// end net.mivorio.dev130378.app158040.Radio136596PlayerListener
