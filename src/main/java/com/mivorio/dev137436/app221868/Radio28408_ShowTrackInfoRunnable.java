/*
 * Runnable posted to a Radio28408 activity to show dialog 2 for an item without looked-up details.
 * It removes dialog 3 and drops the task reference first. It then writes every dialog field, so no
 * value from an earlier track remains, and calls showDialog(2) last.
 */
package com.mivorio.dev137436.app221868;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * blank.
 */
final class Radio28408_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.getTrackInfoTask = null;
        // Here the pending track is cleared before the fields are set, unlike the listener in
        // Radio28408_TrackInfoLoadedListener.
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll starts at the top for the new track rather than keeping the previous offset.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio28408_ShowTrackInfoRunnable(Radio28408 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }

    final Radio28408 outer;
    final AudioItem item;
}
