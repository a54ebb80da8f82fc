/*
 * Runs playlist jobs as a background service that takes LOAD, EXPAND and SAVE requests one at a
 * time on the IntentService worker thread. It reports each result by broadcast. Every status
 * change is also written to private SharedPreferences, so other components can query progress
 * through the static helpers even when no service instance exists. The working playlist sits in a
 * static field: LOAD or EXPAND replace it, and EXPAND and SAVE read it, so EXPAND and SAVE need a
 * prior successful LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker checks those flags after
 * each step.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio6252_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy read and write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * The static field outlives each service instance, so a later EXPAND or SAVE works on the
     * playlist that an earlier LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The ERROR broadcast always carries the current status name, but the filename and playlist id
     * extras are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        final Intent i = new Intent();
        i.setAction("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (currentPlaylistId != null) {
            i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID",
                    currentPlaylistId);
        }
        sendBroadcast(i);
    }

    private static final String PLAYLIST_MANAGER_PREF_NAME =
            "net.mivorio.dev130378.app158040.Radio6252.PlaylistManager";

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * When no status was ever stored, this returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            final String statusStr =
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null whenever the playlist is not used: stale, missing, failed, or cancelled. Only
     * in the cancelled and failed cases does the status stay at the caller's LOADING; the caller
     * then sets ERROR_LOADING for a failed load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                final long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled or failed loader leaves playlist null and does not touch the status,
                // so the caller decides what to report.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With the default maxAge of 86400000 ms, a file stamped two days earlier
                    // gives age 172800000, which is more than maxAge, so the status becomes STALE
                    // and null is returned. A timestamp in the future gives a negative age and is
                    // treated as stale too.
                    final long age = currentTime - playlistLoader.timestamp;
                    // A non-positive maxAge accepts a playlist file of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = true;

        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    errorSaving = false;

                    final Intent intent = new Intent();
                    intent.setAction("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // errorSaving stays true when save() throws, so an IOException ends in ERROR_SAVING too.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Radio6252_PlaylistManager() {
        super("Radio6252_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while a save is in progress, so teardown does not
        // interrupt writing the file.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");

                final long maxAgeMs =
                        intent.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation is checked first, so a playlist that finished loading before a
                    // CANCEL arrived is still discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Only a status still at LOADING becomes ERROR_LOADING. STALE, NOT_FOUND
                        // and ERROR_LOADING set inside loadPlaylist are kept and sent in the
                        // STATUS extra, so receivers can tell why nothing loaded.
                        if (status == PlaylistStatus.LOADING) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        final Intent i = new Intent();
                        i.setAction("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    // A missing or empty filename fails at once without trying to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {
                    Playlist playlist = null;
                    String currentPlaylistId = basePlaylist.id;
                    final int filesArrayId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesArrayId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsArrayId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesArrayId = intent.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here. A null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // Because the cancelled flag is never reset, every later EXPAND handled by
                    // this instance returns here without expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.title);

                            if (playlistExpander != null) {
                                final String[] hrefs = res.getStringArray(filesArrayId);
                                final String[] titles = res.getStringArray(titlesArrayId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsArrayId);
                                final String[] media_types = res.getStringArray(trackTypesArrayId);
                                // The expander's constructor takes only the id and title, so the
                                // other descriptive fields are copied over from the base playlist
                                // before expanding.
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.infoUrl = basePlaylist.infoUrl;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.imageUrl = basePlaylist.imageUrl;
                                playlist = playlistExpander.expand(hrefs, titles, descriptions,
                                        media_types).build();
                            }
                        }
                    }

                    // This check runs after expand() returns, so a cancel that arrives
                    // mid-expansion discards the result even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast
                            // goes out, so receivers that read getCurrentPlaylist see the new id.
                            currentPlaylist = playlist;
                            i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }

                        // Saving happens only after the EXPANDED broadcast, so receivers hear
                        // about the expansion before the save sends its own PLAYLIST_SAVED or
                        // ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no base playlist there is no id to report, so both extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");

                // SAVE always writes the shared playlist. Passing a null playlist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here rather than in onHandleIntent, because the worker thread is
            // busy with the job being cancelled. The flags set here are polled by that job once
            // its current step returns. The super call still queues the intent, which is why
            // onHandleIntent has an empty CANCEL branch.
            if ("net.mivorio.dev130378.app158040.Radio6252.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() leads to onDestroy, which cancels the loader and expander again if
                // they are still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
