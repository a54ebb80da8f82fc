/*
 * Removes dialog 3 on radio and shows a long toast with the unable_to_get_track_info message,
 * without opening the track-info dialog.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio5358TrackInfoFailureRunnable implements Runnable
{
    final Radio5358 radio;

    Radio5358TrackInfoFailureRunnable(Radio5358 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
