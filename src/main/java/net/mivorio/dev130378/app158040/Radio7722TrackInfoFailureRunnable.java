/*
 * Dismisses dialog 3 and shows a toast that track info could not be obtained.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio7722TrackInfoFailureRunnable implements Runnable {
   final Radio7722 activity;

   Radio7722TrackInfoFailureRunnable(Radio7722 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
