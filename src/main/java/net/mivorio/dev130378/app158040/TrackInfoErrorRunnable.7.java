/*
 * Fallback used when track details cannot be read. It closes dialog 3, syncs playback and saves
 * the position, and fills the owner's track info from the item alone. It then refreshes the list,
 * opens dialog 2 and logs an error-path analytics event.
 */
package net.mivorio.dev130378.app158040;

final class TrackInfoErrorRunnable implements Runnable {



    final Radio74160 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio74160 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.syncPlaybackUi();
        owner.savePosition();
        owner.trackInfoTitle = item.title;
        // These fields are blanked so values from an earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
