package com.mivorio.dev137436.app221868;

/**
 * Receives Shoutcast metadata for an audio item and remembers the error text of certain failures.
 */
final class Radio28405_TrackInfoResultListener implements MetadataTask.ResultListener
{
    /**
     * Notifies the owning Radio28405 of the metadata result for this one audio item.
     */
    final AudioItem val$audioItem;
    final /* synthetic */ Radio28405 this$0;
      
    Radio28405_TrackInfoResultListener(Radio28405 paramRadio28405, AudioItem paramAudioItem)
    {
      this.this$0 = paramRadio28405;this.val$audioItem = paramAudioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result)
    {
      this.this$0.showTrackInfo(this.val$audioItem, result);
    }
    
    @Override
    public final void onError(String error, int statusCode)
    {
      // Only status codes -3 and -1 store the error text in lastBad7Html; all other codes are
      // ignored.
      switch (statusCode)
      {
      default: 
        break;
      case -3: 
      case -1: 
        this.this$0.lastBad7Html = error;
      }
    }
  }
