package net.mivorio.dev130378.app158040;

    /**
     * Fills the track info dialog from the item's metadata.
     */
    final class Radio6254$16 implements MetadataListener {
        final Radio6254 radio;
        final AudioItem item;

        Radio6254$16(Radio6254 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override 
        public final void onMetadata(TrackMetadata trackMetadata) {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.trackInfoTitle = this.item.title;
            // Missing metadata leaves artist, album and year empty rather than holding the
            // previous track's values.
            if (trackMetadata != null) {
                this.radio.trackInfoArtist = trackMetadata.artist;
                this.radio.trackInfoAlbum = trackMetadata.album;
                this.radio.trackInfoYear = trackMetadata.year;
            }
            else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.bindTrackInfoFields();
            this.radio.showingTrackInfo = true;
            // Runs after the fields are bound, unlike the fallback runnable, which resets before
            // binding.
            this.radio.resetTrackInfoState();
            this.radio.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }
