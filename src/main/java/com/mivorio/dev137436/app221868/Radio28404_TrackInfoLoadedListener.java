/*
 * Only artist, album and year are taken from the lookup result; the title and description always
 * come from the stored item and the Shoutcast text is always emptied. The task reference is
 * dropped right after dialog 3 goes, and the pending item is cleared only after all fields are
 * set, just before showDialog(2).
 */
package com.mivorio.dev137436.app221868;

/**
 * Fills in the track info fields from the lookup result and swaps dialog 3 for dialog 2.
 */
final class Radio28404_TrackInfoLoadedListener implements TrackInfoListener
{
   final Radio28404 radio;
   final AudioItem item;
   
   Radio28404_TrackInfoLoadedListener(Radio28404 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      // Replace the waiting dialog with the track info dialog
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoTitle = item.title;

      // A null result still opens the dialog, with blank artist, album and year.
      if (trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      
      radio.showingTrackInfo = true;
      radio.trackInfoPendingItem = null;
      radio.showDialog(2);
   }
}
