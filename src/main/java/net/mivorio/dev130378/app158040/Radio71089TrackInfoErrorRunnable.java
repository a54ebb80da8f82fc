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

        // Dialog 3 is removed first. The item's title and description are still shown, with the
        // other fields blanked.
        owner.removeDialog(3);

        Radio71089.resetTrackInfo(owner);

        Radio71089.prepareTrackInfoDialog(owner);

        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.year = "";
        owner.shoutcast = "";

        owner.description = item.description;

        Radio71089.updateTrackInfoViews(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);

        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
