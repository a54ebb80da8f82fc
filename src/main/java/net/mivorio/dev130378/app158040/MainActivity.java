/*
 * Shows the titles of R.array.activity_000_titles and, on a click, loads the class named at the
 * same position of R.array.activity_000_classes. An Activity class is started with an explicit
 * intent; any other class is made with its no-argument constructor and its runIntent(Context) is
 * called. Any reflective failure, including an exception thrown inside runIntent, is rethrown as
 * an IllegalStateException.
 */
package net.mivorio.dev130378.app158040;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the entries of R.array.activity_000_classes and opens the picked one.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // Read once; a click at position n indexes this array, so it needs an entry for each
        // title, in the same order.
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> entry = Class.forName(classNames[position]);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // An entry that is not a screen runs its intent itself.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open " + classNames[position], e);
        }
    }
}
