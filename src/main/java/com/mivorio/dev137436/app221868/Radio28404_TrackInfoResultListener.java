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
   public final void onError(String badResult, final int httpStatus)
   {
      // Only codes -3 and -1 keep the response text in lastBadHtml; every other code is ignored
      // here.
      switch (httpStatus)
      {
         case -3:
         case -1:
         {
            // Negative codes mean a malformed response; keep its text
            radio.lastBadHtml = badResult;
            break;
         }
         
         default:
         {
            break;
         }
      }
   }
}
