/*
 * Listener that hands a metadata result and its audio item to Radio28400.showTrackInfo; on error
 * codes -1 and -3 it stores the returned HTML in lastBadHtml and ignores all other codes.
 */
package com.mivorio.dev137436.app221868;

import com.mivorio.dev137436.app221868.MetadataTask.ResultListener;

final class MetadataResultListener implements ResultListener
{
	final Radio28400 radio;
	final AudioItem audioItem;

	MetadataResultListener(Radio28400 radio28400, AudioItem audioitem)
	{
		super();
		radio = radio28400;
		audioItem = audioitem;
	}

	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		radio.showTrackInfo(audioItem, shoutcastinfo);
	}

	public final void onError(String html, int errorCode)
	{
		switch ( errorCode )
		{
		case -3:
		case -1: 
		{
			radio.lastBadHtml = html;
			break; 
		}
		default:
			break; 
		}
		
	}
}
