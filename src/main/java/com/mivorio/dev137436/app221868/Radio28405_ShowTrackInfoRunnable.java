package com.mivorio.dev137436.app221868;

/**
 * The callback to show a track's info based only on the audio item.
 */
final class Radio28405_ShowTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final /* synthetic */ Radio28405 this$0;
    
    /**
     * Keeps the audio item whose title and description fill the dialog.
     */
    Radio28405_ShowTrackInfoRunnable(Radio28405 paramRadio28405, AudioItem audioItem) {
      this.this$0 = paramRadio28405;
      this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.audioItem.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
