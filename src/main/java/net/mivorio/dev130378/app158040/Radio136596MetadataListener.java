/*
 * Callback for one audio item that fills the Radio136596 track info fields from the received
 * metadata and swaps the progress dialog for the track info dialog.
 */
package net.mivorio.dev130378.app158040;

final class Radio136596MetadataListener implements MetadataListener {

		final AudioItem item;
		final Radio136596 radio;

		Radio136596MetadataListener(Radio136596 inRadio, AudioItem inItem) {
			radio = inRadio;
			item = inItem;
		}

		@Override
		public final void onMetadata(final TrackMetadata inInfo) {
			// Clears the pending task and item so a later request for track info starts afresh.
			radio.removeDialog(Radio136596.DIALOG_GETTING_TRACK_INFO);
			radio.pendingTask = null;
			radio.trackInfoTitle = item.title;
			if (inInfo != null) {
				radio.trackInfoArtist = inInfo.artist;
				radio.trackInfoAlbum = inInfo.album;
				radio.trackInfoYear = inInfo.year;
			} else {
				// No metadata: leave artist, album and year empty.
				radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
			}
			// Metadata from this source has no Shoutcast text, so that field is always blank.
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.pendingTrackItem = null;
			radio.showDialog(Radio136596.DIALOG_TRACK_INFO);
			Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
		}

	}// end net.mivorio.dev130378.app158040.Radio136596MetadataListener
