/*
 * Listener that fills the Radio28400 track-info fields from the audio item plus any artist, album
 * and year in the result, clears the Shoutcast text, then shows dialog 2.
 */
package com.mivorio.dev137436.app221868;

final class TrackInfoCallback implements TrackInfoListener
{
	final Radio28400 radio;
	final AudioItem audioItem;

	TrackInfoCallback(Radio28400 radio28400, AudioItem audioitem)
	{
		super();
		radio = radio28400;
		audioItem = audioitem;
	}

	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is dismissed and its task dropped before dialog 2 is shown.
		radio.removeDialog(3);
		radio.clearInfoTask();
		radio.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.clearPendingItem();
		radio.showDialog(2);
	}
}
