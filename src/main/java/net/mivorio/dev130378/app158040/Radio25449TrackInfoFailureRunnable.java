/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio25449TrackInfoFailureRunnable
  implements Runnable
{
  final Radio25449 radio;

  Radio25449TrackInfoFailureRunnable(Radio25449 paramRadio)
  {
    radio = paramRadio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
