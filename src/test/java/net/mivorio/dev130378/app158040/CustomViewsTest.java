/*
 * Opens the home screen, checks the classes of its toolbar's parent and logo and the logo's
 * measured size, then opens the web page entry from the home list and checks its toolbar's parent
 * class.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The custom views of the home screen and the web page, in the running screens. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    @Test
    public void homeAndWebPageShowTheirViewsAndTheLogoKeepsItsRatio() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Running the looper lets layout finish, so the heights below are measured rather than 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.findViewById(R.id.toolbar).getParent() instanceof ScrimInsetsRelativeLayout);
        // The logo fits half the toolbar's height in the ratio of its image.
        View logo = home.findViewById(R.id.logo);
        assertTrue(logo instanceof AspectRatioImageView);
        // For example, a 112 px toolbar gives a 56 px high logo, which must then be 112 px wide
        // for a 2:1 image.
        assertEquals(home.findViewById(R.id.toolbar).getHeight() / 2, logo.getHeight());
        assertEquals(2 * logo.getHeight(), logo.getWidth());

        ListView list = (ListView) home.findViewById(R.id.list);
        // The row position is the index of the class name in activity_000_classes, the array the
        // home list is built from.
        int entry = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Custompage77374.class.getName());
        list.performItemClick(null, entry, entry);
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Building the page from the intent the home screen started gives it the same extras a
        // real launch would.
        Activity page = Robolectric.buildActivity(Custompage77374.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.findViewById(R.id.toolbar).getParent() instanceof ScrimInsetsLinearLayout);
    }
}
