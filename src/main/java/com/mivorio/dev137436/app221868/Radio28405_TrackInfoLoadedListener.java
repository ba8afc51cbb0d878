package com.mivorio.dev137436.app221868;

/**
 * Receives the looked-up track info and shows it in the track info dialog.
 */
final class Radio28405_TrackInfoLoadedListener implements TrackInfoListener
{
    final AudioItem audioItem;
    final /* synthetic */ Radio28405 this$0;
    
    Radio28405_TrackInfoLoadedListener(Radio28405 paramRadio28405, AudioItem audioItem)
    {
      this.this$0 = paramRadio28405;
      this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is dismissed before dialog 2 is shown with the fields set below.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoTitle = this.audioItem.title;
      if (trackInfo != null) {
        this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
      } else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      // Always cleared, since this path has no Shoutcast data.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.audioItem.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingTrackItem = null;
      this.this$0.showDialog(2);
    }
  }
