/*
 * Keeps the audio cache in memory as a map from each remote file's URI to its cache item, in
 * insertion order, so the saver and the parcel write items in the order they were first added.
 * Reads go through find, which never adds, while every setter goes through item, which adds a
 * missing URI first. Only setItemStatus and setItem tell the listener; the path, saved and
 * progress setters change the item silently. A map crosses between the cache service,
 * AudioCacheLoader and AudioCacheSaver through writeToParcel and CREATOR, which must read fields
 * in the order they were written.
 */
package net.mivorio.dev130378.app158040;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: a map from each remote file's URI to its item. It travels between
 * the cache service and its loader and saver as a Parcelable. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Every access goes through a synchronized method, so the map's lock guards it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /** A copy of the items, for the saver. */
    synchronized ArrayList<CacheItem> items() {
        // Taken under the lock, so callers can walk the copy without holding the lock while
        // setters run.
        return new ArrayList<>(items.values());
    }

    private synchronized CacheItem find(String fromUri) {
        return items.get(fromUri);
    }

    /** The item of fromUri, added when it is not there yet. */
    private synchronized CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatus(String fromUri, CacheItem.CacheState state) {
        // Read once into a local so that the null check and the call see the same listener, even
        // if setListener runs in between.
        Listener current = listener;
        if (current != null) {
            current.onStatusChanged(fromUri, state);
        }
    }

    @Override
    public boolean hasItem(String fromUri) {
        return find(fromUri) != null;
    }

    @Override
    public boolean isSaved(String fromUri) {
        CacheItem item = find(fromUri);
        return item != null && item.saved;
    }

    @Override
    public String getCachePath() {
        return StorageUtils.getCachePath();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = find(fromUri);
        // An unknown URI gets the shared empty item instead of null, so the getters below can read
        // its fields without a null check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheState getItemStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getItemSource(String fromUri) {
        return getItem(fromUri).source;
    }

    /** The same URI always gets the same file: a hash of the URI and the file name in it. */
    @Override
    public String createItemPath(String fromUri) {
        // The hex hash prefix gives two URIs that both end in track.mp3 different names, unless
        // their hashCodes collide.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public void setItemPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState state) {
        item(fromUri).state = state;
        notifyStatus(fromUri, state);
    }

    @Override
    public void setItemSaved(String fromUri, boolean saved) {
        item(fromUri).saved = saved;
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setItem(String fromUri, int progress, CacheItem.CacheState state) {
        CacheItem item = item(fromUri);
        item.progress = progress;
        item.state = state;
        notifyStatus(fromUri, state);
    }

    @Override
    public void setListener(Listener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ArrayList<CacheItem> list = items();
        // The count comes first so that createFromParcel knows how many five-field records follow,
        // and the field order here must match the reads there.
        dest.writeInt(list.size());
        for (CacheItem item : list) {
            dest.writeString(item.source);
            dest.writeString(item.path);
            dest.writeInt(item.saved ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // item() merges a repeated URI into one entry, so the later record's fields win.
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.saved = in.readInt() != 0;
                // valueOf throws IllegalArgumentException on a name that is not a CacheState.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
