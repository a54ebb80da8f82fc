/*
 * Receives track metadata for one audio item and copies it, together with that item's own title
 * and description, into the Radio6254 activity's track-info fields. It then clears the pending
 * task and item, marks track info as showing, removes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
package net.mivorio.dev130378.app158040;

    final class Radio6254MetadataListener implements MetadataListener {
        final Radio6254 radio;
        final AudioItem item;

        Radio6254MetadataListener(Radio6254 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override 
        public final void onMetadata(TrackMetadata trackMetadata) {
            this.radio.removeDialog(3);
            this.radio.mTrackInfoTask = null;
            this.radio.mTrackInfoTitle = this.item.title;
            // A null result still opens the dialog, with artist, album and year set to empty
            // strings so no values carry over from an earlier track.
            if (trackMetadata != null) {
                this.radio.mTrackInfoArtist = trackMetadata.artist;
                this.radio.mTrackInfoAlbum = trackMetadata.album;
                this.radio.mTrackInfoYear = trackMetadata.year;
            }
            else {
                this.radio.mTrackInfoArtist = "";
                this.radio.mTrackInfoAlbum = "";
                this.radio.mTrackInfoYear = "";
            }
            this.radio.mTrackInfoShoutcast = "";
            this.radio.mTrackInfoDescription = this.item.description;
            this.radio.mTrackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.mPendingTrackItem = null;
            this.radio.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }
