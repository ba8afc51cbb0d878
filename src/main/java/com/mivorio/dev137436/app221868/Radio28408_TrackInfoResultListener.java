/*
 * MetadataTask.ResultListener tied to one AudioItem and a Radio28408 activity. onResult hands the
 * ShoutcastInfo to showTrackInfo together with the item it was created for. onError only ever
 * records HTML.
 */
package com.mivorio.dev137436.app221868;

/**
 * Metadata callback for one audio item: keeps the stream address on error codes and otherwise passes
 * the parsed stream info on for display.
 */
final class Radio28408_TrackInfoResultListener
    implements MetadataTask.ResultListener
{

    @Override
    public final void onError(String html, int status)
    {
        switch(status)
        {
        // Only status -3 and -1 keep the stream address; other codes are ignored.
        case -3:
        case -1:
            // Overwrites any earlier lastBadHtml with the html as given; for example status -1
            // stores it, while status -2 or 0 leave the old value.
            outer.lastBadHtml = html;
            break;

        default:
            break;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    Radio28408_TrackInfoResultListener(Radio28408 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }

    final Radio28408 outer;
    final AudioItem item;
}
