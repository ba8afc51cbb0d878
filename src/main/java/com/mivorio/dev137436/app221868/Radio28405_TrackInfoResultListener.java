/*
 * Each instance is tied to one audio item. onResult passes that item with the result to
 * Radio28405.showTrackInfo, so the item, not the result, decides which track the dialog describes.
 */
package com.mivorio.dev137436.app221868;

/**
 * Receives Shoutcast metadata for an audio item and remembers the error text of certain failures.
 */
final class Radio28405_TrackInfoResultListener implements MetadataTask.ResultListener
{
    /**
     * Notifies the owning Radio28405 of the metadata result for this one audio item.
     */
    final AudioItem audioItem;
    final Radio28405 radio;
      
    Radio28405_TrackInfoResultListener(Radio28405 radio, AudioItem audioItem)
    {
      this.radio = radio;this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result)
    {
      this.radio.showTrackInfo(this.audioItem, result);
    }
    
    @Override
    public final void onError(String address, int errorCode)
    {
      // Only error codes -3 and -1 store the stream address in lastBadHtml; all other codes are
      // ignored.
      switch (errorCode)
      {
      // The default label comes first but only breaks; -3 and -1 are matched by their own labels
      // wherever they sit in the switch.
      default: 
        break;
      case -3: 
      case -1: 
        this.radio.lastBadHtml = address;
      }
    }
  }
