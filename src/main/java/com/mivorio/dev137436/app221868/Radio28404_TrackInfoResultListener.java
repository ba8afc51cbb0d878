/*
 * Listener given to a metadata task for one item of Radio28404. A result reaches showTrackInfo
 * together with the stored item, while an error never shows anything to the user and at most
 * updates lastBadHtml.
 */
package com.mivorio.dev137436.app221868;

/**
 * Forwards the metadata result for one item to the radio activity.
 */
final class Radio28404_TrackInfoResultListener implements MetadataTask.ResultListener
{
   final Radio28404 radio;
   final AudioItem item;
   
   Radio28404_TrackInfoResultListener(Radio28404 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onResult(ShoutcastInfo shoutcastInfo)
   {
      radio.showTrackInfo(this.item, shoutcastInfo);
   }

   @Override
   public final void onError(String address, final int errorCode)
   {
      // Only codes -3 and -1 keep the stream address in lastBadHtml; every other code is ignored
      // here.
      switch (errorCode)
      {
         case -3:
         case -1:
         {
            // These codes mean the server gave no status page; keep its address
            radio.lastBadHtml = address;
            break;
         }
         
         default:
         {
            break;
         }
      }
   }
}
