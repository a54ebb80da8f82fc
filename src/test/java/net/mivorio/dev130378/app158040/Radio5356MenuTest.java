package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import java.lang.reflect.Field;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Radio5356's options menu and its track menu's share and sound choices, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Radio5356MenuTest {

    private StationServer server;
    private ServiceRunner services;
    private Radio5356 screen;

    @Before
    public void setUp() throws Exception {
        server = ServiceRunner.startStation(ServiceRunner.STATION);
        services = new ServiceRunner();
        screen = ServiceRunner.openFromHome(Radio5356.class).get();
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
        Radio5356_PlaylistManager.setCurrentPlaylist(null);
    }

    private String share() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A choice of the track menu, as Android hands it over: its group and the row's position. */
    private void choose(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private void play(int position) {
        ServiceRunner.row(screen, position).performClick();
        services.run();
    }

    @Test
    public void shareTellsThePlayingTrackElseTheCurrentOneElseTheAppName() {
        // The list is not loaded yet: the app's name, and the track menu has no list to share from.
        assertEquals("Listening to Mivorio Radio", share());
        choose(4, 0);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        services.run();
        play(2);
        String evening = "Listening to Evening " + server.url() + "/files/evening.mp3";
        assertEquals(evening, share());
        // Stop stops the player; the list's current track is shared then.
        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        assertTrue(services.audio().isStopped());
        assertEquals(evening, share());
        choose(4, 1);
        assertEquals("Listening to Tides", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShuffleAndRepeatActAsChosen() {
        services.run();
        play(0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, services.audio().getPlaylist().order);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        services.idleFor(ServiceRunner.TRACK_MS);
        assertEquals("Sunrise", services.audio().getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio().getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("net.mivorio.dev130378.app158040.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSoundChoicesAreSwitchedOffSoNoPermissionIsAskedAndNoSoundIsSet() {
        services.run();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int group = 1; group <= 3; group++) {
            choose(group, 0);
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
    }

    private void allowWriteSettings(boolean allowed) {
        ((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the write-settings question yes and comes back from the system screen, writing settings allowed or not. */
    private void visitWriteSettings(boolean allow) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(allow);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** Answers the storage request the screen made last: granted, or refused. */
    private void answerStorage(int requestCode, int result) {
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // The answer comes back as Android hands it to the activity.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void switchedOnTheSoundChoicesSetTheSoundOnlyOnceWriteSettingsAndStorageAreGranted() throws Exception {
        // The test's own switch: the screen ships with these choices off.
        for (String flag : new String[]{"notificationAllowed", "alarmAllowed"}) {
            Field field = Radio5356.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(screen, true);
        }
        services.run();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);

        choose(2, 0);
        visitWriteSettings(false);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        choose(3, 0);
        visitWriteSettings(true);
        answerStorage(3, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());

        // Writing settings is allowed now: the storage request comes at once.
        choose(2, 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        answerStorage(2, PackageManager.PERMISSION_GRANTED);
        services.run();
        assertEquals("Sunrise is now the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
