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
        Radio28415.hideRefreshAction(owner);
        // Refreshes before the fields are filled and before showingTrackInfo is set, unlike
        // TrackInfoLoadedListener which refreshes after.
        Radio28415.refreshTrackInfoDisplay(owner);
        // Store basic data & description
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Radio28415.updateTrackInfoViews(owner);	// Update view data
        owner.showingTrackInfo = true;
        owner.showDialog(2);				// Show results
    }
}
