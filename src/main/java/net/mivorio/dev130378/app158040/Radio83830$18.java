/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev130378.app158040;

import android.widget.Toast;

final class Radio83830$18
	implements Runnable
{

	final Radio83830 this$0;

	Radio83830$18(Radio83830 radio)
	{
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
