package net.mivorio.dev130378.app158040;

/**
 * Fills the track-info fields from media metadata and shows dialog 2. Dialog 3 and the pending
 * runnable are removed first so the fallback does not fire too.
 */
final class TrackInfoMetadataListener implements MetadataListener {

		final AudioItem item;
		final Radio136596 radio;

		TrackInfoMetadataListener(Radio136596 inRadio, AudioItem inItem) {
			radio = inRadio;
			item = inItem;
		}

		@Override
		public final void onMetadata(final TrackMetadata inInfo) {
			radio.removeDialog(3);
			radio.removeRunnable();
			radio.trackInfoTitle = item.title;
			if (inInfo != null) {
				radio.trackInfoArtist = inInfo.artist;
				radio.trackInfoAlbum = inInfo.album;
				radio.trackInfoYear = inInfo.year;
			} else {
				// No metadata: leave artist, album and year empty.
				radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.postOnResume();
			radio.showingTrackInfo = true;
			radio.pausePlay();
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
		}

	}// end net.mivorio.dev130378.app158040.TrackInfoMetadataListener
