/*
 * MetadataTask.ResultListener bound to one AudioItem. Success goes to showTrackInfo on the
 * Radio28414 activity, and failure may update its lastErrorHtml.
 */
package com.mivorio.dev137436.app221868;

/**
 * Passes a loaded Shoutcast result back to the outer activity for the given item.
 */
final    class Radio28414_TrackInfoResultListener implements MetadataTask.ResultListener {
    	
    	final Radio28414 outer;

    	final AudioItem item;

    	Radio28414_TrackInfoResultListener(Radio28414 radio, AudioItem audioitem) {
    		
	        super();
    	
    		outer = radio;
        	   item = audioitem;
    	}

    	
	        @Override
	        public final void onResult(ShoutcastInfo shoutcastinfo) {       	
	        	
	            // No null check: whatever ShoutcastInfo arrives, null included, is passed on with
	            // the item.
	            outer.showTrackInfo(item, shoutcastinfo);
	        }


	        @Override
	        public final void onError(String html, int errorCode) {
	            // Only error codes -1 and -3 carry HTML text worth keeping; any other code is
	            // ignored.
	            switch (errorCode)
	            {
	            // default is listed first, but Java switch matching does not depend on case order,
	            // so -1 and -3 still reach the assignment.
	            default:
	                break;

	                case -1: 
	                case -3: 
	                    // Overwrites the previous value each time; for example code -2 leaves it
	                    // unchanged.
	                    outer.lastErrorHtml = html;
	                    break;
	            }
	        }
    }
