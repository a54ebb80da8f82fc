/*
 * Falls back to the item's own title and description when its track details cannot be read: it
 * closes dialog 3, clears the pending task and item, blanks the other detail fields and scroll
 * position, then shows dialog 2.
 */
package net.mivorio.dev130378.app158040;

    final class Radio6254TrackInfoErrorRunnable implements Runnable {
        final Radio6254 radio;
        final AudioItem item;

        Radio6254TrackInfoErrorRunnable(Radio6254 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.mTrackInfoTask = null;
            this.radio.mPendingTrackItem = null;
            this.radio.mTrackInfoTitle = this.item.title;
            this.radio.mTrackInfoArtist = "";
            this.radio.mTrackInfoAlbum = "";
            this.radio.mTrackInfoYear = "";
            this.radio.mTrackInfoShoutcast = "";
            this.radio.mTrackInfoDescription = this.item.description;
            this.radio.mTrackInfoScrollY = 0;
            // Every field is set before showDialog(2), so they are all in place when it opens.
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
            Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
