/*
 * Passes track info from the player on to the owner together with this listener's track, and
 * records error messages for two alert types.
 */
package net.mivorio.dev130378.app158040;

import net.mivorio.dev130378.app158040.PlaybackListener.PlayerListener;

final class Radio136599PlayerListener implements PlayerListener
{
	private final Radio136599	owner;
	final AudioItem						track;

	Radio136599PlayerListener(final Radio136599 p_owner, final AudioItem track)
	{
		owner = p_owner;
		this.track = track;
	}

	@Override
	public final void onError(final String message, final int alertType)
	{
		// Only alert types -3 and -1 store the message in lastBadUrl; all other types are ignored.
		switch(alertType)
		{
			case -3:
			case -1:
				this.owner.lastBadUrl = message;
				break;
		}
	}

	@Override
	public void onTrackInfo(final TrackInfo info)
	{
		this.owner.showTrackInfo(track, info);
	}
}
