/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained. The duration 1 is
 * Toast.LENGTH_LONG.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio6252TrackInfoFailureRunnable
  implements Runnable
{
  Radio6252TrackInfoFailureRunnable(Radio6252 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }

  final Radio6252 radio;
}
