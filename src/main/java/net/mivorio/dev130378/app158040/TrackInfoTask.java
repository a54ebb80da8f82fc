package net.mivorio.dev130378.app158040;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch what the track info dialog shows: the status page of a live stream
 * (PlaybackListener) or the tags of a file (AssetInfoTask, RemoteInfoTask). Each hands its result
 * to its listener in onPostExecute, on the UI thread; after cancel() no result is handed on.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
