package net.mivorio.dev130378.app158040;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file bundled under the playlist's folder, a remote file, or a
 * live stream. Items come from the playlist arrays (Playlist.PlaylistExpander) or from a saved
 * playlist (Playlist.PlaylistLoader); they travel in intents and bundles as Parcelables.
 */
public class AudioItem implements Parcelable {

    /** Where an item's audio comes from. */
    public enum Source {
        /** A file bundled in the assets, under the playlist's folder. */
        ASSET,
        /** A file on a server: it can be downloaded and cached. */
        REMOTE,
        /** A live stream: it has no end, so it is never stored. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Its null uri is what keeps isSameAs from matching it, even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", null, Source.ASSET);

    public String title;
    public String description;
    /** The asset file name, relative to Playlist.folder, or the remote file's or stream's URL. */
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source;

    AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /** The placeholder item: it matches no item, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file, which can be downloaded to the cache. */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    /** The item's URI is a network address (a remote file or a live stream), not an asset. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** Same track: the same URI. */
    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** The same object (both null included), or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two distinct items with null uris are not the same, but two null references are.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source goes by name, so an item with a null source throws here. Every parcelled item
        // needs a source.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            // The source is filled in after the strings are read, because fields must be read in
            // the order writeToParcel wrote them.
            AudioItem item = new AudioItem(title, description, uri, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // A name that is not in Source throws here.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
