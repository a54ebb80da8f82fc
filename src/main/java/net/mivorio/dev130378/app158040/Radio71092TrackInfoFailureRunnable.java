/*
 * Closes dialog 3 and shows a long toast from a string resource, leaving the radio's track-info
 * fields unchanged.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio71092TrackInfoFailureRunnable implements Runnable
{
    final Radio71092   radio;
    
    Radio71092TrackInfoFailureRunnable(Radio71092 radio)
    {
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
