/*
 * Abstract activity base combining MivorioActivity with list item-click listening.
 */
package net.mivorio.dev130378.app158040;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity
        implements AdapterView.OnItemClickListener {

}
