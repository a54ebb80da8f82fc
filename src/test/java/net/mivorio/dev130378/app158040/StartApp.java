/*
 * Runs the app's home screen under Robolectric against a local station server and prints its
 * title, its list entries and what each entry and the Preferences menu item start. start() owns
 * the server: it starts before the home activity is built and is stopped in a finally block even
 * when a step throws. Each started intent is taken from the activity shadow's queue and turned
 * into text by describe, which also builds the target screen and runs the services before reading
 * it.
 */
package net.mivorio.dev130378.app158040;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import net.mivorio.dev130378.app158040.standin.StationServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app under Robolectric (README: the start command) and prints what the home screen
 * shows and what picking each entry opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The app's services, as Android runs them, and the radio's server. */
    private ServiceRunner services;

    @Test
    public void start() throws Exception {
        StationServer server = ServiceRunner.startStation(ServiceRunner.STATION);
        services = new ServiceRunner();
        try {
            start(Robolectric.setupActivity(MainActivity.class));
        } finally {
            ServiceRunner.stopStation(server);
        }
    }

    private void start(MainActivity home) {
        System.out.println("Home screen: " + home.getTitle());
        ListView list = (ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
        }
        for (int i = 0; i < list.getCount(); i++) {
            // The view argument is null and the position doubles as the id; getNextStartedActivity
            // then takes this click's intent off the shadow's queue, or gives null, printed as
            // nothing, if the click started no activity.
            list.performItemClick(null, i, i);
            Intent started = Shadows.shadowOf(home).getNextStartedActivity();
            System.out.println("Picking " + list.getItemAtPosition(i) + " opens: " + describe(started));
        }
        // Runs the main-looper tasks queued so far, so work posted during the clicks is done
        // before the menu item is fired.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.preferences, 0);
        System.out.println("Its menu item Preferences opens: "
                + describe(Shadows.shadowOf(home).getNextStartedActivity()));
    }

    private String describe(Intent intent) {
        if (intent == null) {
            return "nothing";
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // A chooser carries the real intent in EXTRA_INTENT, so that intent's action, data,
            // subject and text are printed instead of the chooser's.
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "a chooser for " + inner.getAction() + " " + inner.getData()
                    + " subject \"" + inner.getStringExtra(Intent.EXTRA_SUBJECT)
                    + "\" text \"" + inner.getStringExtra(Intent.EXTRA_TEXT) + "\"";
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() takes the screen through create, start and resume with the picked intent;
            // services.run() follows, so the title and track count below are read after it.
            Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
            services.run();
            String described = "the screen " + cls.getSimpleName() + " titled \"" + screen.getTitle() + "\"";
            RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
            if (tracks != null) {
                described += " listing " + tracks.getAdapter().getItemCount() + " tracks";
            }
            return described;
        } catch (ClassNotFoundException e) {
            // An intent naming a class that is not on the test classpath is printed as it stands.
            return intent.toString();
        }
    }
}
