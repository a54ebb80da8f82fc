package net.mivorio.dev130378.app158040;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers of FileDownloader.
 */
public final class HttpUtils {

    /**
     * Told the size of a download and each step of its progress.
     */
    interface ProgressListener {
        void addTotalBytes(long incrementBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long completedBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection to url, through proxy when one is given.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Proxy proxy,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (proxy != null ? u.openConnection(proxy) : u.openConnection());
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        return conn;
    }

    /**
     * True when the media type of the answer, without its parameters, is one of unacceptable.
     */
    static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> unacceptable) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            // Without a Content-Type nothing is refused.
            return false;
        }
        // Parameters and case are dropped: "Text/HTML; charset=UTF-8" becomes "text/html", so
        // unacceptable must hold lowercase types.
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        return unacceptable.contains(mediaType);
    }

    /**
     * Writes the answer's body to file. The body goes to a ".part" file first, which is renamed to
     * file only when the whole body has come, so a failed or stopped download leaves no file.
     * An answer with an error status throws.
     */
    static void download(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            // Read before the .part file is made, so an error status throws here with no file
            // written.
            InputStream in = conn.getInputStream();
            long total = conn.getContentLengthLong();
            // A length of -1 means none was sent; progress is still reported, but no total is
            // added.
            if (total > 0) {
                listener.addTotalBytes(total);
            }
            OutputStream out = new FileOutputStream(part);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                // completed is the running total: after reads of 8192 and 4000 bytes, onProgress
                // gets 12192.
                long completed = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    completed += count;
                    if (listener.onProgress(completed)) {
                        stopped = true;
                        break;
                    }
                }
            } finally {
                // out is closed before the rename so every byte is on disk, and both streams close
                // even when a read or write throws.
                out.close();
                in.close();
            }
            // A stopped download returns without throwing, and the finally block removes the .part
            // file.
            if (!stopped) {
                // A failed rename leaves complete false, so the .part file is deleted too.
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to write " + file.getPath());
                }
                complete = true;
            }
        } finally {
            // Runs after success, stop or exception alike: the connection is always released, and
            // any unfinished .part file removed.
            conn.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
