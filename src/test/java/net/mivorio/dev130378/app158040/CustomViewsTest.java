package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The custom views of the home screen and the web page, in the running screens. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private static final int STATUS_BAR = 24;

    /**
     * The system hands the window a status bar: the screen's root takes the insets, leaves its
     * content where it is and paints its scrim over the band.
     */
    private static void assertScrimOverStatusBar(Activity screen) {
        View toolbar = screen.findViewById(R.id.toolbar);
        View root = (View) toolbar.getParent();
        screen.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, STATUS_BAR, 0, 0)).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, root.getPaddingTop());
        assertEquals(0, toolbar.getTop());
        Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(drawn));
        int band = drawn.getPixel(1, STATUS_BAR - 1);
        int below = drawn.getPixel(1, STATUS_BAR);
        assertNotEquals(below, band);
        assertEquals(below, drawn.getPixel(1, toolbar.getHeight() - 1));
    }

    @Test
    public void homeAndWebPageTakeTheInsetsAndTheLogoKeepsItsRatio() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.findViewById(R.id.toolbar).getParent() instanceof ScrimInsetsRelativeLayout);
        // The logo fits half the toolbar's height in the ratio of its image.
        View logo = home.findViewById(R.id.logo);
        assertTrue(logo instanceof AspectRatioImageView);
        assertEquals(home.findViewById(R.id.toolbar).getHeight() / 2, logo.getHeight());
        assertEquals(2 * logo.getHeight(), logo.getWidth());
        assertScrimOverStatusBar(home);

        ListView list = (ListView) home.findViewById(R.id.list);
        int entry = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Custompage77374.class.getName());
        list.performItemClick(null, entry, entry);
        Intent opened = shadowOf(home).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(Custompage77374.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.findViewById(R.id.toolbar).getParent() instanceof ScrimInsetsLinearLayout);
        assertScrimOverStatusBar(page);
    }
}
