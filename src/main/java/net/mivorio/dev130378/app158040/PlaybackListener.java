package net.mivorio.dev130378.app158040;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a live stream: execute(String streamUrl). The stream's server (Shoutcast
 * style) tells it on its page /7.html, whose body is "current listeners,status,peak listeners,
 * max listeners,unique listeners,bitrate,song title". The listener gets the parsed TrackInfo; when
 * the page cannot be had or read, it gets onError(streamUrl, code) and then TrackInfo.empty().
 */
final class PlaybackListener extends TrackInfoTask {

    /** Told the outcome on the UI thread. */
    interface PlayerListener {
        /**
         * url is the stream URL given to execute(). reason: -1 the page is not a status page,
         * -2 the server could not be reached or read, -3 it answered with an HTTP error.
         */
        void onError(String url, int reason);

        void onTrackInfo(TrackInfo info);
    }

    private final PlayerListener listener;
    private String streamUrl;

    PlaybackListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Kept so onPostExecute can hand it to onError.
        streamUrl = (String) params[0];
        String page;
        try {
            // Resolving "/7.html" keeps the scheme, host and port and replaces the path: a stream
            // at /live on port 8000 becomes /7.html on port 8000. Connect and read each time out
            // after 15 s.
            HttpURLConnection conn = HttpUtils.openConnection(new URL(new URL(streamUrl), "/7.html").toString(),
                    "text/html", null, 15000, 15000);
            try {
                // A Shoutcast server sends its audio, not the page, to a client that is no browser.
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200 counts as an HTTP error.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return -3;
                }
                page = read(conn);
            } finally {
                // Runs on the -3 return as well.
                conn.disconnect();
            }
        } catch (IOException e) {
            // This also catches a malformed stream URL and an unknown charset name, both
            // IOExceptions.
            return -2;
        }
        int start = page.indexOf("<body>");
        // Searching from start + 1 stops a "</body>" placed before "<body>" from matching.
        int end = page.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return -1;
        }
        // A limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives the title "A,
        // B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // A body of fewer than seven fields, such as six numbers, is not a status page.
        if (fields.length < 7) {
            return -1;
        }
        try {
            // A non-number in any of the first six fields gives -1.
            return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String read(HttpURLConnection conn) throws IOException {
        // Used when no charset is named; it maps every byte to a char, so decoding cannot fail.
        String charset = "ISO-8859-1";
        String type = conn.getContentType();
        int at = (type != null) ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
        if (at >= 0) {
            // Takes the text after "charset=" up to the next ';': "text/html; charset=UTF-8" gives
            // "UTF-8".
            charset = type.substring(at + "charset=".length()).split(";")[0].trim();
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return body.toString(charset);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Anything else is one of the Integer codes -1, -2 or -3.
        if (result instanceof TrackInfo) {
            listener.onTrackInfo((TrackInfo) result);
        } else {
            listener.onError(streamUrl, (Integer) result);
            // Every error is still followed by a track info: the empty one.
            listener.onTrackInfo(TrackInfo.empty());
        }
    }
}
