package net.mivorio.dev130378.app158040;

import java.util.Arrays;
import java.util.Collection;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * RadioScreensTest's steps for Radio83832, whose playlist service keeps the current playlist under
 * setPlaylist rather than setCurrentPlaylist, the name RadioScreensTest resets it by.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio83832ScreenTest extends RadioScreensTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Radio83832.class, 7, 0, 3},
        });
    }

    public Radio83832ScreenTest(Class<Radio83832> screenClass, int rows, int played, int described) {
        super(screenClass, rows, played, described);
    }

    @Override
    public void tearDown() throws Exception {
        try {
            super.tearDown();
        } catch (NoSuchMethodException e) {
            Radio83832_PlaylistManager.setPlaylist(null);
        }
    }
}
