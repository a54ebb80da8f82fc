package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each radio screen other than Radio5356 (whose own tests go further), picked on the home screen
 * with the stand-in server started: it shows its title and tracks, plays a tapped track, and
 * shows a track info dialog from a row's menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {

    /** A screen, the number of rows it lists, the row tapped to play and the row whose track info is shown. */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Every screen lists seven rows, plays row 0 and shows track info for row 3.
        return Arrays.asList(new Object[][] {
            {Radio6252.class, 7, 0, 3},
            {Radio10325.class, 7, 0, 3},
            {Radio25449.class, 7, 0, 3},
            {Radio5358.class, 7, 0, 3},
            {Radio5360.class, 7, 0, 3},
            {Radio6253.class, 7, 0, 3},
            {Radio7722.class, 7, 0, 3},
            {Radio7723.class, 7, 0, 3},
            {Radio7724.class, 7, 0, 3},
            {Radio136596.class, 7, 0, 3},
            {Radio136597.class, 7, 0, 3},
            {Radio136598.class, 7, 0, 3},
            {Radio136599.class, 7, 0, 3},
            {Radio136600.class, 7, 0, 3},
            {Radio136601.class, 7, 0, 3},
            {Radio7725.class, 7, 0, 3},
            {Radio7726.class, 7, 0, 3},
            {Radio9629.class, 7, 0, 3},
            {Radio71092.class, 7, 0, 3},
            {Radio74161.class, 7, 0, 3},
            {Radio83831.class, 7, 0, 3},
            {Radio83832.class, 7, 0, 3},
            {Radio117430.class, 7, 0, 3},
            {Radio31865.class, 7, 0, 3},
            {Radio6254.class, 7, 0, 3},
            {Radio71089.class, 7, 0, 3},
            {Radio71091.class, 7, 0, 3},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final int rows;
    private final int played;
    private final int described;
    private StationServer server;
    private ServiceRunner services;
    private Activity screen;

    public RadioScreensTest(Class<? extends Activity> screenClass, int rows, int played, int described) {
        this.screenClass = screenClass;
        this.rows = rows;
        this.played = played;
        this.described = described;
    }

    @Before
    public void setUp() throws Exception {
        server = ServiceRunner.startStation(ServiceRunner.STATION);
        services = new ServiceRunner();
    }

    @After
    public void tearDown() throws Exception {
        ServiceRunner.stopStation(server);
        // The playlist service's static setter of its playlist, under the name the service gives it.
        for (Method reset : Class.forName(screenClass.getName() + "_PlaylistManager").getDeclaredMethods()) {
            if (Modifier.isStatic(reset.getModifiers()) && Arrays.equals(reset.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                reset.setAccessible(true);
                // The cast makes null the single argument instead of a null argument array.
                reset.invoke(null, (Object) null);
            }
        }
    }

    @Test
    public void opensPlaysATrackAndShowsItsTrackInfo() throws Exception {
        screen = ServiceRunner.openFromHome(screenClass).get();
        services.run();
        // Without a layout pass the list has no rows to find by position.
        ServiceRunner.layOut(screen);
        String name = screenClass.getSimpleName();
        // The expected title is the string resource named after the class, for example
        // "Radio6252_activity_title".
        assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string",
                screen.getPackageName())), screen.getTitle().toString());
        assertEquals(rows, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        ServiceRunner.row(screen, played).performClick();
        // The tap starts the playback service; run hands it the start intent so the player can
        // start.
        services.run();
        assertTrue(services.audio().isPlaying());

        // The title is read before the long press because the info dialog's title must begin with
        // it.
        String title = ((TextView) ServiceRunner.row(screen, described).findViewById(R.id.row_title)).getText().toString();
        assertTrue(ServiceRunner.row(screen, described).performLongClick());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String trackInfo = screen.getString(R.string.audio_context_menu_track_info);
        // Menu entries are matched by their text, and only the one equal to the track info string
        // is clicked.
        for (int i = 0; i < menu.getCount(); i++) {
            if (trackInfo.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        // Track info may first show a ProgressDialog while it loads; await keeps running the
        // services, for up to 5 s, until the latest dialog is something else.
        services.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(title));
    }

    @Test
    public void theRepeatIndicatorStepsThroughItsModesAndShuffleTurnsOffAgain() throws Exception {
        screen = ServiceRunner.openFromHome(screenClass).get();
        services.run();
        // Each click steps repeat once: current song, then all songs, and the third click turns it
        // off.
        for (int message : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // Two clicks turn shuffle on and then off again.
        for (int message : new int[] {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }
}
