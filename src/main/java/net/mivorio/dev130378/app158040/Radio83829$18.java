/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio83829$18 implements Runnable
{
  final Radio83829 radio;

  Radio83829$18(Radio83829 arg1)
  {
    radio = arg1;
  }

  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
