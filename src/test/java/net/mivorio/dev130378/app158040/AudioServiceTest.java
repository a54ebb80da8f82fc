/*
 * Plays two asset tracks through the soundboard service under Robolectric. setUp builds the
 * playlist and registers each asset's file descriptor with ShadowMediaPlayer along with a
 * duration; bind() creates the service, binds it and hands it the playlist; send() delivers an
 * action intent with a track index and runs the main looper; idle() advances the looper's clock,
 * which is what moves the shadow player's position. bind must come before send, and last() reads
 * the newest broadcast of a given name.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The soundboard form of the playback service (no screen has it), driven as a screen drives it: bound, handed a playlist, sent its actions
 * with startService, and heard through its broadcasts. The player is Robolectric's, which plays
 * each data source for the duration registered here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev130378.app158040.";
    /**
     * Assets are opened as FOLDER/uri, so register and the playlist items must use the same
     * folder.
     */
    private static final String FOLDER = "Radio5356/radio_playlist_158040_130378_5356";

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void setUp() throws IOException {
        playlist = new Playlist(FOLDER, new ArrayList<>(Arrays.asList(
                new AudioItem("Sunrise", "", "sunrise.mp3", AudioItem.Source.ASSET),
                new AudioItem("Tides", "", "tides.mp3", AudioItem.Source.ASSET))));
        // Both durations outlast the idle times below, so no sound ends during the test.
        register("sunrise.mp3", 3000);
        register("tides.mp3", 2000);
    }

    /** The service opens an asset as folder/uri and hands the player its descriptor. */
    private void register(String asset, int durationMs) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + asset)) {
            // The shadow player looks up its media by the data source built from the same
            // descriptor the service will open.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new MediaInfo(durationMs, 0));
        }
    }

    private void bind(Class<? extends AudioService> type) {
        controller = Robolectric.buildService(type).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(
                new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 3));
        service = (AudioService) binder.serviceRef.get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass()).putExtra(P + "extra.TRACK_INDEX", trackIndex);
        // Each command gets a new startId, 1, 2, 3 and so on, as the system would assign them.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs what the command posted for now without moving the clock, so positions change only
        // in idle calls.
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent last(String broadcast) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the end so the newest matching broadcast wins; null when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + broadcast).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void soundboardRestartsTheSoundThatPlays() {
        bind(SoundboardService.class);
        send(service.getActionPlay(), 0);
        idle(1000);
        // Track 0 started at 0 and the clock moved 1000 ms, so the position reads 1000.
        assertEquals(1000, service.getPosition());
        // Play on the sound that is already playing restarts it at 0 and keeps it playing, rather
        // than pausing it.
        send(service.getActionPlay(), 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
        idle(500);
        // The clock after the restart counts from 0: 500 ms later the position is 500.
        assertEquals(500, service.getPosition());
        send(service.getActionPlay(), 1);
        // Play with another index switches straight to that playlist item.
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // A default of 0 makes a missing extra fail the assertion.
        assertEquals(2, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
    }
}
