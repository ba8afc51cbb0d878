/*
 * Runnable for a Radio28413 activity that fills the mDialogTrackInfo fields from one AudioItem
 * alone and shows dialog 2. It removes dialog 3 and clears mTrackInfoTask first. Every field,
 * including mDialogTrackInfoRadioStation, is then overwritten so no earlier track's value stays.
 */
package com.mivorio.dev137436.app221868;

/**
 * Fallback that shows dialog 2 using only the audio item's own title and description.
 */
final class Radio28413_ShowTrackInfoRunnable implements Runnable {
	final AudioItem audioItem;
	final Radio28413 radio;

	Radio28413_ShowTrackInfoRunnable(Radio28413 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.mTrackInfoTask = null;
		// Unlike the track info listener, this clears the pending item before setting the
		// fields and before mShowingTrackInfo is set.
		radio.mGettingTrackItem = null;
		radio.mDialogTrackInfoTitle = audioItem.title;
		radio.mDialogTrackInfoArtist = "";
		radio.mDialogTrackInfoAlbum = "";
		radio.mDialogTrackInfoYear = "";
		radio.mDialogTrackInfoRadioStation = "";
		radio.mDialogTrackInfoDescription = audioItem.description;
		// Scroll restarts at the top for the new track.
		radio.mDialogTrackInfoScroll = 0;
		radio.mShowingTrackInfo = true;
		radio.showDialog(2);
	}
}
