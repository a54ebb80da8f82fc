/*
 * Every request lists and parses the folder's MP3 files again, so added or removed files show at
 * once, and a file without an MPEG frame makes that request throw. The on-air track comes from
 * wall-clock time since construction modulo the total length, so listeners and the status page
 * meet the same point of the rotation, though a new listener starts at the beginning of that
 * track. Listener counts are shared by the handler threads, and stop() closes the socket and
 * interrupts running streams.
 */
package net.mivorio.dev130378.app158040.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the radio's outside servers (remote files, a Shoutcast-style live stream and its
 * status page, remote lists), on this machine. It serves the MP3 files of one folder:
 * <pre>
 *   /files/NAME  the file
 *   /files/      the folder as an M3U list, one #EXTINF line (seconds, title) per file
 *   /stream      a live stream playing the folder's files in turn, in real time
 *   /7.html      the stream's status page: "current listeners,status,peak listeners,
 *                max listeners,unique listeners,bitrate,song title" in its body
 * </pre>
 * Run: {@code java -cp target/classes net.mivorio.dev130378.app158040.standin.StationServer FOLDER [PORT]}.
 * The app reaches it through the system property Playlist.SERVER_URL_PROPERTY (its base URL).
 */
public final class StationServer {

    static final int MAX_LISTENERS = 32;

    /** One MP3 file: where its audio starts, its bitrate (kbit/s) and length. */
    private static final class Track {
        final File file;
        final String title;
        final int audioStart;
        final int bitrate;
        final long millis;

        Track(File file) throws IOException {
            this.file = file;
            this.title = file.getName().replaceFirst("\\.mp3$", "");
            byte[] b = Files.readAllBytes(file.toPath());
            int start = 0;
            if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                start = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            }
            if (start + 4 > b.length || (b[start] & 0xff) != 0xff || (b[start + 1] & 0xe0) != 0xe0) {
                throw new IOException("No MPEG audio frame in " + file);
            }
            boolean mpeg1 = ((b[start + 1] >> 3) & 3) == 3;
            int[] rates = mpeg1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                    : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
            this.audioStart = start;
            this.bitrate = rates[(b[start + 2] >> 4) & 0xf];
            this.millis = (b.length - start) * 8L / bitrate;
        }
    }

    private final File folder;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long startMillis = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile int peakListeners;

    /** Serves the folder on this port of the loopback address (0: any free port). */
    public StationServer(File folder, int port) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/files/", this::files);
        http.createContext("/stream", this::stream);
        http.createContext("/7.html", this::status);
        http.start();
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private List<Track> tracks() throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
        List<Track> tracks = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                tracks.add(new Track(f));
            }
        }
        return tracks;
    }

    /** The index of the track on air now: the station plays its tracks in turn since it started. */
    private int onAir(List<Track> tracks) {
        long total = 0;
        for (Track t : tracks) {
            total += t.millis;
        }
        long at = (System.currentTimeMillis() - startMillis) % Math.max(total, 1);
        int i = 0;
        while (i < tracks.size() - 1 && at >= tracks.get(i).millis) {
            at -= tracks.get(i++).millis;
        }
        return i;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void files(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        if (name.isEmpty()) {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (Track t : tracks()) {
                m3u.append("#EXTINF:").append(t.millis / 1000).append(',').append(t.title).append('\n')
                        .append(t.file.getName()).append('\n');
            }
            send(ex, 200, "audio/x-mpegurl", m3u.toString());
            return;
        }
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found: " + name);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void stream(HttpExchange ex) throws IOException {
        List<Track> tracks = tracks();
        if (tracks.isEmpty() || listeners.get() >= MAX_LISTENERS) {
            send(ex, 503, "text/plain", tracks.isEmpty() ? "Nothing on air" : "Server full");
            return;
        }
        peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
        uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-name", folder.getName());
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            for (int i = onAir(tracks); ; i = (i + 1) % tracks.size()) {
                Track t = tracks.get(i);
                byte[] b = Files.readAllBytes(t.file.toPath());
                int quarterSecond = t.bitrate * 1000 / 8 / 4;
                for (int off = t.audioStart; off < b.length; off += quarterSecond) {
                    out.write(b, off, Math.min(quarterSecond, b.length - off));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            listeners.decrementAndGet();
            ex.close();
        }
    }

    private void status(HttpExchange ex) throws IOException {
        List<Track> tracks = tracks();
        Track onAir = tracks.isEmpty() ? null : tracks.get(onAir(tracks));
        send(ex, 200, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners.get() + "," + (onAir != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                + "," + uniqueListeners.size() + "," + (onAir != null ? onAir.bitrate : 0) + ","
                + (onAir != null ? onAir.title : "") + "</body></html>");
    }

    public static void main(String[] args) throws IOException {
        StationServer server = new StationServer(new File(args[0]), (args.length > 1) ? Integer.parseInt(args[1]) : 8356);
        System.out.println("Serving " + args[0] + " at " + server.url());
    }
}
