/*
 * Runnable that fills the Radio28400 track-info fields from the audio item alone, leaving artist,
 * album, year and Shoutcast text empty, then shows dialog 2; dialog 3 and the pending info task
 * and item are cleared first.
 */
package com.mivorio.dev137436.app221868;

final class FallbackTrackInfoRunnable
implements Runnable
{
	final Radio28400 radio;
	final AudioItem audioItem;

	FallbackTrackInfoRunnable(Radio28400 radio28400, AudioItem audioitem)
	{
		super();
		radio = radio28400;
		audioItem = audioitem;
	}

	public final void run()
	{
		radio.removeDialog(3);
		radio.clearInfoTask();
		radio.clearPendingItem();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
