/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string when fetching track
 * info fails.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio7726TrackInfoFailureRunnable
    implements Runnable
{

    Radio7726TrackInfoFailureRunnable(Radio7726 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio7726 radio;
}
