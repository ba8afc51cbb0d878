/*
 * Ends a lookup on Radio28404 without any result data. trackInfoTask and trackInfoPendingItem are
 * cleared first, so nothing refers to the finished request when dialog 2 opens, and
 * showingTrackInfo is set just before showDialog.
 */
package com.mivorio.dev137436.app221868;

/**
 * Opens the track info dialog with only the item's own title and description, clearing fields a
 * previous track may have set.
 */
final class Radio28404_ShowTrackInfoRunnable implements Runnable
{
   final Radio28404 radio;
   final AudioItem item;
   
   Radio28404_ShowTrackInfoRunnable(Radio28404 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      // Replace the waiting dialog with a track info dialog without details
      radio.removeDialog(3);
      radio.trackInfoTask = null;
      radio.trackInfoPendingItem = null;
      
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // A zero offset drops any scroll position a previous track left in trackInfoScrollY.
      radio.trackInfoScrollY = 0;
      
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
