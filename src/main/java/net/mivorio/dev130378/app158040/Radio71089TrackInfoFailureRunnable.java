/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved, without
 * touching any track-info fields.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio71089TrackInfoFailureRunnable implements Runnable {

    final Radio71089 owner;

    Radio71089TrackInfoFailureRunnable(Radio71089 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
