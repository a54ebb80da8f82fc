package net.mivorio.dev130378.app158040;

final class Radio71089MetadataListener implements MetadataListener {

    final Radio71089 owner;
    final AudioItem item;

    Radio71089MetadataListener(Radio71089 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 shows the track info.
        owner.removeDialog(3);

        Radio71089.resetTrackInfo(owner);

        owner.title = item.title;

        if (metadata != null) {
            owner.artist = metadata.artist;
            owner.album = metadata.album;
            owner.year = metadata.year;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.year = "";
        }

        owner.shoutcast = "";

        owner.description = item.description;

        Radio71089.updateTrackInfoViews(owner);

        owner.showingTrackInfo = true;

        Radio71089.prepareTrackInfoDialog(owner);

        owner.showDialog(2);

        Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
