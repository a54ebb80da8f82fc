package net.mivorio.dev130378.app158040;

final class Radio7723$17 implements Runnable {
	final Radio7723 outer;
	final AudioItem item;

	Radio7723$17(Radio7723 paramRadio7723, AudioItem paramAudioItem) {
		this.outer = paramRadio7723;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Fallback when metadata cannot be read: shows the title and description alone, logged as
		// an error event.
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.updateTrackInfoUi();
		outer.trackTitleText = this.item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = this.item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
