package net.mivorio.dev130378.app158040;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files from the internet using {@link HttpURLConnection}, writing
 * them to the specified location.
 */

public class FileDownloader extends IntentService {

    /**
     * The URL of the download currently being processed.
     */

    private volatile String url;

    /**
     * Controls whether or not the download is allowed to continue.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from the URL given.
     *
     * @param fromUri      The URL string.
     * @param toPath       The local path to store the file, or a directory
     *                     (in which case the file name must be determinable by parsing
     *                     the URL or an {@link IllegalArgumentException} will be thrown).
     * @param acceptHeader The value for the "Accept" header of the
     *                     HTTP request (can be null).
     * @param unacceptable Any unacceptable content mime-types should
     *                     be contained in this collection (can be null).
     * @param overwrite    If true then existing files will be
     *                     overwritten, otherwise processing will be skipped if the target
     *                     file exists.
     * @return The target file (also when {@code overwrite} is false and the
     * target file already exists), or null if a parameter is missing or
     * the download failed.
     */

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptable, boolean overwrite) {
        // A missing URL or path yields null with no broadcast; onHandleIntent has already reported
        // that case.
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // A directory target takes its file name from the URL; an existing file path is used as it
        // stands.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // Returns the existing file unchanged, which callers then report as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        // A full Wi-Fi lock keeps the radio awake while the file transfers; it is released in the
        // finally block.
        WifiManager wifimanager =
                (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock =
                wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String filename = file.getAbsolutePath();

            Intent downloading = new Intent();
            downloading.setAction("net.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
            downloading.putExtra("net.mivorio.dev130378.app158040.extra.TO_PATH", filename);
            sendBroadcast(downloading);

            // Stored in a field before the transfer starts so onDestroy and a CANCEL command can
            // flag it while the download runs.
            progressReporter = new ProgressReporter(fromUri);
            HttpUtils.ProgressListener progress = progressReporter;

            // Unreachable after the null check at the top, since fromUri is never reassigned.
            if (fromUri == null) throw new IllegalArgumentException("spec cannot be null");
            // The two numbers are the connect and read timeouts in milliseconds: 30 and 60
            // seconds.
            HttpURLConnection conn = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // When no connection opens, nothing is written and an IOException reports it as an
            // ERROR.
            if (conn == null) {
                throw new IOException("Unable to open connection.");
            }
            else {
                if (unacceptable != null && HttpUtils.isUnacceptableContentType(conn, unacceptable)) {
                    // Thrown as an IOException so the catch below broadcasts it as an ERROR and
                    // returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.download(conn, file, progress);
            }

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        }
        finally {
            // Checking isHeld avoids releasing a lock that acquire never took.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    /**
     * Broadcasts the CANCELLED action with the URI extra.
     *
     * @param fromUri The URI of the content being downloaded.
     */

    private void broadcastCancelled(String fromUri) {
        Intent cancelled = new Intent();
        cancelled.setAction("net.mivorio.dev130378.app158040.FileDownloader.broadcast.CANCELLED");
        cancelled.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(cancelled);
    }

    /**
     * Broadcasts the ERROR action with the URI and error message extras.
     *
     * @param fromUri The URI of the content being downloaded.
     * @param errorMessage A message describing the error.
     */

    private void broadcastError(String fromUri, String errorMessage) {
        Intent download = new Intent();
        download.setAction("net.mivorio.dev130378.app158040.FileDownloader.broadcast.ERROR");
        download.addCategory(Intent.CATEGORY_DEFAULT);
        download.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
        download.putExtra("net.mivorio.dev130378.app158040.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(download);
    }

    @Override
    public void onDestroy() {
        // Flags both this service and the active reporter so the running transfer stops at its
        // next progress callback.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    ProgressReporter progressReporter;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand and has nothing to download.
        if ("net.mivorio.dev130378.app158040.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        Intent download = new Intent();
        download.setAction("net.mivorio.dev130378.app158040.FileDownloader.broadcast.DOWNLOADED");
        download.addCategory(Intent.CATEGORY_DEFAULT);

        // Held in a volatile field so onStartCommand on the main thread can compare a CANCEL
        // request against the download in progress.
        url = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI");
        String toPath = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.mivorio.dev130378.app158040.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.OVERWRITE", true);

        if (url == null || toPath == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = downloadFile(url, toPath, acceptHeader, unacceptable, overwrite);

        // Cancellation wins over a returned file, so a cancelled download never broadcasts
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(url);
        }
        else if (file != null) {
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", false);
            String filename = file.getAbsolutePath();
            download.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", url);
            download.putExtra("net.mivorio.dev130378.app158040.extra.TO_PATH", filename);
            download.putExtra("net.mivorio.dev130378.app158040.extra.AUTOPLAY", autoplay);
            sendBroadcast(download);
        }
    }

    /**
     * Checks for the CANCEL action, other intents are passed to
     * {@code super.onStartCommand}.
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev130378.app158040.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("net.mivorio.dev130378.app158040.extra.FROM_URI");
                // A CANCEL with no URI cancels whatever is running; an empty URI cancels nothing;
                // otherwise it must match the current URL.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(url)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Broadcasts with the current URL, not the request's, so a null-URI cancel
                    // still names the download.
                    broadcastCancelled(url);
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, still goes to IntentService and is queued to
        // onHandleIntent, which skips a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports progress during content download by broadcasting the
     * number of bytes completed.
     */

    private final class ProgressReporter implements HttpUtils.ProgressListener {

        /**
         * The URL being processed.
         */

        private String url;

        /**
         * The total number of bytes of content being downloaded
         * (accumulated in {@link #addTotalBytes(long)}).
         */

        private long totalBytes;

        /**
         * Controls whether or not the download is allowed to continue.
         */

        boolean cancelled;

        ProgressReporter(String url) {
            this.url = url;
        }

        /**
         * Increments the total by the number of bytes given.
         */

        @Override
        public void addTotalBytes(long incrementBytes) {
            // Totals accumulate across calls, so a size reported in pieces sums, e.g. 400 then 600
            // gives 1000.
            this.totalBytes += incrementBytes;
        }

        /**
         * Broadcasts the number of bytes completed.
         */

        @Override
        public boolean onProgress(long completedBytes) {
            // After cancellation no more PROGRESS broadcasts go out.
            if (!cancelled) {
                broadcastProgress(url, completedBytes, totalBytes);
            }
            // Returning true stops the download.
            return cancelled;
        }

        void broadcastProgress(String fromUri, long completedBytes, long totalBytes) {
            Intent downloading = new Intent();
            downloading.setAction("net.mivorio.dev130378.app158040.FileDownloader.broadcast.PROGRESS");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra("net.mivorio.dev130378.app158040.extra.FROM_URI", fromUri);
            downloading.putExtra("net.mivorio.dev130378.app158040.extra.PROGRESS_BYTES", completedBytes);
            downloading.putExtra("net.mivorio.dev130378.app158040.extra.TOTAL_BYTES", totalBytes);
            sendBroadcast(downloading);
        }
    }
}
