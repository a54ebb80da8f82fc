package net.mivorio.dev130378.app158040;

    /**
     * Fallback that shows the track info dialog with only the item's own title and description.
     */
    final class Radio6254$17 implements Runnable {
        final Radio6254 radio;
        final AudioItem item;

        Radio6254$17(Radio6254 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.resetTrackInfoState();
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.bindTrackInfoFields();
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
