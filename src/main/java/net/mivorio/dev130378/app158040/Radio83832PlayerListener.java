/*
 * Handles player callbacks for one AudioItem: error codes -1 and -3 store the HTML on the radio as
 * lastBadTrackInfoHtml, and every other code is ignored. Track info is passed on to
 * radio.showTrackInfo together with the item.
 */
package net.mivorio.dev130378.app158040;

	final class Radio83832PlayerListener implements PlaybackListener.PlayerListener {
		final Radio83832 radio;
		final AudioItem item;
		Radio83832PlayerListener (Radio83832 radio, AudioItem item){
			this.radio = radio; this.item = item;
			}
		@Override
		public final void onError (String html, int errorCode){
			switch (errorCode) {
			case -2: 
			case 4: 
			case 5: 
			case 6: 
			case 7: 
			case 1: 
			case 0: 
			case 2: 
			case -4: 
			// Every code except -1 and -3 falls through to here and does nothing.
			default:
				break;
			case -1: 
			case -3: 
				radio.lastBadTrackInfoHtml = html;
				break;		
			}
			
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo){
			radio.showTrackInfo(item, trackInfo);
		}
	}
