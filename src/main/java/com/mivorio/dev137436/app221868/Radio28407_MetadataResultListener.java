/*
 * Routes one metadata task's outcome back to the radio that created it: stream info is shown
 * against the captured item, and certain errors record the failing address on the radio.
 */
package com.mivorio.dev137436.app221868;

final class Radio28407_MetadataResultListener implements MetadataTask.ResultListener 
{
    final Radio28407 radio;
    final AudioItem item;

    Radio28407_MetadataResultListener(Radio28407 that, AudioItem item)
    {
        radio = that;
        this.item = item;
    }

    @Override public final void onResult(ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    /**
     * Only error codes -3 and -1 keep the stream address. Any other error code is ignored.
     */
    @Override public final void onError(String address, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
                // Plain assignment, so lastBadHtml keeps only the most recent such address.
                radio.lastBadHtml = address;
                break;
        }
    }
}
