package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.mivorio.dev130378.app158040.AudioService.PlaybackState;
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
 * The playback service driven as a screen drives it: bound, handed a playlist, sent its actions
 * with startService, and heard through its broadcasts. The player is Robolectric's, which plays
 * each data source for the duration registered here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev130378.app158040.";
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
        register("sunrise.mp3", 3000);
        register("tides.mp3", 2000);
    }

    /** The service opens an asset as folder/uri and hands the player its descriptor. */
    private void register(String asset, int durationMs) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + asset)) {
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
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The states broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    private Intent last(String broadcast) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + broadcast).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void playsAnAssetThenPausesResumesAndStops() {
        bind(AudioService.class);
        send(service.getActionPlay(), 0);
        assertEquals("Sunrise", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, playlist.playbackState);
        assertFalse(service.isStreaming());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("Sunrise (playing)", shadowOf(notifications).getNotification(2).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        idle(1000);
        assertEquals(1000, service.getPosition());
        // PLAY of the item that plays goes on with it.
        send(service.getActionPlay(), 0);
        assertEquals(1000, service.getPosition());

        send(service.getActionPause(), 0);
        assertEquals(Arrays.asList("Paused"), states());
        idle(500);
        assertEquals(1000, service.getPosition());
        // The Play button sends the list's index, or -1 when it has none: both resume.
        send(service.getActionPlay(), -1);
        assertEquals(1000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(Arrays.asList("Playing"), states());
        idle(500);
        assertEquals(1500, service.getPosition());

        send(service.getActionStop(), 0);
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void skipAndRewindPlayTheNextAndPreviousItems() {
        bind(AudioService.class);
        send(service.getActionPlay(), 0);
        send(service.getActionSkip(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(service.getActionRewind(), 0);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states());
        // Past the last item of a list that does not repeat, the service stops.
        send(service.getActionPlay(), 1);
        send(service.getActionSkip(), 0);
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void anEndedItemIsFollowedAsTheRepeatModeSays() {
        bind(AudioService.class);
        send(service.getActionPlay(), 0);
        idle(3000);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        idle(2000);
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getActionPlay(), 1);
        idle(2000);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(2000);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableItemStopsWithAnError() {
        String url = "http://localhost/files/broken.mp3";
        playlist = new Playlist(FOLDER, new ArrayList<>(Arrays.asList(
                new AudioItem("Broken", "", url, AudioItem.Source.REMOTE),
                new AudioItem("Missing", "", "missing.mp3", AudioItem.Source.ASSET))));
        // The player takes the address, then fails a moment into it.
        MediaInfo broken = new MediaInfo(5000, 0);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), broken);
        bind(AudioService.class);

        send(service.getActionPlay(), 0);
        idle(100);
        assertTrue(service.isStopped());
        assertEquals("Cannot play Broken", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        // An asset that is not in the app.
        send(service.getActionPlay(), 1);
        assertEquals("Cannot play Missing", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertFalse(service.hasTrack());
    }

    @Test
    public void anAdPausesAndResumesOnlyThePausedItem() {
        bind(AudioService.class);
        send(P + "audio.action.PAUSE_IF_PLAYING", 0);
        assertEquals(Arrays.asList(), states());
        send(service.getActionPlay(), 0);
        send(P + "audio.action.PAUSE_IF_PLAYING", 0);
        AudioItem paused = last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), states());
        Intent resume = new Intent(P + "audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        controller.withIntent(resume.putExtra(P + "extra.AUDIO_ITEM", playlist.getItem(1))).startCommand(0, ++startId);
        assertTrue(service.isPaused());
        controller.withIntent(resume.putExtra(P + "extra.AUDIO_ITEM", paused)).startCommand(0, ++startId);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardRestartsTheSoundThatPlays() {
        bind(SoundboardService.class);
        send(service.getActionPlay(), 0);
        idle(1000);
        assertEquals(1000, service.getPosition());
        send(service.getActionPlay(), 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
        idle(500);
        assertEquals(500, service.getPosition());
        send(service.getActionPlay(), 1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(2, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
    }
}
