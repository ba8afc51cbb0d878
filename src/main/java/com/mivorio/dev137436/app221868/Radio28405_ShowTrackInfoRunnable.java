/*
 * Ends a track-info request on Radio28405 without lookup data. Dialog 3 is removed and the task
 * and pendingTrackItem are cleared. Every field except title and description is then emptied and
 * the scroll offset reset before dialog 2 opens.
 */
package com.mivorio.dev137436.app221868;

/**
 * The callback to show a track's info based only on the audio item.
 */
final class Radio28405_ShowTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Radio28405 radio;
    
    /**
     * Keeps the audio item whose title and description fill the dialog.
     */
    Radio28405_ShowTrackInfoRunnable(Radio28405 radio, AudioItem audioItem) {
      this.radio = radio;
      this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.pendingTrackItem = null;
      this.radio.trackInfoTitle = this.audioItem.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.audioItem.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
    }
  }
