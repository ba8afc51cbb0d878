/*
 * TrackInfoListener bound to one AudioItem and a Radio28413 activity. It copies a lookup result
 * into the activity's mDialogTrackInfo fields and then opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev137436.app221868;

final class Radio28413_TrackInfoLoadedListener implements TrackInfoListener {
	final AudioItem audioItem;
	final Radio28413 radio;

	Radio28413_TrackInfoLoadedListener(Radio28413 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	/**
	 * Dialog 3 is closed before dialog 2 is shown with the new details.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		// Drops the reference to the finished task before any field is written.
		radio.mTrackInfoTask = null;
		radio.mDialogTrackInfoTitle = audioItem.title;
		// With no track info, artist, album and year are cleared, leaving title and description
		// from the audio item.
		if (trackInfo != null) {
			radio.mDialogTrackInfoArtist = trackInfo.artist;
			radio.mDialogTrackInfoAlbum = trackInfo.album;
			radio.mDialogTrackInfoYear = trackInfo.year;
		} else {
			radio.mDialogTrackInfoArtist = "";
			radio.mDialogTrackInfoAlbum = "";
			radio.mDialogTrackInfoYear = "";
		}
		// The radio station field is blanked on every call, whatever the TrackInfo holds.
		radio.mDialogTrackInfoRadioStation = "";
		radio.mDialogTrackInfoDescription = audioItem.description;
		// Scroll restarts at the top for the new track.
		radio.mDialogTrackInfoScroll = 0;
		// The flag is set before the pending item is cleared and showDialog runs.
		radio.mShowingTrackInfo = true;
		radio.mGettingTrackItem = null;
		radio.showDialog(2);
	}
}
