package net.mivorio.dev130378.app158040;

/**
 * Told the tags that AssetInfoTask or RemoteInfoTask read, on the UI thread.
 */
interface MetadataListener {

    /** metadata is null when the file could not be read. */
    void onMetadata(TrackMetadata metadata);
}
