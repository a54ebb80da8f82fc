package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its play order, repeat mode and current track.
 *
 * A screen describes its list with four parallel string arrays: files, titles, descriptions and
 * track types. A type is "asset" (a file under the playlist's asset folder), "remote" (a file on a
 * server), "live" (a live stream) or "playlist" (a list on a server, fetched when the list is
 * expanded: an M3U list, or a folder that its server lists as one). A list with a "playlist" entry
 * is expandable: its screen has it expanded by its PlaylistManager on a worker thread and saved to
 * a JSON file.
 */
public class Playlist {

    public enum ExpandMode {
        /** Each entry is expanded or not as its type says. */
        AUTOMATIC
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The track before played to its end. */
        COMPLETED
    }

    /**
     * The one setting that points the arrays' server entries (those without a scheme, such as
     * "files/a.mp3") at their server: a system property holding its base URL. When it is unset they
     * go to the stand-in server of stubs/ on its default port on this machine.
     */
    public static final String SERVER_URL_PROPERTY = "net.mivorio.dev130378.app158040.SERVER_URL";
    static final String DEFAULT_SERVER_URL = "http://localhost:8356";

    /**
     * Any type other than these three, "asset" included, is taken as a path in the asset folder.
     */
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

    /** The screen's key for the list, "RadioNNNN/radio_playlist_...". */
    public final String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String infoUrl;
    public String copyright;
    public String category;
    public String date;
    /** The asset folder of the asset items: the id. */
    public String folder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    private final Random random = new Random();

    /**
     * The list is kept as given, not copied, so the caller must not keep changing it; build passes
     * it a fresh copy.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current track's index, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The index is not checked against the list, so an out-of-range index makes getCurrentItem
     * return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        // Items with a null URI are skipped, so indexOfUri(null) returns -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Moves to the next track: in shuffle order any other track, else the one after the current.
     * Past the last track the list starts again when it repeats all tracks, and otherwise has no
     * current track (-1), from which the next advance starts at the first.
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        // With one track shuffle has no other track to choose, so it falls through to the
        // sequential steps.
        if (order == PlaylistOrder.SHUFFLE && size > 1) {
            // Example: size 5, current 2: nextInt(4) gives 0..3, so (3..6) % 5 gives 3, 4, 0 or 1
            // and never 2. Repeat mode is not read here, so a shuffled list never ends.
            currentIndex = isValidIndex(currentIndex)
                    ? (currentIndex + 1 + random.nextInt(size - 1)) % size : random.nextInt(size);
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            // The size check leaves an empty list at -1 instead of pointing at a missing index 0.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS && size > 0) ? 0 : -1;
        }
    }

    /**
     * Moves to the track before the current one. Before the first track the list goes to its last
     * when it repeats all tracks, and otherwise stays at the first.
     */
    public void previous() {
        // An empty list has no current track, so getCurrentItem returns null.
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // This also covers -1: with no current track, previous goes to the last track or the
            // first.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
    }

    /** The same playlist: the same id, as a list and its expanded or reloaded form have. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids match only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very playlist object. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /**
     * Runs before playlists are compared. The comparisons keep no shared state, so there is
     * nothing to bring up to date.
     */
    public static void prepare() {
    }

    /** Whether the arrays hold an entry that is fetched when the list is expanded. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // The loop stops at the shorter array, so a "playlist" type past the last file is not
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** The address of a server entry: as it is when it has a scheme, else on the set server. */
    static String resolve(String file) {
        if (file.contains("://")) {
            return file;
        }
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL) + "/" + file;
    }

    /**
     * Builds a playlist from a screen's arrays, fetching the lists that its "playlist" entries
     * name. That blocks on the network, so an expandable list is expanded on a worker thread; it
     * can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /** The playlist's id, and so its asset folder. */
        public String cacheKey;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String infoUrl;
        public String copyright;
        public String category;
        public String date;
        /** The screen that owns the list. */
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() on another thread is seen by the loops on the worker thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * cacheKey and title stay null, so the built playlist has a null id and matches only
         * itself.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.cacheKey = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one item for each entry, and the items of the list that each "playlist" entry
         * names. When a list cannot be fetched the expansion fails and build returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // An expander runs once: a second call, or a call after cancel, returns without adding
            // items.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // The loop runs over files. titles, descriptions and types must be at least as
                // long, or an ArrayIndexOutOfBoundsException escapes, because only IOException is
                // caught.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        // A failed fetch leaves the loop at once, so later entries are not added
                        // and the state becomes FAILED.
                        addList(resolve(files[i]), descriptions[i]);
                    } else if (TYPE_LIVE.equals(types[i])) {
                        items.add(new AudioItem(titles[i], descriptions[i], resolve(files[i]), AudioItem.Source.LIVE));
                    } else if (TYPE_REMOTE.equals(types[i])) {
                        items.add(new AudioItem(titles[i], descriptions[i], resolve(files[i]), AudioItem.Source.REMOTE));
                    } else {
                        // Asset paths are not resolved; they stay relative to the playlist's
                        // folder.
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.ASSET));
                    }
                }
                // finish leaves CANCELLED in place, so a cancel during the run still makes build
                // return null.
                finish(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /** Reads an M3U list: each address line is a remote file, titled by its #EXTINF line. */
        private void addList(String url, String description) throws IOException {
            HttpURLConnection c = HttpUtils.openConnection(url, null, null, 15000, 15000);
            try {
                // Only 200 is accepted, so any other code, another 2xx included, fails the whole
                // expansion.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                // The list is read as UTF-8 whatever charset the server names.
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                // Cancel is checked once per line. Items read before it stay, but build then
                // returns null.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:123,Artist - Song" gives "Artist - Song". With no comma,
                        // indexOf is -1 and the whole line, "#EXTINF:" included, becomes the
                        // title.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(new URL(url), line).toString();
                        // With no #EXTINF before it, the title is the line as written, before
                        // resolving.
                        items.add(new AudioItem((title != null) ? title : line, description, uri, AudioItem.Source.REMOTE));
                        // Reset so that a title applies only to the address line right after it.
                        title = null;
                    }
                }
            } finally {
                // Runs on every path, including a bad response code or a cancel.
                c.disconnect();
            }
        }

        private void finish(PlaylistLoader.LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A PENDING expander, on which expand was never called, builds an empty playlist
            // rather than null.
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // Copied so that the built playlist does not share the expander's list.
            Playlist playlist = new Playlist(cacheKey, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.infoUrl = infoUrl;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.date = date;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Stops the expansion from any thread: no entry is added after it, and a list that is being
         * fetched is dropped when its answer or time-out comes.
         */
        public void cancel() {
            // This also overwrites FINISHED, so a cancel after expand makes build return null.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file of the app's files, with the time it was saved, and loads it
     * back. Another thread cancels a load by setting the state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile because another thread cancels a load by writing CANCELLED here.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one an
         * IOException; a cancelled load returns with no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader loads once. After a save the state is no longer PENDING, so load returns at
            // once.
            if (state != LoaderState.PENDING) {
                return;
            }
            state = LoaderState.RUNNING;
            // A missing file throws FileNotFoundException, an IOException, so the second catch
            // marks it FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end. Cancel is checked once per 8192-byte block.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                // This return skips the FINISHED step below, leaving the state CANCELLED and
                // playlist unchanged.
                if (isCancelled()) {
                    return;
                }
                // The charset must match the UTF-8 that save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // save's put with a null value leaves the key out, and optString(key, null) turns
                // it back into null. A playlist saved with a null id has no "id" key, so it fails
                // to load here.
                Playlist loaded = new Playlist(json.getString("id"), new ArrayList<AudioItem>());
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.infoUrl = json.optString("infoUrl", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.category = json.optString("category", null);
                loaded.date = json.optString("date", null);
                loaded.folder = json.optString("folder", null);
                // valueOf throws IllegalArgumentException on an unknown name, which the catch
                // below turns into an IOException.
                loaded.order = PlaylistOrder.valueOf(json.getString("order"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Taken as stored, without a check against the item count.
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.optString("uri", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    loaded.items.add(item);
                }
                // Set only after every item parses, so a failed load keeps the earlier timestamp.
                timestamp = json.getLong("timestamp");
                // Assigned last, so a parse that fails partway never leaves a half-built playlist.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " is not a playlist file", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        /** Writes the playlist with the time now. A save is not cancelled. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save does not check or respect the state, so it runs even after a
            // cancel or failure.
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                // Needs a playlist, from the saving constructor or an earlier load; otherwise this
                // throws NullPointerException, which is not caught.
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("source", item.source.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                // Set before the write, so a failed write still changes timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("infoUrl", playlist.infoUrl).put("copyright", playlist.copyright)
                        .put("category", playlist.category).put("date", playlist.date).put("folder", playlist.folder)
                        .put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The loaded playlist, or null when none was loaded. */
        public Playlist createPlaylist(Context context) {
            // Also returns the playlist given to the saving constructor, the same object on every
            // call.
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
