/*
 * Runnable for a Radio74160 owner that dismisses dialog 3 and shows a long toast saying track info
 * is unavailable.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {



    final Radio74160 owner;

    ToastErrorRunnable(Radio74160 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
