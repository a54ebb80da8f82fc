/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text, using the radio
 * object as the toast's Context.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio136597TrackInfoFailureRunnable
    implements Runnable
{
    final Radio136597 radio;

    Radio136597TrackInfoFailureRunnable(Radio136597 radio1)
    {
        super();
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
