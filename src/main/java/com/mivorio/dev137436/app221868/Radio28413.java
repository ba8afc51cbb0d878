package com.mivorio.dev137436.app221868;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app221868.AudioService.PlaybackState;
import com.mivorio.dev137436.app221868.Playlist.AdvanceType;
import com.mivorio.dev137436.app221868.Playlist.PlaylistMode;
import com.mivorio.dev137436.app221868.Playlist.PlaylistSource;
import com.mivorio.dev137436.app221868.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener; refreshList passes it three
 * times to PlaylistAdapter, so row taps land in onItemClick and row long-presses in
 * onContextMenuCreated.
 */
public class Radio28413 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Ids for the managed dialogs; showDialog, onCreateDialog and onPrepareDialog switch on them,
	 * so each value must stay distinct from any id the base class handles.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

	/**
	 * These three request codes double as the values of mPendingPermissionType and as the keys of
	 * the switches in checkStoragePermissionAndSet and onRequestPermissionsResult, each one
	 * mapping to one RingtoneManager sound type.
	 */
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean debugEnabled = true;
	
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ActivityParentChecker parentChecker =
        new MivorioActivity.ActivityParentChecker();
	
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;		
	
    private boolean     mPendingAutoPlay;
    private Playlist    mPlaylist;
    private PlaylistCache   mCachedInfo;
	/**
	 * Overwritten by applyToolbarColors with the toolbar theme's text colour or the colour passed
	 * in; it keeps this start value only if neither is available on the first call.
	 */
	private int         mThemeColor = -536870913;
	/**
	 * Set by applyToolbarColors to a highlight colour worked out against mThemeColor, or to
	 * mThemeColor itself when no toolbar theme resolves.
	 */
	private int         mTargetTextColor = -536870913;
	private int         mSwatch;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; together with
	 * mServiceStarting it stops onStart and playTrack from binding twice.
	 */
	private boolean     mServiceBound = false;
	/**
	 * Marks a bind request in flight; onStart skips binding while it is true, and onStop resets it
	 * together with mServiceBound.
	 */
	private boolean     mServiceStarting = false;
	/**
	 * Each of these flags gates both the context menu entry in onContextMenuCreated and the
	 * matching action in onContextItemSelected, so a disallowed action is neither offered nor run.
	 */
	private boolean     mRingtoneAllowed = false;
	private boolean     mNotificationAllowed = false;
	private boolean     mAlarmAllowed = false;
	private boolean     mShareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed
	 * from the menu.
	 */
	private boolean     mShareVisible = false;
	/**
	 * True when the resource track list can be expanded by the playlist manager; it chooses the
	 * load path in onCreate, the status check in onRestart and the save in onStop, and survives
	 * recreation through the saved bundle.
	 */
	private boolean     mPlaylistExpandable;
	/**
	 * Set when the activity is being kept across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean     mRetainingInstance;
    /**
     * The refresh action item, held so showRefreshIcon and hideRefreshIcon can expand or collapse
     * its action view; null when the menu has no refresh item or has not been built yet.
     */
    private MenuItem    mRefreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it once mRefreshMenuItem is found, and it is kept in the saved bundle.
     */
    private boolean     mStartProgressPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable lists and restored from
     * the saved bundle.
     */
    private boolean     mNeedRefreshAction;
    /**
     * The cache walk now running, if any; startCacheSyncTask cancels it before starting another
     * and onStop cancels and clears it.
     */
    private CacheSyncTask mCacheSyncTask;
    
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent so onCreate can
     * restore it from the saved bundle; playback broadcasts compare it with the no_track string.
     */
    private String mStatusText;
    /**
     * Flipped on every tick of mBlinkTask, so the time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    
    /** Handler used for UI-related callbacks */
    private final Handler mHandler = new Handler();
    
    /**
     * Rotation of the default display as read in onCreate, or -1 when no display was returned.
     */
    private int mDisplayRotation = -1;
	
    /**
     * -1 means no sound request is waiting; otherwise one of the REQUEST_WRITE_STORAGE_* codes
     * that must outlive a permission dialog or the settings screen.
     */
    private int mPendingPermissionType = -1;
    /**
     * Playlist row that the waiting sound request applies to, or -1; onRequestPermissionsResult
     * reads it because the permission callback only gets the request code.
     */
    private int mPendingTrackIndex = -1;
    
    /** Theme colour passed to ColorUtils.getLabel for the default share text */
    int mAccentColor = -1;
    
    /** Type of player to use on this device */
    private PlayerMode mPlayerType = PlayerMode.STREAM;
    
    /**
     * Created lazily by showToast and reused, so a new message replaces the shown one instead of
     * queuing another toast.
     */
    private Toast toast = null;
    
	/** Reference to the audio playback service */
	private AudioService mAudioService;
	
	/** Connection watching the playback service */
	private ServiceConnection mPlaybackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder service) {
			// The binder only holds a reference to the service, and get() may return null, which
			// is why every later step checks mAudioService again.
			mAudioService = (AudioService) ((ServiceBinder) service).reference.get();
		    mServiceBound = true;
    		
		    // The controls are updated first so they match the player even when no list is handed
		    // over below.
		    updateNowPlayingUi();
		    // A service paused on this very list makes the time label blink at once, the same as a
		    // Paused state broadcast would.
		    if ((mAudioService != null) && isPlayingCurrentPlaylist()
		      && (mAudioService.getState() == PlaybackState.Paused)) {
		    	startBlinking();
		    }
		    
		    // Hand the playlist to the service the first time around
		    if ((mPlaylist != null) && (mAudioService != null)) {
		    	// When the service already holds a non-empty list equal to ours, the activity
		    	// adopts the service's instance so index and state are shared; a different
		    	// non-empty list is left alone so the other list keeps playing.
		    	Playlist servicePlaylist = mAudioService.getPlaylist();
		    	if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
		    		if (mPlaylist.isSameAs(servicePlaylist)) {
		    			mPlaylist = servicePlaylist;
		    			// 3 is the player type the activity writes to the service every time it
		    			// hands over or controls a list.
		    			mAudioService.playerType = 3;
		    			mAudioService.setAutoStart(false);
		    			PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.setPlaylist(servicePlaylist);
		    			}
		    		}
		    	}
		    	else {
		    		mAudioService.setPlaylist(mPlaylist);
		    		mAudioService.playerType = 3;
		    		mAudioService.setAutoStart(false);
		    	}
	    		// An autoplay request made before the bind finished runs here once and is then
	    		// cleared, starting from the first track.
	    		if (mPendingAutoPlay) {
	    			playTrack(0);
	    			mPendingAutoPlay = false;
	    		}
	    	}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName classname) {
		    // Only the bound flag is cleared; mAudioService keeps its last reference until
		    // onDestroy.
		    mServiceBound = false;
		}
	};
	
	/** Reference to the audio caching service */
	private AudioCacheService mAudioCache;
	
	/** Connection watching the caching service */
	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName classname, IBinder service) {
			// The cache file is selected before the sync walk starts, so the walk reads entries
			// from that file.
			mAudioCache = (AudioCacheService) ((ServiceBinder) service).reference.get();
			mCacheBound = true;
			if (mAudioCache != null) {
				mAudioCache.selectFile("Radio28413_cache.dat");
			}
			// The walk needs mAudioCache, so it is started here as soon as the cache service is
			// reachable, as well as from refreshList.
			startCacheSyncTask();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName classname) {
		    mCacheBound = false;
		    // Cached playlist details are dropped because they came from the service that just
		    // went away.
		    mCachedInfo = null;
		}
	};
	
	/** Are we bound to the caching service? */
	private boolean mCacheBound;
	
	/** Timer to make UI controls blink */
	private PeriodicTimer mBlinkTask = new PeriodicTimer(new Runnable() {
		@Override
		public final void run() {
			if (mTimeCurrentView != null) {
				if (blinkOn) {
					mTimeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					mTimeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
	   	}
	});	
	
	/** Task to update the progress UI */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Make sure service is available
			if (mAudioService != null) {
				// Is there a seek bar on the UI?
				if (mSeekBar != null) {
					// Yes - update it
					int position = mAudioService.getPosition();
					if (position != -1) {
						mSeekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						mSeekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Is the player playing?
					if (mAudioService.isPlaying()) {
						// Yes - schedule the next update
						mSeekBar.postDelayed(mProgressUpdater, 1000);
					}
				}
				else {
					int position = mAudioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					// Is the player playing?
					if (mAudioService.isPlaying()) {
						// Yes - schedule the next update
						mTimeCurrentView.postDelayed(mProgressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Track whose details are being fetched; non-null means a fetch is pending, and it is saved as
	 * a parcelable so the fetch can be redone after recreation.
	 */
	AudioItem mGettingTrackItem;
	/**
	 * True while the track info dialog is on screen; the OK button and cancel clear it, and
	 * onCreate uses it to decide the load age.
	 */
	boolean mShowingTrackInfo;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog so a restored dialog opens at the same place.
     */
    int mDialogTrackInfoScroll;
    /**
     * The dialog text fields are filled by showTrackInfo, saved and restored by key, and read by
     * onPrepareDialog; an empty or null value hides that section.
     */
    String mDialogTrackInfoTitle;
    String mDialogTrackInfoAlbum;
    String mDialogTrackInfoArtist;
    String mDialogTrackInfoYear;
    String mDialogTrackInfoRadioStation;
    String mDialogTrackInfoDescription;
	/**
	 * The fetch now running for the info dialog; it is cancelled when the waiting dialog is
	 * cancelled or the activity is destroyed.
	 */
	Cancelable mTrackInfoTask;
    /**
     * Volatile because it can be read across threads; isDifferentFromLastBad compares stream uris
     * with it to skip a live metadata fetch for that uri.
     */
    volatile String mLastBad7Html;
    private View mDialogTrackInfo;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
	
	/**
	 * Builds the share and display text for one track: the title followed by album, artist and
	 * year in parentheses, then the uri for url items. For title "Song", no album, artist "Band",
	 * year "1999" and a url item, the result is "Song (Band, 1999) " plus the uri, wrapped by the
	 * listening_to string. With no title the bare uri is used, and a null item gives an empty
	 * value before wrapping.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// The text being listened to
		String what;
		if (item != null) {
			what = item.title;
			if ((what == null) || (what.length() <= 0)) {
				what = item.uri;
				if ((what == null) || (what.length() <= 0)) {
					what = "";
				}
				else {
					what = item.uri;
				}
			}
			else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				// Parentheses are only added when at least one of the three details is present,
				// and the details are joined by ", " in album, artist, year order.
				if (haveAlbum || haveArtist || haveYear) {
					what += " (";
					if (haveAlbum) {
						what += album;
						if (haveArtist) {
							what += ", " + artist;
						}
						if (haveYear) {
							what += ", " + year;
						}
					}
					else if (haveArtist) {
						what += artist;
						if (haveYear) {
							what += ", " + year;
						}
					}
					else {
						if (haveYear) {
							what += year;
						}
					}
					what += ")";
				}
				// The uri is appended only when a title was present, since the title-less path
				// above already used the uri as its text.
				if (item.isUrl()) {
					if (what.length() > 0) {
						what += " ";
					}
					what += item.uri;
				}
			}
		}
		else {
			what = "";
		}
		return getString(R.string.listening_to, what);
	}
	
	/**
	 * Receiver that listens for SetRingtoneService messages.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
        	if ("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		// Nothing to do when the ringtone was set
        	}
        	else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action)) {
        		// Nothing to do on error
        	}
    	}
	}

	/**
	 * Receiver for audio cache service messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    	}
	}

	/**
	 * Receiver that listens for playlist manager service messages.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Computed before mPlaylist is replaced: true when the service has no list or
    			// plays one equal to the old list, so the service only gets the new list when it
    			// was following this activity.
    			boolean matches = (mAudioService != null)
          			&& ((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().isSameAs(mPlaylist));
				// Repeat is reset to OFF while the play order is read from the current list before
				// it is replaced, so a chosen shuffle setting carries over to the loaded list.
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playOrder = getPlaylistMode();
    			// The manager publishes the loaded list through a static getter instead of the
    			// intent, so a null here means nothing usable was loaded and the UI is left
    			// unchanged.
    			Playlist currentPlaylist = Radio28413_PlaylistManager.getCurrentPlaylist();
    			if (currentPlaylist != null) {
    				mPlaylist = currentPlaylist;
    				mPlaylist.repeatMode = repeatMode;
	    			mPlaylist.playlistMode = playOrder;
	    			// The index and state are copied from the player before refreshList, so the
	    			// adapter draws the row that is really playing.
	    			syncPlaylistWithService(mPlaylist);
    				
	    			refreshList();
	    			
	    			// A freshly loaded list is written back at once; the expanded path below does
	    			// not save here because refreshPlaylist asks the manager to save after
	    			// expanding.
	    			savePlaylist();
	    			if (matches) {
	    				mAudioService.setPlaylist(mPlaylist);
	    				mAudioService.playerType = 3;
	    			}
	    	         
    		        updateNowPlayingUi();
    		        
				    if ((mAudioService != null) && isPlayingCurrentPlaylist()
				      && (mAudioService.getState() == PlaybackState.Paused)) {
				    	startBlinking();
				    }
    			}
    		}
    		else if ("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// No saved list was usable, so the list is expanded again from the resource
    			// arrays.
    			refreshPlaylist();
    		}
    		else if ("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean matches = (mAudioService != null)
            			&& ((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().isSameAs(mPlaylist));
    			RepeatMode repeatMode = RepeatMode.OFF;
    			PlaylistMode playOrder = getPlaylistMode();
    			Playlist currentPlaylist = Radio28413_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
    				mPlaylist = currentPlaylist;
    				mPlaylist.repeatMode = repeatMode;
	    			mPlaylist.playlistMode = playOrder;
	    			syncPlaylistWithService(mPlaylist);
					
	    	        refreshList();
	     	        
	    	        // Sync changes to the service if it has the same list
	    	        if (matches) {
	    				mAudioService.setPlaylist(mPlaylist);
	    				mAudioService.playerType = 3;
	    			}
				}
				// The refresh animation is stopped even when no list came back, so it never keeps
				// spinning after an expand finishes.
				hideRefreshIcon();
    		}
    		else if ("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			// Nothing to do once saved
    		}
    		else if ("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.ERROR".equals(action)) {
  				// The status travels as an enum name; PlaylistStatus.valueOf throws
  				// IllegalArgumentException for a name that matches no constant, and only
  				// ERROR_EXPANDING leads to any action.
  				String statusStr = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
    			if (statusStr != null) {
    				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
    				switch (status) {
    					case ERROR_EXPANDING:
    		    			hideRefreshIcon();
    						break;
        				default:
        					break;
    				}
    			}
    		}
    	}
	}

	/**
	 * Bring the given playlist in line with the one the service is playing.
	 */
	private void syncPlaylistWithService(Playlist playlist) {
		if ((mAudioService != null) && (playlist != null)) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.matches(mPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// Sync playlist position with player position
					int foundIndex = servicePlaylist.getCurrentIndex();
					// Example: the service list's index is 4 but its item 4 is not the player's
					// item; the player's item is found at row 2 of the given list, so the list's
					// index becomes 2.
					if ((foundIndex == -1)
					  || !AudioItem.areSame(
							  servicePlaylist.getItem(foundIndex),
							  mAudioService.getCurrentItem())) {
						// Not the same (or not found) - find index of player's track
						AudioItem currentTrack = mAudioService.getCurrentItem();
						if (currentTrack != null) {
							foundIndex = playlist.indexOfItem(currentTrack);
							if (foundIndex == -1) {
								foundIndex = playlist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							foundIndex = -1;
						}
					}
					// An index of -1 or one past the end leaves the list's current index
					// unchanged.
					if (playlist.isValidIndex(foundIndex)) {
						playlist.setCurrentIndex(foundIndex);
					}
				}
				// The playback state is copied whenever the service has a list, including when the
				// lists already matched and no index search was needed.
				playlist.state = mAudioService.getState();
			}
			// A service with no list at all skips the checks above and simply receives this list.
			mAudioService.setPlaylist(playlist);
			mAudioService.playerType = 3;
		}
	}

	/**
	 * Parks the request code and row first, because the permission callback and the rationale
	 * dialog only see the request code. With the permission already granted the sound is set at
	 * once and the parked values cleared; otherwise a rationale dialog or a direct system request
	 * follows, and onRequestPermissionsResult finishes the job.
	 */
	private void checkStoragePermissionAndSet(int rcode, int index) {
		mPendingPermissionType = rcode;
		mPendingTrackIndex = index;
		
		boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        		== PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // When the user declined earlier, an explanation dialog comes first; its OK asks again
            // with the parked code, while Cancel, Back or a tap outside clear the parked values so
            // nothing is set later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            	showPermissionDialog(getString(R.string.file_save_permission_request),
            			new DialogInterface.OnClickListener() {
            		@Override
            		public final void onClick(DialogInterface dialog, int which) {
            			switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
		                    ActivityCompat.requestPermissions(Radio28413.this,
		                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                            mPendingPermissionType);
		                    break;
	                    default:
							mPendingPermissionType = -1;
							mPendingTrackIndex = -1;
							break;
            			}
            		}
            	},
            	new DialogInterface.OnCancelListener() {
            		@Override
            		public final void onCancel(DialogInterface dialog) {
						mPendingPermissionType = -1;
						mPendingTrackIndex = -1;
            		}
            	});
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rcode);
            }
        }
		else {
	    	// Maps the request code to the RingtoneManager sound type; any other code sets nothing
	    	// but still clears the parked values.
	    	switch (rcode) {
	    		case REQUEST_WRITE_STORAGE_RINGTONE:
	    			setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
	    			break;

	    		case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
	    			setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	    			break;

	    		case REQUEST_WRITE_STORAGE_ALARM_SOUND:
	    			setAsRingtone(index, RingtoneManager.TYPE_ALARM);
	    			break;

	    		default:
	    			break;
	    	}
			mPendingPermissionType = -1;
			mPendingTrackIndex = -1;
		}
	}

	/**
	 * Parks the request and opens the system screen that grants this app permission to change
	 * system settings; onActivityResult resumes the storage check when the user comes back.
	 * Declining the explanation dialog clears the parked request.
	 */
	private void requestWriteSettingsPermission(int rcode, int index) {
		mPendingPermissionType = rcode;
		mPendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package uri makes the settings screen open directly on this app's entry.
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
					Radio28413.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					mPendingPermissionType = -1;
					mPendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				mPendingPermissionType = -1;
				mPendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio28413_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/** Enable the toolbar (ActionBar) in this activity */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Before API 23 there is no runtime check for system settings, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Coming back from the write-settings screen continues with the storage permission step
    	// only if writing is now allowed and a request is still parked; otherwise the parked
    	// request is dropped.
    	if (requestCode == REQUEST_WRITE_SETTINGS) {
    		if (canWriteSettings()) {
    			if ((mPendingPermissionType != -1) && (mPendingTrackIndex != -1)) {
    				checkStoragePermissionAndSet(mPendingPermissionType, mPendingTrackIndex);
    			}
    		}
    		else {
    			mPendingPermissionType = -1;
    			mPendingTrackIndex = -1;
    		}
    	}
    	// The base class is always called so its own request codes still get their results.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
    
    /**
     * Standard click handler for UI controls
     * 
     * @param view
     *            The view that was clicked
     */
	@Override
    public void onClick(View view) {
    	// Is there a button?
    	if (view != null) {
    		// Yes - get the button ID
    		int id = view.getId();
	    	    
	    	// Play hands the activity's list to the service and starts it at the list's current
	    	// index, or at 0 without a list; nothing happens before the service is bound.
	    	if (id == R.id.play) {
				if (mAudioService != null) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 3;
            		Intent intent = new Intent(
            				mAudioService.getPlayAction(),
            				null,
            				this,
            				mAudioService.getClass());
            		intent.putExtra(
                			"com.mivorio.dev137436.app221868.extra.TRACK_INDEX",
                			mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
            		intent.putExtra(
            				"com.mivorio.dev137436.app221868.extra.PLAYER_TYPE",
                			3);
					startService(intent);
	   			 	getEventName();
	    			getActivityTitleForAnalytics();
				}
	    	} else if (id == R.id.pause) {
				if (mAudioService != null) {
					startService(
		    				new Intent(
		    						mAudioService.getPauseAction(),
		    						null,
		    						this,
		    						mAudioService.getClass()));
				}
    				
    	    } else if (id == R.id.stop) {
    			if (mAudioService != null) {
    				startService(
    						new Intent(
    								mAudioService.getStopAction(),
    								null,
    								this,
    								mAudioService.getClass()));
    			}
	    	    
    	    } else if (id == R.id.prev) {
		    	// While the service plays this list the request goes to the player; otherwise only
		    	// the list's cursor moves back and the rows are redrawn, without starting
		    	// playback.
		    	if (isPlayingCurrentPlaylist()) {
	    			startService(
	    					new Intent(
	    							mAudioService.getPreviousAction(),
	    							null,
	    							this,
	    							mAudioService.getClass()));
		    	}
		    	else if (mPlaylist != null) {
		    	    mPlaylist.moveToPrevious();
		    	    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
		    	}
		    	else {
	    	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
	    	    
	    	} else if (id == R.id.next) {
		    	if (isPlayingCurrentPlaylist()) {
	    			startService(
	    					new Intent(
	    							mAudioService.getNextAction(),
	    							null,
	    							this,
	    							mAudioService.getClass()));
		    	}
		    	else if (mPlaylist != null) {
		    	    // A MANUAL advance moves the local cursor the way a user's next press would,
		    	    // without the player being involved.
		    	    mPlaylist.advance(AdvanceType.MANUAL);
		    	    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
		    	}
		    	else {
	    	    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
	    	    
	    	} else if (id == R.id.indicator_shuffle) {
	        	// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
	        	// toggles between exactly two modes.
	        	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	        	   	setPlaylistMode(
	        	   			PlaylistMode.SHUFFLE,
	        	   			getString(R.string.audio_shuffle_is_on));
				}
				else {
	        	   	setPlaylistMode(
	        	   			PlaylistMode.SEQUENTIAL,
			    			getString(R.string.audio_shuffle_is_off));
				}
	    	} else if (id == R.id.indicator_repeat) {
	        	// The switch starts from the list's current mode, so each press moves to the next one.
	        	switch (mPlaylist != null ? mPlaylist.repeatMode : RepeatMode.OFF) {
					// With no list the mode counts as OFF, so the first press turns on ONE_TRACK;
					// the cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
					case OFF:
			        	setRepeatMode(
		    	    			RepeatMode.ONE_TRACK,
		    	    			getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
			        	setRepeatMode(
		    	    			RepeatMode.ALL_TRACKS,
		    	    			getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
			        	setRepeatMode(
		    	    			RepeatMode.OFF,
		    	    			getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
		   	}
	    }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items whose id is NO_POSITION were not built from a row and go straight to the base
		// class, as do row items whose group id has no case below.
		int itemId = item.getItemId();
		boolean handled;
		// Menu items built in onContextMenuCreated carry the track position as their item id and the
		// action as their group id.
		if (itemId != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case 1: // Ringtone
					// Setting a sound is a chain: the write-settings permission is asked for first
					// if lacking, then storage permission, then setAsRingtone runs; a disallowed
					// action is ignored but still counted as handled.
					if (mRingtoneAllowed) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, itemId);
						}
					}
					break;
				case 2: // Notification sound
					if (mNotificationAllowed) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, itemId);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND, itemId);
						}
					}
					break;
				case 3: // Alarm sound
					if (mAlarmAllowed) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSet(REQUEST_WRITE_STORAGE_ALARM_SOUND, itemId);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM_SOUND, itemId);
						}
					}
					break;
				case 4: // Share
					if (mShareAllowed) {
						Intent intent;
						if (mPlaylist != null) {
							AudioItem track = mPlaylist.getItem(itemId);
							if (track != null) {
								// When the track text comes out empty the app label coloured by
								// mAccentColor is shared instead, so the shared text has content.
								String shareText = buildNowPlayingText(track);
								String text = shareText.length() == 0
										? getString(R.string.listening_to, ColorUtils.getLabel(this, mAccentColor))
										: shareText;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Only the track is remembered here; showing the waiting dialog makes
				// onPrepareDialog start the fetch for it.
				case 6: // Track info
					if (mPlaylist != null) {
						AudioItem track = mPlaylist.getItem(itemId);
						if (track != null) {
							track.type.isLive();
							mGettingTrackItem = track;
							showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
					break;
				// Live streams and tracks that cannot be downloaded are skipped. With the cache
				// service bound the download is asked for directly; otherwise the service is
				// started with a DOWNLOAD intent whose AUTOPLAY extra plays the file once it
				// arrives.
				case 11: // Download and play
					if (mPlaylist != null) {
						AudioItem track = mPlaylist.getItem(itemId);
						if ((track != null) && track.isDownloadable() && !track.type.isLive()) {
							if (mAudioCache != null) {
								mAudioCache.download(track.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // Download
					if (mPlaylist != null) {
						AudioItem track = mPlaylist.getItem(itemId);
						if ((track != null) && track.isDownloadable() && !track.type.isLive()) {
							if (mAudioCache != null) {
								mAudioCache.download(track.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound cache service; without it the request is dropped.
					if ((mPlaylist != null) && (mAudioCache != null)) {
						AudioItem track = mPlaylist.getItem(itemId);
						if (track != null) {
							mAudioCache.cancelDownload(track.uri);
						}
					}
					break;
				case 14:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					// Pause and stop only apply to the row that is the service's current track in
					// this same list, so a long-press on another row cannot stop unrelated
					// playback.
					if ((mAudioService != null) && (mPlaylist != null)
					  && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoStart(false);
						startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
					}
					break;
				case 17: // Stop
					if ((mAudioService != null) && (mPlaylist != null)
					  && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId)) {
						mAudioService.playerType = 3;
						mAudioService.setAutoStart(false);
						startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
					}
					break;
				// Resets the saved cache progress of a row to 0; when that row is the one playing,
				// the player is released first. The rows are redrawn only when something was
				// changed.
				case 18:
					if ((mAudioService != null) && (mPlaylist != null)) {
						boolean changed;
						if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId)) {
							mAudioService.playerType = 3;
							mAudioService.setAutoStart(false);
							mAudioService.release();
							if (mAudioCache != null) {
								mAudioCache.setProgress(mPlaylist.getItemUri(itemId), 0);
							}
							changed = true;
						}
						else if (mAudioCache != null) {
							mAudioCache.setProgress(mPlaylist.getItemUri(itemId), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete download
					// Deleting goes through the bound cache service when it exists, otherwise
					// through a DELETE intent that starts the service.
					if (mPlaylist != null) {
						AudioItem track = mPlaylist.getItem(itemId);
						if (track != null) {
							if (mAudioCache != null) {
								mAudioCache.deleteCachedFile(track.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Returns at once so handled is not forced to true for a group this activity
					// does not know.
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Set up the control widgets to match the current appearance and theme.
	 * 
	 * @param themeTextColor
	 */
	private void applyToolbarColors(int themeTextColor) {
	    if (themeTextColor == -1) {
	    	// Use default theme
		    int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			// When no toolbar theme resolves, mThemeColor keeps its earlier value.
			if (toolbarTheme != 0) {
		    	mThemeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
			}
		}
		else {
	    	mThemeColor = themeTextColor;
		}
	   	mTargetTextColor = mThemeColor;
		// Get the contrasting color
		int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
	    	// The highlight colour is computed from the theme and mThemeColor, so it must run
	    	// after mThemeColor is settled above.
	    	mTargetTextColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, toolbarTheme), mThemeColor);
		}
	    // Apply the appropriate colors
	   	ImageView view = ((ImageView) findViewById(R.id.play));
	   	if (view != null) {
	   		view.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
	   	}
	   	ImageView view2 = ((ImageView) findViewById(R.id.pause));
	   	if (view2 != null) {
	   		view2.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
	   	}
	   	TextView view3 = ((TextView) findViewById(R.id.track_title));
	   	if (view3 != null) {
	   		view3.setTextColor(mThemeColor);
	   	}
	   	TextView view4 = ((TextView) findViewById(R.id.time_current));
	   	if (view4 != null) {
	   		view4.setTextColor(mThemeColor);
	   	}
	   	ImageView view5 = ((ImageView) findViewById(R.id.stop));
	   	if (view5 != null) {
	   		view5.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
	   	}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Set the title
  		setToolbarTitle(R.string.Radio28413_activity_title);
    	
	    // The control strip is a ViewStub filled with radio_controls; if inflation gives nothing,
	    // the stub is hidden so no empty strip shows.
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
		    stub.setLayoutResource(R.layout.radio_controls);
		    // NO_ID keeps the inflated layout's own root id, so the views are looked up by their ids.
		    stub.setInflatedId(View.NO_ID);
		    // Inflate the layout resource
		    if (stub.inflate() == null) {
		    	// Error inflating resource - hide the viewstub
		    	stub.setVisibility(View.GONE);
		    }
	    }
    	
    	// Buttons are looked up only if not already held and are wired to onClick; absent buttons
    	// are skipped.
    	if (mPlaybackControlPlay == null) {
    		mPlaybackControlPlay = (ImageButton) findViewById(R.id.play);
    	}
    	if (mPlaybackControlPlay != null) {    	
        	mPlaybackControlPlay.setOnClickListener(this);
    	}
    	if (mPlaybackControlPause == null) {
    		mPlaybackControlPause = (ImageButton) findViewById(R.id.pause);
    	}
    	if (mPlaybackControlPause != null) {    	
        	mPlaybackControlPause.setOnClickListener(this);
    	}
    	if (mPlaybackControlStop == null) {
    		mPlaybackControlStop = (ImageButton) findViewById(R.id.stop);
    	}
    	if (mPlaybackControlStop != null) {    	
        	mPlaybackControlStop.setOnClickListener(this);
    	}
        
        // Content changes do not change the layout size of the RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mAccentColor == -1) {
        	mAccentColor = ColorUtils.getColor(this);
        }
		
		boolean trackInfoPending;
        // Bundle keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
    		mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		mLastBad7Html = savedInstanceState.getString("LastBad7Html");
    		
    		mGettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		// A fetch or an open info dialog counts as pending, which makes the load below ask for
    		// a maximum age of 0 instead of 24 hours.
    		trackInfoPending = mGettingTrackItem != null ? true : mShowingTrackInfo;
        	mDialogTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	mDialogTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	mDialogTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	mDialogTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	mDialogTrackInfoRadioStation = savedInstanceState.getString("TrackInfoShoutcast");
        	mDialogTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	mDialogTrackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	mStatusText = savedInstanceState.getString("StatusText");
        	// The restored status text goes straight back onto the title view.
        	if (mStatusText != null) {
	  			setTrackTitle(mStatusText);
        	}
        	
        	mStartProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	else {
    		trackInfoPending = false;
		}
        
        mPendingAutoPlay = false;
        // A load already running is not started again; its result comes in through the receiver.
        // The expandable flags are only computed on a fresh start because a restored bundle
        // already carries them.
        if (Radio28413_PlaylistManager.isLoading(this)) {
        	if (savedInstanceState == null) {
		    	mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this,
		    			R.array.Radio28413_track_types,
		    			R.array.Radio28413_track_files);
        	}
        	// The refresh animation is requested; without a menu yet it is deferred through
        	// mStartProgressPending.
        	if (Radio28413_PlaylistManager.isExpanding(this)) {
        		// Show a refresh animation
        	    showRefreshIcon();
        	}
        }
        else {
        	mPlaylistExpandable = Playlist.isExpandable(this,
        			R.array.Radio28413_track_types,
        			R.array.Radio28413_track_files);
        	if (mPlaylistExpandable) {
        		mNeedRefreshAction = true;
        		// 86400000 ms is 24 hours, the maximum age passed to the manager for a saved list;
        		// 0 is passed instead while track info is being restored.
        		loadPlaylist(!mShowingTrackInfo && !trackInfoPending ? 86400000L : 0L);
        	}
        	else {
        		// A list that cannot be expanded is built at once from four parallel resource
        		// arrays, so it is ready before any service connects.
        		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        		builder.name = "Radio28413/radio_playlist_221868_137436_28413";
        		Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
        				R.array.Radio28413_track_files,
        				R.array.Radio28413_track_titles,
        				R.array.Radio28413_track_descriptions,
        				R.array.Radio28413_track_types);
        		resourceBuilder.source = PlaylistSource.AUTOMATIC;
        		resourceBuilder.playlistMode = getPlaylistMode();
        		resourceBuilder.repeatMode = RepeatMode.OFF;
        		resourceBuilder.owner = getClass().getName();
        		mPlaylist = resourceBuilder.build();
        		refreshList();
        	}
        }

        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	mDisplayRotation = display.getRotation();
        }
        	
        // -1 asks for the toolbar theme's own text colour until onToolbarSwatchReady supplies a
        // real one.
        applyToolbarColors(-1);
    }

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onContextMenuCreated(ContextMenu menu, int position) {
		if ((mPlaylist != null) && mPlaylist.isValidIndex(position)) {
			AudioItem track = mPlaylist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (mRingtoneAllowed && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (mNotificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (mAlarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (mShareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    protected void onDestroy() {
		super.onDestroy();

        if (mTrackInfoTask != null) {
        	mTrackInfoTask.cancel(true);
        	mTrackInfoTask = null;
        }
        
        mGettingTrackItem = null;
        
        if (mBlinkTask != null) {
        	mBlinkTask.stop();
        }
        mAudioService = null;
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);
    	
     	if (mShareVisible) {
    	    MenuItem item = menu.findItem(R.id.share);
    	    if (item != null) {
    	    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	    if (item != null) {
	    	    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	    // Update the indicator icon
	        	    item.setIcon(R.drawable.ic_share_black_24dp);
	    	    }
    	    }
    	}
    	else {
         	menu.removeItem(R.id.share);
    	}
		if (mNeedRefreshAction) {
    		mRefreshMenuItem = menu.findItem(R.id.refresh);
    		if (mStartProgressPending) {
    			showRefreshIcon();
    		}
    	}
    	else {
    		mRefreshMenuItem = null;
         	menu.removeItem(R.id.refresh);
    	}
		
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
     * Handle menu events
     * 
     * @param item
     *            The menu item that was selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Shuffle choices report not handled, so the base class also sees them after the mode is
    	// changed.
    	boolean handled;
    	
    	// Check the selected item
    	switch (item.getItemId()) {
	        case R.id.shuffle_mode_on:
	    	    setPlaylistMode(PlaylistMode.SHUFFLE, null);
    	    	handled = false;
	      	    break;
	    
	        case R.id.shuffle_mode_off:
	    	    setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
    	    	handled = false;
	      	    break;

	        case R.id.repeat_mode_off:
	        	// Repeat choices only count as handled when there is a list whose mode could
	        	// change.
	        	if (mPlaylist != null) {
	        	    setRepeatMode(RepeatMode.OFF, null);
	        		handled = true;
	        	}
	        	else {
	        		handled = false;
	        	}
	      	    break;
	    
	        case R.id.repeat_mode_single:
	        	if (mPlaylist != null) {
	        	    setRepeatMode(RepeatMode.ONE_TRACK, null);
	        		handled = true;
	        	}
	        	else {
	        		handled = false;
	        	}
	      	    break;
	    
	        case R.id.repeat_mode_all:
	        	if (mPlaylist != null) {
	        	    setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        		handled = true;
	        	}
	        	else {
	        		handled = false;
	        	}
	      	    break;
	    
	        case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
	        	handled = true;
	        	break;
		    
	        case R.id.stop:
    	    	if (mAudioService != null) {
        			startService(
        					new Intent(
        							mAudioService.getStopAction(),
        							null,
        							this,
        							mAudioService.getClass()));
		        }
	        	handled = true;
	      	    break;
		    
	        // The scroll position and playback state are saved first so refreshList can scroll
	        // back to the same row once the expanded list arrives.
	        case R.id.refresh:
        		savePlaybackState();
			    refreshPlaylist();
			    getEventName();
			    getActivityTitleForAnalytics();
        	    handled = true;
      	    	break;
		    
	        // The shared text prefers what the service is playing, prefixed by listening_to and
	        // followed by the stream uri for url items, skipping a title equal to the no_track
	        // string; without active playback the list's current item is used, and the app label
	        // is the last fallback.
	        case R.id.share:
	        	String shareText = "";
		        if ((mAudioService != null) && mAudioService.isActive()) {
		        	// Share the current item with other apps on the device
		        	String title = mAudioService.getNowPlayingText();
			    	if ((title != null) && (title.length() > 0)
			          	  && !title.equals(
				  				getString(R.string.no_track))) {
				    	shareText = getString(R.string.listening_to, title);
		  			}
			    	AudioItem track = mAudioService.getCurrentItem();
			    	if ((track != null) && track.isUrl()) {
		    	    	if (shareText.length() > 0) {
		    	    		shareText += " ";
		    	    	}
	  					shareText += track.uri;
  					}
		        }
		        else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1)) {
		        	shareText = buildNowPlayingText(mPlaylist.getCurrentItem());
		        }
     	    	if (shareText.length() == 0) {
        	    	shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, mAccentColor));
        	    }
      	    	Intent intent = new Intent(Intent.ACTION_SEND);
		    	intent.setType("text/plain");
		    	intent.putExtra(Intent.EXTRA_TEXT, shareText);
			  	startActivity(intent);
        	    handled = true;
        	    break;
		    
	        default:
	        	handled = false;
	        	break;
        }
		    
		return handled ? true : super.onOptionsItemSelected(item);
    }
    
	/**
	 * Stores the first fully visible row, the list's playback state and its current index in this
	 * activity's private preferences; refreshList reads listIndex back to scroll to it. commit
	 * writes synchronously before the method returns.
	 */
	private void savePlaybackState() {
  		if (mLayoutManager != null) {
  			// NO_POSITION means no row is fully visible; the scroll position is saved as 0.
  			int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
  			if (listIndex == RecyclerView.NO_POSITION) {
  				listIndex = 0;
  			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (mPlaylist != null) {
						ed.putString("playerState", mPlaylist.state.name());
						ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					ed.commit();
				}
			}
  		}
	}
    
	/** True unless the device reports that it has no phone radio */
	private boolean hasPhone() {
		// A device whose telephony service cannot be reached is treated as having a phone.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The scroll position is saved on every pause so the list reopens at the same row.
		savePlaybackState();

		mRetainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				mDialogTrackInfo = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(mDialogTrackInfo)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dlg, int which) {
							mShowingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg) {
							mShowingTrackInfo = false;
						}
					})
				.create();
				break;
	
			case DIALOG_WAITING_FOR_TRACK_INFO:
	            dialog = new ProgressDialog(this);
	            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
	            ((ProgressDialog) dialog).setIndeterminate(true);
	    	    // Cancelling the waiting dialog stops the fetch and removes the dialog, so the
	    	    // next request builds and prepares a fresh one; nothing is done if no fetch is
	    	    // running.
	    	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	    	@Override
	    	    	public final void onCancel(DialogInterface dlg) {
	    	    		if (mTrackInfoTask != null) {
			    	        mTrackInfoTask.cancel(true);
			    	        mTrackInfoTask = null;
			    			mGettingTrackItem = null;
			    			Radio28413.this.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
		    	        }
	    	    	}
	    	    });
				break;
	
			default:
	    		dialog = super.onCreateDialog(id);
	    		break;
		}
        
	    return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && mDialogTrackInfo != null) {
				TextView text = (TextView) mDialogTrackInfo.findViewById(R.id.title_text);
				if (text != null) {
					if ((mDialogTrackInfoTitle != null) && (mDialogTrackInfoTitle.length() > 0)) {
						text.setText(mDialogTrackInfoTitle);
					}
					else {
						// A track without a title still shows a placeholder line so the dialog
						// never opens blank.
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = mDialogTrackInfo.findViewById(R.id.artist_heading);
				View line = mDialogTrackInfo.findViewById(R.id.artist_line);
				text = (TextView) mDialogTrackInfo.findViewById(R.id.artist_text);
				if ((mDialogTrackInfoArtist != null) && (mDialogTrackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(mDialogTrackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = mDialogTrackInfo.findViewById(R.id.album_heading);
				line = mDialogTrackInfo.findViewById(R.id.album_line);
				text = (TextView) mDialogTrackInfo.findViewById(R.id.album_text);
				if ((mDialogTrackInfoAlbum != null) && (mDialogTrackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(mDialogTrackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = mDialogTrackInfo.findViewById(R.id.year_heading);
				line = mDialogTrackInfo.findViewById(R.id.year_line);
				text = (TextView) mDialogTrackInfo.findViewById(R.id.year_text);
				if ((mDialogTrackInfoYear != null) && (mDialogTrackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(mDialogTrackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = mDialogTrackInfo.findViewById(R.id.shoutcast_heading);
				line = mDialogTrackInfo.findViewById(R.id.shoutcast_line);
				text = (TextView) mDialogTrackInfo.findViewById(R.id.shoutcast_text);
				if ((mDialogTrackInfoRadioStation != null) && (mDialogTrackInfoRadioStation.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(mDialogTrackInfoRadioStation);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = mDialogTrackInfo.findViewById(R.id.description_heading);
				line = mDialogTrackInfo.findViewById(R.id.description_line);
				text = (TextView) mDialogTrackInfo.findViewById(R.id.description_text);
				if ((mDialogTrackInfoDescription != null) && (mDialogTrackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(mDialogTrackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) mDialogTrackInfo.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog is laid out;
							// scrolling before layout would have no content height to move
							// through.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, mDialogTrackInfoScroll);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
			// Chooses the fetch by track kind: live streams use MetadataTask unless the uri equals
			// mLastBad7Html, which shows the dialog with empty station info; asset tracks read an
			// AssetFileDescriptor; other tracks use HttpMetadataTask on the uri. With no pending
			// track an error runnable is posted instead.
			AudioItem trackItem = mGettingTrackItem;
			if (trackItem != null) {
				boolean isShoutcast = trackItem.type.isLive();
        	    if (isShoutcast) {
					if (isDifferentFromLastBad(trackItem.uri)) {
						// Save track item in case saved instance is coming
						mGettingTrackItem = trackItem;
						Radio28413_TrackInfoResultListener listener = new Radio28413_TrackInfoResultListener(this, trackItem);
						MetadataTask shoutcastTask = new MetadataTask(listener);
    					mTrackInfoTask = shoutcastTask;
			  			String[] streams = { trackItem.uri };
	        			shoutcastTask.execute(streams);
					}
	   				else {
    					showTrackInfo(trackItem, ShoutcastInfo.empty());
	   				}
        	    }
        	    else {
        	    	mGettingTrackItem = trackItem;
	  				TrackInfoListener listener = new Radio28413_TrackInfoLoadedListener(this, trackItem);
    				if (trackItem.isAsset()) {
		    			AssetInfoTask assetTask = new AssetInfoTask(listener);
						mTrackInfoTask = assetTask;
				    	// Get asset path to existing track file
  						try {
							String path = trackItem.uri;
							String folder = mPlaylist != null ? mPlaylist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								// A non-empty playlist folder is prefixed, so folder "radio" and
								// uri "a.mp3" open the asset "radio/a.mp3".
								path = folder+"/"+path;
							}
  							AssetFileDescriptor fd = getAssets().openFd(path);
        	    			assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							mTrackInfoTask = null;
							mGettingTrackItem = null;
	    					if (mHandler != null) {
	    						mHandler.post(new Radio28413_ShowTrackInfoRunnable(this, trackItem));
	    					}
						}
	   				}
	   				else {
	  					HttpMetadataTask httpTask = new HttpMetadataTask(listener);
						mTrackInfoTask = httpTask;
			  			String[] urls = { trackItem.uri };
	        			httpTask.execute(urls);
	   				}
        	    }
    	    }
	    	else if (mHandler != null) {
	    		mHandler.post(new Radio28413_TrackInfoErrorRunnable(this));
	    	}
		}
	}

	/**
	 * The text is stored even when the title view is absent, so it can be saved and restored
	 * later.
	 */
	private void setTrackTitle(String message) {
		mStatusText = message;
		if (mTrackTitleView == null) {
  			mTrackTitleView = (TextView) findViewById(R.id.track_title);
		}
    	if (mTrackTitleView != null) {
    		mTrackTitleView.setText(message);
    	}
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int rcode, String[] permissions, int[] grantResults) {
        switch (rcode) {
        	case REQUEST_WRITE_STORAGE_RINGTONE:
		        if ((grantResults.length > 0) && (grantResults[0]
		        		== PackageManager.PERMISSION_GRANTED)) {
		            // Granted
		        	setAsRingtone(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
		    	break;

        	case REQUEST_WRITE_STORAGE_NOTIFICATION_SOUND:
		        if ((grantResults.length > 0) && (grantResults[0]
		        		== PackageManager.PERMISSION_GRANTED)) {
		            // Granted
		        	setAsRingtone(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		    	break;

        	case REQUEST_WRITE_STORAGE_ALARM_SOUND:
		        if ((grantResults.length > 0) && (grantResults[0]
		        		== PackageManager.PERMISSION_GRANTED)) {
		            // Granted
		        	setAsRingtone(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
		    	break;

        	default:
        		super.onRequestPermissionsResult(rcode, permissions, grantResults);
        		break;
        }
        mPendingPermissionType = -1;
        mPendingTrackIndex = -1;
    }
    
	@Override
	protected void onRestart() {
		super.onRestart();
		
        if (mPlaylistExpandable) {
			AdHelper.refresh();
			// Find out whether the playlist was expanded or saved in the meantime
  			PlaylistStatus status = Radio28413_PlaylistManager.readStatus(this);
  	        if (status == PlaylistStatus.EXPANDED) {
  				refreshPlaylist();
  		    }
  	        else if (status == PlaylistStatus.SAVED) {
  	        	loadPlaylist(86400000L);
  	        }
        }
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
   	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		mRetainingInstance = true;
			
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (mGettingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", mLastBad7Html);

        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mDialogTrackInfo != null) {
			View scroll = mDialogTrackInfo.findViewById(R.id.scrollview);
			if (scroll != null) {
				mDialogTrackInfoScroll = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", mDialogTrackInfoScroll);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", mDialogTrackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", mDialogTrackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", mDialogTrackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", mDialogTrackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", mDialogTrackInfoRadioStation);
		savedInstanceState.putString("TrackInfoDescription", mDialogTrackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
	}
	
	/**
	 * Handle starting the activity
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mPlayerType = PodcastPreferences.getDefaultPlayMode(this);

		// Is the player service bound?
		if (!mServiceBound && !mServiceStarting) {
			mServiceStarting = true;
			// No - bind the service
			Intent playIntent = new Intent(
					"com.mivorio.dev137436.app221868.audio.action.START",
					null,
					this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
			bindService(
					playIntent,
					mPlaybackConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!mCacheBound) {
			bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
		}

    	// Create a filter for event broadcasts from the playback service
        if (mAudioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
		  	filter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR"); 
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
        	// Instantiate the receiver for events
    		mAudioServiceReceiver = new AudioServiceReceiver();
    		if (mAudioServiceReceiver != null) {
    			registerReceiver(
    					mAudioServiceReceiver,
    					filter);
        	}
    	}

    	// Create a filter for event broadcasts from the ringtone service
        if (mSetRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR"); 
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
        	// Instantiate the receiver for events
    		mSetRingtoneReceiver = new SetRingtoneReceiver();
    		if (mSetRingtoneReceiver != null) {
    			registerReceiver(
    					mSetRingtoneReceiver,
    					filter);
        	}
    	}

    	// Create a filter for event broadcasts from the playlist manager service
        if (mPlaylistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
    		filter.addAction("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
    		filter.addAction("com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.broadcast.ERROR"); 
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
        	// Instantiate the receiver for events
    		mPlaylistManagerReceiver = new PlaylistManagerReceiver();
    		if (mPlaylistManagerReceiver != null) {
    			registerReceiver(
    					mPlaylistManagerReceiver,
    					filter);
        	}
    	}
        
        // Update the UI from the player
        updateNowPlayingUi();
	}

	/** Updates the UI */
	private void updateNowPlayingUi() {
        // Only acts while the service plays this list. The title is only set when the title view
        // is not cached yet, which playTrack forces by clearing it; a position of -1 shows "0:00",
        // and while playing the progress updater starts after 1000 ms.
        if ((mAudioService != null) && isPlayingCurrentPlaylist()) {
	        // Is there a track to play?
	        if (mAudioService.isActive()) {
		    	if (mTrackTitleView == null) {
		         	setTrackTitle(mAudioService.getNowPlayingText());
		        }
		    	// Get the track's current position
			    int position = mAudioService.getPosition();
			    // Valid value?
			    if (position != -1) {
				    // Yes - set the time label
			    	setTimeText(TimeFormatter.format(position));
			    }
			    else {
		        	setTimeText("0:00");
			    }
			    // Are we playing now?
			    if (mAudioService.isPlaying() && (mTimeCurrentView != null)) {
			    	// Yes - start the progress updater
			    	mTimeCurrentView.postDelayed(mProgressUpdater, 1000);
				}
	        }
	       	else {
	       		setTimeText("0:00");
	    	}
	        updatePlayPauseButtons(mAudioService.isPlaying());
        }
	}
	
    private ImageButton mPlaybackControlStop;
    private ImageButton mPlaybackControlPlay;
    private ImageButton mPlaybackControlPause;

    /**
     * Returns false for a null uri, so a live track without a uri is treated like the last failed
     * one.
     */
    private boolean isDifferentFromLastBad(String parseUrl) {
    	return (parseUrl != null)
  		  && !parseUrl.equals(mLastBad7Html);
    }

	/**
	 * Clears the fetch state at once, then posts to the UI handler because it can be called from a
	 * background listener. Station info that is present and is not ShoutcastInfo.empty() adds the
	 * current song to the title and builds a status block of online state, listeners, peak,
	 * maximum and bitrate, one per line; otherwise only the track title is used.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
    	mTrackInfoTask = null;
    	mGettingTrackItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public final void run() {
					Radio28413.this.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

					if (info != null
			          && info != ShoutcastInfo.empty()) {
		            	String newline = System.getProperty("line.separator");
		            	if (info.getSongTitle().length() > 0) {
		            		// Example: track title "Station" and song "Tune" give "Station", two
		            		// line separators, then "Tune"; an empty song title leaves just
		            		// "Station".
		            		mDialogTrackInfoTitle = track.title+newline+newline+info.getSongTitle();
		            	}
		            	else {
		            		mDialogTrackInfoTitle = track.title;
		            	}
		            	mDialogTrackInfoRadioStation = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))+newline
		            			+getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))+newline
			          			+getString(R.string.metadata_peak_listeners,    Integer.valueOf(info.peakListeners))+newline
			          			+getString(R.string.metadata_max_listeners,     Integer.valueOf(info.maxListeners))+newline
			          			+getString(R.string.metadata_bitrate,           Integer.valueOf(info.bitrate));
					}
					else {	
		            	mDialogTrackInfoTitle = track.title;
		            	mDialogTrackInfoRadioStation = "";
					}
			    	// Artist, album and year are blanked so values left from an earlier track are
			    	// not shown, and the scroll starts at the top.
			    	mDialogTrackInfoArtist = ""; 
			    	mDialogTrackInfoAlbum = "";
			    	mDialogTrackInfoYear = "";
					mDialogTrackInfoDescription = track.description;
		          	mDialogTrackInfoScroll = 0;
		    		mShowingTrackInfo = true;
		    		Radio28413.this.showDialog(DIALOG_TRACK_INFO);
		    		
		    		isDifferentFromLastBad(track.uri);
				}
			});
    	}
	}

    /**
     * Writes the order to both the activity's list and the service's list, then stores it under
     * PLAYLIST_MODE in the shared preferences file named after AudioActivity; the toast only shows
     * for a non-empty message, which the menu path leaves null.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
    	if (mPlaylist != null) {
    		mPlaylist.playlistMode = mode;
    	}
		Playlist currentPlaylist = mAudioService != null ? mAudioService.getPlaylist() : null;
		if (currentPlaylist != null) {
    		currentPlaylist.playlistMode = mode;
    	}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
	    }
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }

    /**
     * Sends the repeat mode through the service setter, writes it to the activity's list and
     * stores it under REPEAT_MODE in the same preferences file as the play order.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
	    if (mAudioService != null) {
	 		mAudioService.setRepeatMode(mode);
	    }
    	if (mPlaylist != null) {
    		mPlaylist.repeatMode = mode;
    	}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
	    }
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }

    /**
     * The same listener serves OK and Cancel, and the listeners tell them apart by the button
     * code: BUTTON_POSITIVE goes ahead, anything else clears the parked request.
     */
    private void showPermissionDialog(String message,
    		DialogInterface.OnClickListener okListener,
    		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The gate for controlling or mirroring playback: true only with a bound service whose list is
     * the same as mPlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return (mAudioService != null)
    		  && (mPlaylist != null)
    		  && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

	/**
	 * Lowercases the category name, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private void startBlinking() {
		if (mBlinkTask != null) {
			mBlinkTask.start();
		}
	}

	private void stopBlinking() {
		if ((mBlinkTask != null) && (mTimeCurrentView != null)) {
			mBlinkTask.stop();
			mTimeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if not held, puts it back to 0 and shows "0:00".
	 */
	private void resetProgress() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Null or empty urls and an unbound cache count as not cached; otherwise the file at the cache
	 * service's path for that url must exist. The cache walk calls this from its background
	 * thread.
	 */
	private boolean hasCachedFile(String url) {
		return (mAudioCache != null) && (url != null) && (url.length() > 0)
				&& new File(mAudioCache.getFilePath(url)).exists();
	}

	/**
	 * Seeds the manager with an empty list carrying this list's name, play order, repeat mode and
	 * owner, then asks it to expand the resource arrays and save after expanding. The answer
	 * arrives as PLAYLIST_EXPANDED or ERROR, either of which stops the refresh icon started here.
	 */
	private void refreshPlaylist() {
		// Launch the playlist manager service to refresh the list
	    Intent intent = new Intent(
				"com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio28413_PlaylistManager.class);
       	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
       	builder.name = "Radio28413/radio_playlist_221868_137436_28413";
       	builder.source = PlaylistSource.AUTOMATIC;
       	builder.playlistMode = getPlaylistMode();
       	builder.repeatMode = RepeatMode.OFF;
       	builder.owner = getClass().getName();
		Radio28413_PlaylistManager.setCurrentPlaylist(builder.build());
	    intent.putExtra(
	    		"com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Radio28413_track_files);
	    intent.putExtra(
	    		"com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Radio28413_track_titles);
	    intent.putExtra(
	    		"com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Radio28413_track_descriptions);
	    intent.putExtra(
				"com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Radio28413_track_types);
	    intent.putExtra(
	    		"com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME",
	    		"Radio28413_playlist.json");
	    intent.putExtra(
	    		"com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
	    
		startService(intent);
		
	    showRefreshIcon();
	}
	
	// Walks the list against the bound cache service, replacing a walk still running.
	private void startCacheSyncTask() {
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
		}
		mCacheSyncTask = new CacheSyncTask();
		// The activity must be set before execute, because onPreExecute reads the list and both
		// services from it.
		mCacheSyncTask.activity = this;
		mCacheSyncTask.execute();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its list, scrolls to the row saved by
	 * savePlaybackState, and restarts the cache walk. A pending autoplay starts track 0 only when
	 * the player is stopped, or paused on another list, and the request is cleared either way.
	 */
	private void refreshList() {
		if (mRecyclerView != null) {
			if (mRecyclerView.getAdapter() == null) {
				mRecyclerView.setAdapter(new PlaylistAdapter(
		    			this, this, this, mPlaylist, R.layout.audio_list_row_radio28413));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(mPlaylist);
				}
			}
			
  			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
  			if (prefs != null) {
	  			int listIndex = prefs.getInt("listIndex", 0);
		  		if (mLayoutManager != null) {
		  			mLayoutManager.scrollToPosition(listIndex);
		  		}
			}
			startCacheSyncTask();
			if (mPendingAutoPlay && (mPlaylist != null) && (mAudioService != null)) {
	    		boolean fromSameList = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !fromSameList)) {
		    		playTrack(0);
		    	}
	    		mPendingAutoPlay = false;
	    	}
		}
	}
	
	/**
	 * Asks the manager to read the saved list file if it is no older than maxAgeMillis; the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.action.LOAD",
				null,
				this,
				Radio28413_PlaylistManager.class);
	    intent.putExtra(
	    		"com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME",
	    		"Radio28413_playlist.json");
   		intent.putExtra(
	    		"com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS",
    			maxAgeMillis);
		startService(intent);
	}
	
    private PlaylistMode getPlaylistMode() {
    	PlaylistMode playOrder = null;
    	// The mode comes from the list first, then from the service, and is SEQUENTIAL
    	// when neither is available.
    	if (playOrder == null) {
    		if (mPlaylist != null) {
    			playOrder = mPlaylist.playlistMode;
        	}
    		else if (mAudioService != null) {
        		playOrder = mAudioService.getPlaylistMode();
        	}
    		else {
  		   	    playOrder = PlaylistMode.SEQUENTIAL;
        	}
    	}
    	return playOrder;
	}

    /** Called when the user exits the activity */
    @Override
    protected void onStop() {
		super.onStop();
		
		if (mPlaylistExpandable && !Radio28413_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

        if (mCacheSyncTask != null) {
        	mCacheSyncTask.cancel(true);
        	mCacheSyncTask = null;
        }

   		if (mServiceBound) {
   			unbindService(mPlaybackConnection);
   			mServiceBound = false;
   			mServiceStarting = false;
   		}

		if (mCacheBound) {
			unbindService(mCacheConnection);
			mCacheBound = false;
		}
   	    
		if (mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}

	    if (mSetRingtoneReceiver != null) {
	    	unregisterReceiver(mSetRingtoneReceiver);
	    	mSetRingtoneReceiver = null;
	    }

	    if (mPlaylistManagerReceiver != null) {
	    	unregisterReceiver(mPlaylistManagerReceiver);
	    	mPlaylistManagerReceiver = null;
	    }

        mTrackTitleView = null;
        mSeekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeTextColor) {
		if (swatch != -1) {
			mSwatch = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(mSwatch);
			}
		}
		applyToolbarColors(themeTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	private TextView mTrackTitleView;
    private SeekBar mSeekBar;
    private TextView mTimeCurrentView;
	
    /** Updates the buttons after state changes */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean uiOnCurrentTrackAndPlaying = isPlaying && isPlayingCurrentPlaylist();
    	if (mPlaybackControlPlay == null) {
    		mPlaybackControlPlay = (ImageButton) findViewById(R.id.play);
    	}
        if (mPlaybackControlPlay != null) {
        	if (uiOnCurrentTrackAndPlaying) {
        		mPlaybackControlPlay.setVisibility(View.GONE);
	    	}
	    	else {
        		mPlaybackControlPlay.setVisibility(View.VISIBLE);
	    	}
        }
    	if (mPlaybackControlPause == null) {
    		mPlaybackControlPause = (ImageButton) findViewById(R.id.pause);
    	}
        if (mPlaybackControlPause != null) {
        	if (uiOnCurrentTrackAndPlaying) {
        		mPlaybackControlPause.setVisibility(View.VISIBLE);
	    	}
	    	else {
        		mPlaybackControlPause.setVisibility(View.GONE);
	    	}
        }
	}

    /**
     * Looks up the time label on first use and does nothing if the layout has none.
     */
    private void setTimeText(String timeText) {
    	if (mTimeCurrentView == null) {
			mTimeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (mTimeCurrentView != null) {
    		mTimeCurrentView.setText(timeText);
    	}
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams cannot become a sound, and a
	 * ringtone cannot be set on a device without a phone; anything else is handed to
	 * SetRingtoneService with the item, the list folder and the type, and its result is broadcast
	 * to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type) {
     	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
     		if (mPlaylist != null) {
     			AudioItem selectedItem = null;
				if (mPlaylist.isValidIndex(index)) {
					selectedItem = mPlaylist.getItem(index);
				}
     			if (selectedItem != null) {
	    			if (selectedItem.type.isLive()) {
	    	    		Toast.makeText(this,
	    	    			getString(R.string.unable_to_set_live_stream,
	    	    					getRingtoneTypeName(type)),
	    	    			Toast.LENGTH_LONG).show();
	    			}
		    		else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
	    	    		Toast.makeText(this,
	    	    			R.string.unable_to_set_ringtone_on_wifi,
	    	    			Toast.LENGTH_LONG).show();
		    		}
	    			else {
		    			Intent intent = new Intent(
		    					this,
		    					SetRingtoneService.class);
		    			intent.putExtra(
		    					"com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM",
		    					selectedItem);
		    			intent.putExtra(
		    					"com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER",
		    					mPlaylist.folder);
		    			intent.putExtra(
		    					"com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE",
		    					type);
		    			startService(intent);
	    			}
	    		}
     			else {
     	    		Toast.makeText(this,
     	    			R.string.error_could_not_get_selected_item,
     	    			Toast.LENGTH_LONG).show();
     			}
     		}
     		else {
	    		Toast.makeText(this,
		    			R.string.error_no_playlist,
		    			Toast.LENGTH_LONG).show();
     		}
     	}
     	else {
    		Toast.makeText(this,
	    			getString(R.string.unable_to_set_no_external_storage,
	    					getRingtoneTypeName(type)),
	    			Toast.LENGTH_LONG).show();
     	}
    }
    
	/**
	 * Only the three RingtoneManager types used here are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
					
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return name;
	}

    /** Displays a message in a reused toast */
    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass a null message to stay silent.
        if ((message != null) && (message.length() > 0)) {
        	if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (toast != null) {
        		toast.setText(message);
        		toast.show();
        	}
    	} 
   	}
    
	/**
	 * Moves the list cursor first, then looks the track up through the adapter. With a track and a
	 * bound service the list is handed over and the play intent started with the index; the cached
	 * title view is dropped so the next UI update sets the title again. Without a binding the same
	 * intent is used to bind, and updateNowPlayingUi waits for the connection.
	 */
	private void playTrack(int index) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if ((track != null) && (mAudioService != null)) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = 3;
			mAudioService.setAutoStart(false);
				
			// Launch the player service with the track index
		    Intent intent = new Intent(
		    		mAudioService.getPlayAction(),
		    		null,
		    		this,
		    		mAudioService.getClass());
		    intent.putExtra(
		    		"com.mivorio.dev137436.app221868.extra.TRACK_INDEX",
		    		index);
			startService(intent);
			mTrackTitleView = null;
			if (!mServiceBound) {
				mServiceStarting = true;
				bindService(
						intent,
						mPlaybackConnection,
						Context.BIND_AUTO_CREATE);
			}
			else {
    			updateNowPlayingUi();
			}
    	}
	}

	/**
	 * Save the playlist
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app221868.Radio28413.PlaylistManager.action.SAVE",
				null,
				this,
				Radio28413_PlaylistManager.class);
	   	intent.putExtra(
	   			"com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME",
	   			"Radio28413_playlist.json");
   		Radio28413_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	/**
	 * Show the refresh icon, or remember to show it once the menu exists
	 */
	private void showRefreshIcon() {
        if (mRefreshMenuItem != null) {
 		    MenuItemCompat.expandActionView(mRefreshMenuItem);
		    mStartProgressPending = false;
		}
		else {
			mStartProgressPending = true;
		}
    }

	/** Hide the refresh icon (or stop refreshing) */
	private void hideRefreshIcon() {
	    if (mRefreshMenuItem != null) {
		    MenuItemCompat.collapseActionView(mRefreshMenuItem);
	    }
	    // The pending flag is cleared even when there is no menu item, so a deferred animation
	    // does not start after the work has ended.
	    mStartProgressPending = false;
	}

	/**
	 * Receiver for playback service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingCurrentPlaylist()) {

			    // Is this the state change message?
				if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
			        // Yes - get the new state
					String stateName = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
        			 
	        		// The state arrives as an enum name; PlaybackState.valueOf throws for a null
	        		// or unknown name.
	        		switch (PlaybackState.valueOf(stateName)) {
	        			// Preparing shows the new title, the pause button and a zeroed progress,
	        			// and stops any blinking left from a pause.
	        			case Preparing:
	        				if (mAudioService != null) {
	        					setTrackTitle(mAudioService.getNowPlayingText());
	        				}
	        				updatePlayPauseButtons(true);
	        				stopBlinking();
	        				if (mSeekBar != null) {
	        					mSeekBar.setProgress(0);
	        				}
	        				setTimeText("0:00");
	        				break;
        	    	    // Stopping clears the title unless it already shows the no_track text, so
        	    	    // that message stays visible.
        	    	    case Stopped:
        	    	    	resetProgress();
	        	    		updatePlayPauseButtons(false);
	        	    		stopBlinking();
			              	if (mStatusText != null && !mStatusText.equals(
			  						getString(R.string.no_track))) {
			              		setTrackTitle("");
			              	}
			    			break;
	        			case Playing:
	        				updateNowPlayingUi();
	        				updatePlayPauseButtons(true);
	        				stopBlinking();
	        				break;
	        			// Paused shows the play button and makes the time label blink until
	        			// playback resumes or stops.
	        			case Paused:
	        				updatePlayPauseButtons(false);
	        				startBlinking();
	        				break;
	        			default:
	        				break;
	        		}
					
                    // Rows are redrawn after any state change so the playing row's indicator
                    // follows the player.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
				else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
                	if (mSeekBar != null) {
		    	    	int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
  			    		mSeekBar.setProgress(seekPosition);
		    	    	setTimeText(TimeFormatter.format(seekPosition));
               	    }
               	    else {
		    	    	int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
		    	    	setTimeText(TimeFormatter.format(seekPosition));
               	    }
			    }
				else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or absent text shows the no_track string. A non-empty text while
					// the player is stopped blanks the title unless it currently shows no_track,
					// so no stale track name is shown after a stop.
					String message = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
					
					if ((message != null) && (message.length() != 0)) {
			        	if (mAudioService != null
			        	  && mAudioService.getState() == PlaybackState.Stopped
			        	  && (mStatusText != null && !mStatusText.equals(
				  				getString(R.string.no_track)))) {
			        		message = "";
			        	}
			        }
					else {
						message = getString(R.string.no_track);
					}
	  	    		setTrackTitle(message);
			    }
			    else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {
			    	// Nothing to do when the track changes
			    }
				else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
		        	// Error text replaces the title; a broadcast without a message leaves the
		        	// title unchanged.
		        	String message = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
		        	if (message != null) {
		        		setTrackTitle(message);
	  				}
		        }
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's items in line with the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio28413 activity;
		Playlist mPlaylist;
		AudioCacheService mAudioCache;
		AudioService mAudioService;

		/**
		 * Runs on the UI thread, so the list and service references are read before the background
		 * walk starts.
		 */
		@Override
		protected final void onPreExecute() {
			// The walk works on the list and services as they are when it starts.
			mPlaylist = activity.mPlaylist;
			mAudioCache = activity.mAudioCache;
			mAudioService = activity.mAudioService;
		}

		/**
		 * For each track, with the delete-on-low-space setting on, a completed entry whose file no
		 * longer exists loses its completed mark; queued entries are downloaded when downloads are
		 * allowed; PLAYING or STREAMING marks on any item that is not the player's current one
		 * become STOPPED; the current item gets STREAMING, PLAYING or PAUSED from the player.
		 * Without a playback service only the completed check runs, and a cancel ends the loop
		 * early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (mPlaylist != null && mAudioCache != null) {
				boolean deleteOnLowSpace = CacheSettings.isDeleteOnLowSpace();
				boolean downloadAllowed = CacheSettings.isDownloadEnabled();
				if (mAudioService != null) {
					boolean playingThisList = mPlaylist.isSameAs(mAudioService.getPlaylist());
					// For a list the service is not playing, an empty item is compared against, so
					// every track counts as not current and its playing marks are reset.
					AudioItem currentItem = playingThisList ? mAudioService.getCurrentItem() : AudioItem.empty();
					int count = mPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = mPlaylist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (mAudioCache.hasItem(url)) {
								CacheItem cacheItem = mAudioCache.getItem(url);
								// With the setting on, a downloaded entry loses that mark when its
								// file is gone; with it off, it is kept as it is.
								if (cacheItem.completed && deleteOnLowSpace && !activity.hasCachedFile(url)) {
									mAudioCache.setCompleted(url, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLive()) {
										mAudioCache.download(track.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									mAudioCache.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisList && isCurrent) {
								if (mAudioService.isPlaying()) {
									if (mAudioService.isStreaming()) {
										mAudioCache.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										mAudioCache.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (mAudioService.isPaused()) {
									mAudioCache.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = mPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = mPlaylist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (mAudioCache.hasItem(url) && mAudioCache.getItem(url).completed
									&& deleteOnLowSpace && !activity.hasCachedFile(url)) {
								mAudioCache.setCompleted(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			// The result is boxed because this raw AsyncTask passes Object values between its
			// steps.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.mRecyclerView != null) {
				RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
