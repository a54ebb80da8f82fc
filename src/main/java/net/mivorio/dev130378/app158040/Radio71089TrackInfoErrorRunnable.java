/*
 * Fills the owner's track-info fields from the item alone when track info could not be read,
 * blanking artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev130378.app158040;

final class Radio71089TrackInfoErrorRunnable implements Runnable {

    final Radio71089 owner;
    final AudioItem item;

    Radio71089TrackInfoErrorRunnable(Radio71089 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.trackInfoTask = null;

        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // Scroll is reset so the dialog opens at its top.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);

        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
