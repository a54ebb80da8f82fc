/*
 * Abstract dashboard activity base that also listens for list item clicks.
 */
package net.mivorio.dev130378.app158040;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {

}
