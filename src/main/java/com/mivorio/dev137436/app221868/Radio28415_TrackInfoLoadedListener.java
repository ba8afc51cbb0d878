/*
 * Handles the result of a track info lookup for one track: it copies the result and the track's
 * own title and description into the owner's track info fields, then shows dialog 2.
 */
package com.mivorio.dev137436.app221868;

final class Radio28415_TrackInfoLoadedListener implements TrackInfoListener {
    final Radio28415 owner;
    final AudioItem track;

    Radio28415_TrackInfoLoadedListener(Radio28415 owner, AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Track info has been refreshed
        owner.removeDialog(3);	// Progress dialog
        owner.hideRefreshAction();
        owner.trackInfoTitle = track.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left from an earlier track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Each new result resets the saved scroll position to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);				// Show results
    }
}
