package com.mivorio.dev137436.app221868;

final class TrackInfoDefaultRunnable implements Runnable {
    final Radio28415 owner;
    final AudioItem track;

    TrackInfoDefaultRunnable(Radio28415 owner, AudioItem track) {
        super();
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        // Fallback when no metadata is available: shows title and description only.
        owner.removeDialog(3);	// Progress dialog
        owner.hideRefreshAction();
        // Clears the pending item before the fields are filled and before showingTrackInfo is
        // set, unlike Radio28415_TrackInfoLoadedListener which clears it after.
        owner.pendingTrackItem = null;
        // Store basic data & description
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);				// Show results
    }
}
