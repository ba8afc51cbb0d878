/*
 * TrackInfoListener for one AudioItem on a Radio28410 activity. onTrackInfo writes the item's
 * title and description and the TrackInfo's artist, album and year into the activity's fields,
 * then opens dialog 2.
 */
package com.mivorio.dev137436.app221868;

final class Radio28410$16 implements TrackInfoListener {
	
	final Radio28410 radio;
	
	final AudioItem item;
	
	Radio28410$16(Radio28410 radio28410, AudioItem audioItem) {
		this.radio = radio28410;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 shows the track info.
		radio.removeDialog(3);
		// The finished task reference is dropped before any field changes.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings are used instead of null, so the dialog fields never hold a stale
			// value from a previous track.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Track info from this path never includes Shoutcast text.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// showingTrackInfo is set and the pending item cleared only after every field is written,
		// just before showDialog(2).
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
	}

}
