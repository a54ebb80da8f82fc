/*
 * Checks that the home screen shows its app name as title and one row for each entry of
 * activity_000_classes. It then clicks the email entry and checks that it starts a chooser around
 * a SENDTO intent whose address, subject and text come from the entry's string resources.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEntriesAndEmailEntrySendsEmail() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertEquals(home.getString(R.string.app_name), home.getTitle().toString());
        ListView list = (ListView) home.findViewById(R.id.list);
        String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
        // One row per class name, so adding an entry to the array adds a row.
        assertEquals(classes.length, list.getCount());

        // The row for the email entry is found by its class name's position in the array.
        int email = java.util.Arrays.asList(classes).indexOf(Email3002.class.getName());
        list.performItemClick(null, email, email);
        Intent chooser = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The address appears twice: as the mailto: data, whose scheme-specific part is the bare
        // address, and as the EXTRA_EMAIL array.
        assertEquals(home.getString(R.string.Email3002_address), sent.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[] {home.getString(R.string.Email3002_address)},
                sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(home.getString(R.string.Email3002_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.Email3002_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
