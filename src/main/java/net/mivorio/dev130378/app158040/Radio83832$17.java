package net.mivorio.dev130378.app158040;

	final class Radio83832$17 implements Runnable {
		final Radio83832 radio;
		final AudioItem item;
		
			Radio83832$17 (Radio83832 radio, AudioItem item){this.radio = radio; this.item = item; }
			@Override
			public final void run(){
				// Fallback when metadata cannot be read: shows dialog 2 with only the item's title
				// and description.
				radio.removeDialog(3);
				radio.cancelTrackInfoRequest();
				radio.prepareTrackInfoDialog();
				radio.trackInfoTitle = item.title;
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
				radio.trackInfoShoutcast = "";
				radio.trackInfoDescription = item.description;
				radio.updateTrackInfoHtml();
				radio.showingTrackInfo = true;
				radio.showDialog(2);
				Analytics.trackEvent("Radio", "Show Track Info",
						"Error (AssetFileDescriptor)");
			}
	}
