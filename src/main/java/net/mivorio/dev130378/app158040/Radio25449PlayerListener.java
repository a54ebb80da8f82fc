/*
 * Player callback for one AudioItem: it records certain error texts on the Radio25449 and forwards
 * track info to showTrackInfo.
 */
package net.mivorio.dev130378.app158040;

final class Radio25449PlayerListener implements PlaybackListener.PlayerListener {
  final Radio25449 radio;
  final AudioItem item;

  Radio25449PlayerListener(Radio25449 paramRadio, AudioItem paramAudioItem) {

    radio = paramRadio;
    item = paramAudioItem;
  }

  @Override
  public final void onError(String error, int errorCode) {

    // Codes 0, 1 and 2 are ignored. Only -1 and -3 store the error text in lastBadHtml, and any
    // other code is ignored.
    switch (errorCode) {
      case 0:
      case 2:
      case 1:
        break;
      case -1:
      case -3:
        radio.lastBadHtml = error;
    }
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    radio.showTrackInfo(item, trackInfo);
  }
}
