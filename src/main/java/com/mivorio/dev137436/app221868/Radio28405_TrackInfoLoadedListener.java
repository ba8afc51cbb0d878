/*
 * Copies a finished TrackInfo lookup for one audio item into Radio28405's track-info fields, then
 * opens dialog 2. A null result is accepted and gives empty artist, album and year. The item
 * supplies the title and description either way, and both the task reference and pendingTrackItem
 * are cleared, so no request is still tracked once the dialog opens.
 */
package com.mivorio.dev137436.app221868;

/**
 * Receives the looked-up track info and shows it in the track info dialog.
 */
final class Radio28405_TrackInfoLoadedListener implements TrackInfoListener
{
    final AudioItem audioItem;
    final Radio28405 radio;
    
    Radio28405_TrackInfoLoadedListener(Radio28405 radio, AudioItem audioItem)
    {
      this.radio = radio;
      this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is dismissed before dialog 2 is shown with the fields set below.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = this.audioItem.title;
      if (trackInfo != null) {
        this.radio.trackInfoArtist = trackInfo.artist;
        this.radio.trackInfoAlbum = trackInfo.album;
        this.radio.trackInfoYear = trackInfo.year;
      } else {
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
      }
      // Always cleared, since this path has no Shoutcast data.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.audioItem.description;
      // The offset is zeroed so each new result starts from the top, whatever a previous track
      // left stored.
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.pendingTrackItem = null;
      this.radio.showDialog(2);
    }
  }
