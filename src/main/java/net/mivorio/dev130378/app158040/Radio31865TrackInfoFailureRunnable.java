/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast, without opening any
 * track-info dialog.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio31865TrackInfoFailureRunnable implements Runnable {
   final Radio31865 owner;

   Radio31865TrackInfoFailureRunnable(Radio31865 radio) {
      owner = radio;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
