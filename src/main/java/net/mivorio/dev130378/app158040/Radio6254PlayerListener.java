/*
 * Passes player callbacks for one audio item on to Radio6254: track info goes to showTrackInfo
 * along with that item, and errors only record their message.
 */
package net.mivorio.dev130378.app158040;

    final class Radio6254PlayerListener implements PlaybackListener.PlayerListener {
        final Radio6254 radio;
        final AudioItem item;

        Radio6254PlayerListener(Radio6254 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void onError(String str, int i) {
            // Only codes -3 and -1 store the message in lastBadTrackInfoHtml; any other code is
            // ignored.
            switch (i) {
                case -3:
                case -1:
                    this.radio.lastBadTrackInfoHtml = str;
                    break;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.radio.showTrackInfo(this.item, trackInfo);
        }
    }
