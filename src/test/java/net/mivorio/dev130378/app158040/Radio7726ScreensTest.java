/*
 * Opens Radio7726 from the home screen, plays its first row and stops it, then checks that the
 * current-time view flips its visibility after one blink interval even while playback is stopped.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Radio7726 differs from Radio5356: the time blinks while stopped too. */
@RunWith(RobolectricTestRunner.class)
public class Radio7726ScreensTest {

    private StationServer server;
    private final ServiceRunner services = new ServiceRunner();

    @Before
    public void setUp() throws Exception {
        server = ServiceRunner.startStation(ServiceRunner.STATION);
    }

    @After
    public void tearDown() {
        ServiceRunner.stopStation(server);
        // Empties the service's static playlist so the next test does not start with this one.
        Radio7726_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void theTimeBlinksWhileStopped() {
        Radio7726 screen = ServiceRunner.openFromHome(Radio7726.class).get();
        services.run();
        ServiceRunner.layOut(screen);
        ServiceRunner.row(screen, 0).performClick();
        services.run();
        screen.findViewById(R.id.stop).performClick();
        services.run();
        assertTrue(services.audio().isStopped());
        // Only the change is checked: whichever way the view starts, after one Blinker.INTERVAL_MS
        // it must be the opposite.
        boolean wasShown = screen.findViewById(R.id.time_current).isShown();
        services.idleFor(Blinker.INTERVAL_MS);
        assertEquals(!wasShown, screen.findViewById(R.id.time_current).isShown());
    }
}
