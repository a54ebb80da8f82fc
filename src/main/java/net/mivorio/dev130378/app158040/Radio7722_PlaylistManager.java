/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome by broadcast. A successfully loaded or expanded playlist
 * goes into a static field that callers read through getCurrentPlaylist. Progress is written both
 * to a volatile field and to a private SharedPreferences entry, so the static status checks can
 * read it from any context. A CANCEL intent is acted on in onStartCommand on the main thread,
 * before it is queued, by setting volatile flags and the loader's or expander's cancel state, so
 * the job on the worker thread can stop. onDestroy does the same for unfinished work.
 */
package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio7722_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives any one service instance; it is read and written without
     * locking by the static accessors and by the worker thread.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy reach it on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for broadcast extras and by onDestroy; setStatus
     * keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no STATUS key; otherwise the stored
     * value is a constant name written by setStatus, so valueOf resolves it.
     */
    static PlaylistStatus getStatus(ContextWrapper l) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences p = l.getSharedPreferences(
                "net.mivorio.dev130378.app158040.Radio7722.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((p != null) && p.contains("STATUS")) {
            s = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper l) {
        return getStatus(l) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper l) {
        PlaylistStatus s = getStatus(l);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * True while an EXPAND request is running, since expanding can be followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper l) {
        PlaylistStatus s = getStatus(l);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist p) {
        Radio7722_PlaylistManager.currentPlaylist = p;
    }


    public Radio7722_PlaylistManager() {
        super("Radio7722_PlaylistManager");
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when they are non-null.
     */
    private void sendErrorBroadcast(String f, String pId) {
        Intent i = new Intent();
        i.setAction("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
        if(f != null) {
            i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", f);
        }
        if(pId != null) {
            i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", pId);
        }
        sendBroadcast(i);
    }

    /**
     * errorSaving starts true and is cleared only when p is non-null and f is non-empty; an
     * IOException sets it again. For example, f = "" skips the save and ends in ERROR_SAVING with
     * an error broadcast whose FILENAME extra is "".
     */
    private void savePlaylist(Playlist p, String f) {

        boolean errorSaving;
        errorSaving = true;
        if (p != null) {
            if (f != null) {
                if (!"".equals(f)) {
                    errorSaving = false;
                    setStatus(PlaylistStatus.SAVING);
                    playlistLoader = new Playlist.PlaylistLoader(p);
                    if (playlistLoader != null) {
                        try {
                            playlistLoader.save(this, f);
                            // SAVED is set only after save returns without an IOException, and the
                            // broadcast follows it.
                            setStatus(PlaylistStatus.SAVED);
                            Intent i = new Intent();
                            i.setAction("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_SAVED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", f);
                            sendBroadcast(i);
                        } catch (IOException e) {
                            errorSaving = true;
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        if(errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(f, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            String a = i.getAction();
            if ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.LOAD".equals(a)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist p = null;
                String f = i.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day; loadPlaylist treats a value of zero or less as
                // no age limit.
                long maxAge = i.getLongExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if((f != null) && !"".equals(f)) {
                    p = loadPlaylist(f, maxAge);
                    // Success needs the cancel flag clear and neither the loader nor the expander
                    // reporting cancelled; any cancel leads to CANCELLED_LOADING instead of a
                    // loaded or not-loaded broadcast.
                    if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled()))
                            && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = p;
                                broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", f);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // A null playlist here carries the status that loadPlaylist set, such
                            // as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME", f);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(f, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(f, null);
                }
            } else if ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.EXPAND".equals(a)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // which playlist is expanded.
                Playlist tmpPlaylist = currentPlaylist;
                String pId = null;
                String f = null;
                if (tmpPlaylist != null) {
                    pId = tmpPlaylist.id;
                    // Callers must supply all four resource ids; with the default of 0,
                    // getStringArray throws Resources.NotFoundException.
                    int filesRes = i.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = i.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsRes = i.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRes = i.getIntExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    f = i.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                    // Saving requires the flag and a filename other than ""; a missing filename
                    // still passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean save = ((!"".equals(f)) && i.getBooleanExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, tmpPlaylist.id);
                    } else {
                        if (tmpPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Each request builds a new expander from the snapshot's id and
                                // title, and the remaining metadata is copied onto it below.
                                playlistExpander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = r.getStringArray(filesRes);
                                    String[] titles = r.getStringArray(titlesRes);
                                    String[] descs = r.getStringArray(descsRes);
                                    String[] types = r.getStringArray(typesRes);
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.description = tmpPlaylist.description;
                                    expander.author = tmpPlaylist.author;
                                    expander.imageUrl = tmpPlaylist.imageUrl;
                                    expander.infoUrl = tmpPlaylist.infoUrl;
                                    // Builds a new Playlist; currentPlaylist stays unchanged
                                    // unless the checks below find the expansion succeeded.
                                    p = expander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    // The status is CANCELLED_EXPANDING here only if the early cancel branch
                    // already broadcast it, so a second error broadcast is avoided.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported when the cancel was seen before expanding
                    } else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, pId);
                    } else {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (p != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = p;
                                broadcast.putExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                sendBroadcast(broadcast);
                            }
                            // The save runs after the expanded broadcast, so the status moves on
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if(save) {
                                savePlaylist(p, f);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, pId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.SAVE".equals(a)) {
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String f = i.getStringExtra("net.mivorio.dev130378.app158040.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, f);
            } else if ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.CANCEL".equals(a)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously, so any later getStatus call sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences p = getSharedPreferences(
                "net.mivorio.dev130378.app158040.Radio7722.PlaylistManager",
                Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if(e != null) {
                e.putString("STATUS", s.name());
                e.commit();
            }
        }
    }

    /**
     * Returns a playlist only if the load finishes without being cancelled or failing and the data
     * is fresh. now is taken before load, so the load's own duration does not count toward the
     * age. Example: with maxAge 86400000 and a timestamp 25 hours old, the age is 90000000, which
     * is more than maxAge, so the status becomes STALE and the method returns null. A timestamp in
     * the future gives a negative age, which is also stale unless maxAge is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null; the caller then
                // reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        long playlistAge = now - playlistLoader.timestamp;
                        if ((maxAge <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAge))) {
                            p = playlistLoader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {

        if (i != null) {
            boolean cancelling;
            cancelling = ("net.mivorio.dev130378.app158040.Radio7722.PlaylistManager.action.CANCEL".equals(i.getAction()));
            if (cancelling) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a save in progress is not cancelled; otherwise
        // a pending or running load is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isPending() || ((playlistLoader.isRunning()))) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

}
