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

import java.io.File;
import java.io.IOException;

/**
 * Activity in an Mivorio app that uses AudioService.
 */
public class Radio28402 extends MivorioActivity implements View.OnClickListener,
											PlaylistAdapter.ItemClickListener,
											PlaylistAdapter.ContextMenuListener {

	// Dialog ids
	private static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Managed dialog ids: showing the metadata dialog makes onPrepareDialog start the fetch, and
	 * showTrackInfo later swaps it for the info dialog.
	 */
	private static final int DIALOG_GETTING_METADATA_ID = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the ringtone action stored in permissionRequestCode and permissionTrackIndex.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * Context menu group ids: onContextItemSelected picks its branch from the group id, while the
	 * item id of every entry carries the list position of the track.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_GROUP_PLAY_TRACK_STANDALONE = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_REMOVE_CACHED = 18;
	private static final int CONTEXT_GROUP_DELETE_FILE = 19;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent named "material" can
	 * be reached for up navigation.
	 */
	private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();

	/**
	 * Swatch color from onToolbarSwatchReady; it is painted onto the playback control bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; it survives rotation through the instance state and is
	 * compared with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;

	// Media service and message handling
	private AudioService audioService;
	/**
	 * A non-null receiver means it is registered; onStart registers only when the field is null
	 * and onStop unregisters and nulls it, so each register is matched by one unregister.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cache service connection and onStop's unbind or a disconnect; onStart binds
	 * again only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one cache walk runs at a time, since startCacheStatusTask cancels the previous one
	 * before starting another; onStop cancels and drops it.
	 */
	private CacheStateUpdater cacheUpdateTask;

	// Track info
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog: read from its ScrollView in onSaveInstanceState, restored
	 * in onCreate and reapplied by a post in onPrepareDialog; showTrackInfo resets it to 0 for a
	 * new item.
	 */
	int trackInfoScrollY;
	/**
	 * Track info strings are filled by setTrackInfoFields and read by onPrepareDialog, where a
	 * null or empty value hides the whole row for that field.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value after a restore means a fetch was
	 * interrupted, which makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo once results arrive.
	 */
	Cancelable trackInfoTask;
	/**
	 * Url compared by isNewHtml: a live item whose url equals it skips the shoutcast fetch and
	 * shows empty shoutcast info; volatile because it is read and written across threads.
	 */
	volatile String lastBadHtml;

	// Expanding playlists
	private boolean playlistExpandable;

	// Playlist state
	private boolean startPlaybackPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	// Views and layout
	protected RecyclerView listView;
	/**
	 * Shared by setupList, which scrolls to the saved position, and savePreferences, which records
	 * the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action kept only when needRefresh held at menu creation; while null,
	 * showRefreshSpinner just records a request in progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu honours it
	 * once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set when the playlist is
	 * expandable and saved across rotation.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistCache playlistCache;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from ColorUtils, and it picks the label used in
	 * fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Pending ringtone action for the permission round trips: 1 ringtone, 2 notification, 3 alarm,
	 * with -1 meaning none; permissionTrackIndex holds the list position it applies to.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	// Player choice
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * One toast reused by showToast so repeated taps update the same toast.
	 */
	private Toast toast = null;
	/**
	 * Default text colors, replaced by applyToolbarColor when a theme or swatch color is found.
	 */
	private int textColor = -536870913;
	private int accentTextColor = -536870913;

	// State
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested, so a second onStart before the connection arrives does not
	 * bind again; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	// Context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * Each flag gates both the context menu entry in onContextMenuCreated and the matching action
	 * in onContextItemSelected.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;

	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, so the runnables posted to it run on the main
	 * thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Binding callbacks for AudioService; connecting reconciles this activity's playlist with the
	 * one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			//get service
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			// Controls are refreshed as soon as the service's state can be read.
			updatePlaybackUi();
			// A service paused on this same playlist resumes the blinking time display that marks
			// pause.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it; this activity switches to the
				// service's object only when isSameAs matches, so the list shows the service's
				// current track, and otherwise leaves both as they are.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Service has a matching playlist; use the service's playlist.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// The adapter is repointed so rows draw from the object the service will
						// update.
						PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service doesn't have a playlist
					audioService.setPlaylist(playlist);
					// An empty or missing service playlist is replaced by this one without
					// starting playback.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// A start requested before the service was known is carried out here from the
				// first track, then the request is cleared.
				if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for AudioCacheService; each connection points the service at this
	 * activity's cache file and starts a fresh cache walk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			//get service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// Cache entries for this screen live in their own file, selected before any walk
				// reads them.
				audioCacheService.selectFile("Radio28402_cache.dat");
			}
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the cache service also drops playlistCache.
			cacheServiceBound = false;
			playlistCache = null;
		}
	};

	// UI thread callbacks: blinks the current time while paused.
	private PeriodicTimer timeBlinker = new PeriodicTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view between visible and invisible while paused;
			// resetTimeBlink stops the timer and forces it visible again.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected boolean isParentReachable() {
		// Up navigation is allowed only when the parent checker can reach the "material" parent.
		return parentChecker.isReachable(this, "material");
	}

	// Get the parent classes for up navigation.
	@Override
	public String[] getParentClassNamesArray() {
		// Parent classes for up navigation come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch color: the control bar background is left alone, but text colors are
		// still applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColor(textColor);
	}
	
	/**
	 * A color of -1 resolves the text color from the toolbar theme; if that theme id resolves to 0
	 * the previous textColor stays. SRC_IN tints each icon with the text color while keeping its
	 * shape.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
			}
		} else {
			textColor = color;
		}
		// The accent color starts equal to the text color and is replaced by the theme's highlight
		// when the toolbar theme resolves.
		accentTextColor = textColor;
		int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentTextColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, toolbarTheme), textColor);
		}

		// Playback controls
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(textColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(textColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores state, builds or requests the playlist, wires the controls and sets the colors;
		// the list adapter is attached by setupList only once a playlist exists.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio28402_activity_title);

		// The music_controls stub is replaced by the radio_controls layout; if inflation yields
		// nothing the stub is hidden instead.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		//Init controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// A button missing from the inflated layout is simply left without a listener.
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}


		// The list must exist in audio_main; fixed size lets RecyclerView skip relayout when the
		// adapter contents change.
		listView = (RecyclerView) findViewById(R.id.recycler);
		listView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		// Resolved once; a value other than -1 is kept.
		if (themeColor == -1) {
			themeColor = ColorUtils.getColor(this);
		}
		//Restore state if any
		boolean gettingTrackInfo = false;
		// Keys read here must match the ones written in onSaveInstanceState, including the
		// "LastBad7Html" spelling.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a track info fetch was cut off by the restart.
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once rather than waiting for a service broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		startPlaybackPending = false;
		// When the playlist manager is idle the playlist is decided here; otherwise the result
		// will arrive later through PlaylistManagerReceiver.
		if (!Radio28402_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio28402_track_types, R.array.Radio28402_track_files);
			// Expandable playlists are loaded from the saved file with a one-day maximum age (24 ×
			// 60 × 60 × 1000 = 86,400,000 ms); showing or fetching track info passes 0 instead.
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}
				startPlaylistLoad(maxAge);
			} else {
				// Build the playlist from the resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same name is given to the template in startPlaylistExpand.
				builder.name = "Radio28402/radio_playlist_221868_137436_28402";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Radio28402_track_files, R.array.Radio28402_track_titles, R.array.Radio28402_track_descriptions, R.array.Radio28402_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// The mode comes from getPlaylistMode, which returns SEQUENTIAL here unless the
				// service already holds a mode, since playlist is still null.
				trackBuilder.playlistMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.owner = getClass().getName();
				playlist = trackBuilder.build();
				// Attaches the adapter, restores the scroll position and starts a cache walk.
				setupList();
			}
		} else {
			// The manager is busy: a fresh start computes the flags itself, while a restore keeps
			// the saved ones.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio28402_track_types, R.array.Radio28402_track_files);
			}
			// A running expansion shows the spinner, or remembers to once the menu exists.
			if (Radio28402_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}


		//Allow changing volume with buttons always
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//Add ads
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation of the default display at creation time.
			displayRotation = display.getRotation();
		}

		// Theme-derived colors are applied until a toolbar swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default play mode is reread on each start so preference changes take effect.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds once per start: bindRequested blocks a repeat while the first bind is pending, and
		// onStop resets both flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app221868.audio.action.START",
					null, this, AudioService.class);
			// PLAYER_TYPE 3 matches the playerType value this activity assigns to the service
			// everywhere.
			intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
			bindService(intent,
					audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered here and unregistered in onStop, so broadcasts reach this
		// screen only while it is started.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService may still hold the reference kept from before onStop, so the controls can
		// update before the new connection arrives.
		updatePlaybackUi();
	}

	// Unbind the services but do not cancel or stop the service.
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved when leaving unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio28402_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache walk is cancelled because its results would redraw a list that is no longer
		// visible.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// The services are unbound here, not stopped, so playback survives leaving the screen.
		if (serviceBound) {
			// bindRequested is cleared with serviceBound so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling trackTitleView makes the next updatePlaybackUi rewrite the now-playing text and
		// setTrackTitle look the view up again; progressBar is looked up again only by
		// resetProgress.
		trackTitleView = null;
		progressBar = null;
		hideRefreshSpinner();
	}

	// Nothing to do here.
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		// For expandable playlists the manager's stored status decides the action: EXPANDED
		// expands again, SAVED reloads with a one-day max age, and any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio28402_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playlist state are persisted on every pause.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The parcel is written only when non-null; a missing key reads back as null in onCreate.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is showing; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Stops the time blinker, cancels any metadata fetch and drops the service reference so no
		// late callback acts on this activity.
		super.onDestroy();
		if (timeBlinker != null) {
			timeBlinker.stop();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		//Remove share if disabled
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed, and a spinner requested earlier starts now;
		// otherwise refreshMenuItem is nulled so the spinner helpers only toggle the flag.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(inflater,
				menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave handled false also reach super.onOptionsItemSelected.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				handled = true;
				String labelText = "";
				// If something is playing, share what's playing.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						labelText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (labelText.length() > 0) {
							labelText += " ";
						}
						labelText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					labelText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// If there's no text to share, use a default message.
				String shareText = labelText.length() == 0
						? getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor))
						: labelText;
				// Empty text falls back to listening_to with the theme's label before the text is
				// sent as plain text.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;

			case R.id.stop:
				// Stop is sent as a service intent so AudioService handles it like any other
				// command.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Preferences are saved before the expansion replaces the list.
				savePreferences();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// Shuffle items change the mode silently (no toast) and leave handled false.
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one nothing changes and the item falls
				// through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// Only a toast is shown.
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds listening_to text for an item. Example: title "Morning Show", artist "Ann", no album,
	 * year "2001" gives "Morning Show (Ann, 2001)"; a url item then gets " " and its uri appended.
	 * A null item yields listening_to around "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.title;
			// With no title only the uri is used, and artist, album and year are ignored.
			if (nowPlaying == null || nowPlaying.length() <= 0) {
				nowPlaying = "";
				if (item.uri != null && item.uri.length() > 0) {
					nowPlaying += item.uri;
				}
			} else {
				String artist = item.artist, album = item.album, year = item.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				// Present parts are joined with ", " inside one pair of parentheses, in the order
				// artist, album, year.
				if (haveArtist || haveAlbum || haveYear) {
					nowPlaying += " (";
					if (haveArtist) {
						nowPlaying += artist;
						if (haveAlbum) {
							nowPlaying += ", " + album;
						}
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveAlbum) {
						nowPlaying += album;
						if (haveYear) {
							nowPlaying += ", " + year;
						}
					} else if (haveYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	// Set the current playlist mode and save it.
	private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
		// The mode is set on both the local playlist and the service's playlist, which may or may
		// not be the same object, then persisted as PLAYLIST_MODE.
		if (playlist != null) {
			playlist.playlistMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
		}
		// Stored in the shared AudioActivity preferences file; commit writes synchronously before
		// returning.
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Callers pass null for a silent change, as the menu items do, or a message, as the
		// shuffle indicator does.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Set the current repeat mode and save it.
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Sets the service through its setter, then the local playlist, then persists the mode as
		// REPEAT_MODE in the same preferences file.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Display a short message, reusing one toast.
	private void showToast(String text) {
		// Null or empty text shows nothing; otherwise the single toast's text is replaced and
		// shown again.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: each id is created once, onPrepareDialog runs on every show, and
		// removeDialog discards the instance so the next showDialog builds it again.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int which) {
								// Dismissing by button or cancel clears showingTrackInfo, so the
								// dialog stops being refilled and onCreate stops forcing a fresh
								// playlist load.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_METADATA_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate, since the fetch reports no progress.
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the dialog, so the next
						// request rebuilds it and starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_METADATA_ID);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The info dialog is filled only while showingTrackInfo is set, from the fields set by
		// setTrackInfoFields.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						// An empty or null title falls back to the track_has_no_title string.
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each optional field has a heading, a divider line and a text; all three are
				// shown for non-empty text and set GONE otherwise, and the same pattern repeats
				// for album, year, shoutcast and description.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}

				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						//Scroll to the saved position if any
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The saved offset is applied in a post, after the dialog has laid out its
						// content; before layout there is nothing to scroll.
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}

				}
			}
		} else if (id == DIALOG_GETTING_METADATA_ID) {
			// The metadata dialog starts the fetch matching the pending item's kind: shoutcast,
			// asset file or http stream.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live url equal to lastBadHtml skips the shoutcast request and shows the
					// item with empty shoutcast info at once.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataTask shoutcastTask = new MetadataTask(new Radio28402_TrackInfoResultListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// Non-live items get a listener bound to the item; the task chosen below
					// reports to it.
					TrackInfoListener listener = new Radio28402_TrackInfoLoadedListener(this, item);
					// Assets are opened by file descriptor, with the playlist folder prefixed when
					// it is non-empty: folder "radio" and uri "a.mp3" give "radio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String filePath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// The item's own info is shown through a post, so the dialog swap happens
							// after the current onPrepareDialog returns.
							if (handler != null) {
								handler.post(new Radio28402_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Other non-live items are read over http from their uri.
						HttpMetadataTask streamTask = new HttpMetadataTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item an error runnable is posted instead of a fetch.
				handler.post(new Radio28402_TrackInfoErrorRunnable(this));
			}
		}
	}

	// Set the fields used when showing track info.
	private void setTrackInfoFields(AudioItem item, ShoutcastInfo shoutcastInfo) {
		// Only a real shoutcast result adds status lines; it is compared by identity with the
		// empty singleton. A song title is appended after a blank line, giving "Station", empty
		// line, "Song".
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator =
					System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status reads as online; listeners, peak, maximum and bitrate follow on
			// separate lines.
			trackInfoShoutcast = (shoutcastInfo.status != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) +
					lineSeparator +
					getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
					lineSeparator +
					getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
					lineSeparator +
					getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
					lineSeparator +
					getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so their rows are hidden; the description
		// comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hand the playlist to the service and start playing the given track.
	private void playTrack(int index) {
		// The local current index is set first, even when the service is not available; playback
		// starts only if the adapter returns an item at that index and the service is known.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// The whole playlist goes to the service, and the index travels in the TRACK_INDEX
			// extra.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Forces updatePlaybackUi to rewrite the now-playing text.
			trackTitleView = null;

			// Connect to the started service.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent,
						audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// User clicked one of the playback controls.
	@Override
	public void onClick(View view) {
		// Play and the transport buttons act through service intents; prev and next move only the
		// local index when the service holds another playlist.
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent playIntent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						// The track sent is the playlist's current index, or 0 when there is no
						// playlist.
						int track = playlist != null ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
						startService(playIntent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// isPlaylistPlaying guarantees audioService is non-null here, so the service
					// moves its own position; otherwise the local index moves and the list is
					// redrawn.
					if (isPlaylistPlaying()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(prevIntent);
					} else if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaylistPlaying()) {
						Intent nextIntent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(nextIntent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
					// SEQUENTIAL, each with a toast.
					if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
					// playlist it starts from OFF, so the first tap saves ONE_TRACK.
					Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;

			}
		}
	}

	// User selected a track from the list; play it.
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as -1, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Show the progress indicator on the refresh action, or remember to once it exists.
	private void showRefreshSpinner() {
		// With the refresh item present its action view is expanded and any pending request is
		// cleared; otherwise the request is kept for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	// Stop the refresh progress indicator.
	private void hideRefreshSpinner() {
		// Clearing the flag also cancels a request still waiting for the menu.
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressWhenReady = false;
	}

	// True if the url is not the last one whose page could not be read.
	private boolean isNewHtml(String url) {
		// A null url counts as not new. Example: after a failed page, lastBadHtml holds that url,
		// so asking again for the same url returns false.
		return url != null && !url.equals(lastBadHtml);
	}

	// Replace the progress dialog with the track info dialog.
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Fetch state is cleared at once, while the dialog swap is posted to the main-thread
		// handler and runs after the caller returns.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_METADATA_ID);
					setTrackInfoFields(item, shoutcastInfo);
					// A new item always starts its description at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewHtml(item.uri);
				}
			});
		}
	}


	// Fill the context menu for a list entry.
	@Override
	public final void onContextMenuCreated(ContextMenu menu, int position) {
		// Entries are added only for a valid position; the track info entry needs an item, and the
		// ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item ID carries the item position.
		int trackIndex = item.getItemId();
		// Entries without a position (-1) go straight to super.
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Setting a sound first needs write-settings permission, then storage permission;
				// codes 1, 2 and 3 mark ringtone, notification and alarm through both steps.
				case CONTEXT_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case CONTEXT_GROUP_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case CONTEXT_GROUP_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				// The share text is built from the chosen row, with the same fallback text as the
				// share menu item.
				case CONTEXT_GROUP_SHARE:
					if (shareEnabled) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								String shareText = nowPlaying.length() == 0
										? getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor))
										: nowPlaying;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Showing the progress dialog makes onPrepareDialog start the fetch for the
				// pending item.
				case CONTEXT_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_METADATA_ID);
						}
					}
					break;

				// Only downloadable, non-live items are fetched: directly when the cache service
				// is bound, otherwise through a DOWNLOAD intent with AUTOPLAY true.
				case CONTEXT_GROUP_DOWNLOAD_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as download-and-play, with AUTOPLAY false.
				case CONTEXT_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; without it nothing is sent.
				case CONTEXT_GROUP_DOWNLOAD_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case CONTEXT_GROUP_PLAY_TRACK:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_GROUP_PLAY_TRACK_STANDALONE:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				case CONTEXT_GROUP_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case CONTEXT_GROUP_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// A playing track's player is released before its cache progress is reset to 0;
				// without a bound cache service a non-playing track is left unchanged and the list
				// is not redrawn.
				case CONTEXT_GROUP_REMOVE_CACHED:
					if (audioService != null && playlist != null) {
						boolean removedFromCache;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							// The selected track is playing; release the player first.
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.release();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							}
							removedFromCache = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							removedFromCache = true;
						} else {
							removedFromCache = false;
						}
						if (removedFromCache) {
							RecyclerView.Adapter adapter = listView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached file directly when bound, otherwise through a DELETE intent
				// to the cache service.
				case CONTEXT_GROUP_DELETE_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// Unknown groups return super's answer directly instead of reaching handled =
					// true.
					return super.onContextItemSelected(item);
			}
			// Every known group counts as handled, even when its conditions made it do nothing.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio28402_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Mode precedence: the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode modeToUse = null;
		if (modeToUse == null) {
			if (playlist != null) {
				modeToUse = playlist.playlistMode;
			} else if (audioService != null) {
				modeToUse = audioService.getPlaylistMode();
			} else {
				modeToUse = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return modeToUse;
	}

	// Save the list position and playlist state.
	private void savePreferences() {
		// Position -1 (no fully visible row, for example an empty list) is stored as 0; listIndex
		// is read back by setupList, and state and current track are saved only when a playlist
		// exists.
		if (layoutManager != null) {
			int index = 0;
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Set up or refresh the list adapter and restore the list position.
	private void setupList() {
		// The adapter is created once and later repointed at each new playlist, keeping the list's
		// view state.
		if (listView != null) {
			if (listView.getAdapter() == null) {
				listView.setAdapter(
						new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_radio28402));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					// Scrolls to the position savePreferences stored, defaulting to 0.
					layoutManager.scrollToPosition(index);
				}
			}
			// A new playlist means the cache states must be checked again.
			startCacheStatusTask();
			// A pending start plays the first track only when the service is stopped, or paused on
			// a different playlist; the request is cleared either way.
			if (startPlaybackPending && playlist != null && audioService != null) {
				boolean playlistMatchesService = playlist.isSameAs(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistMatchesService)) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	// Walks the list against the bound cache service, replacing a walk still running.
	private void startCacheStatusTask() {
		// Cancels any walk still running; radio must be set before execute, because onPreExecute
		// copies its fields from it.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
		}
		cacheUpdateTask = new CacheStateUpdater();
		cacheUpdateTask.radio = this;
		cacheUpdateTask.execute();
	}

	private boolean isPlaylistPlaying() {
		// True when the service holds the same playlist as this screen, whether or not it is
		// playing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Show either the play or the pause button.
	private void updatePlayPauseButtons(boolean isActive) {
		// The play button shows unless the service is active on this playlist, in which case pause
		// shows instead. Example: active on another playlist leaves play visible.
		boolean isPlaying = isActive && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Update the title, time and buttons from the service state.
	private void updatePlaybackUi() {
		// Acts only when the service holds this playlist; a position of -1 shows "0:00", and a
		// playing service restarts the one-second progress updater.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() &&
						currentTimeView != null) {
					//Restart the progress timer.
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Ask the playlist manager to save the playlist.
	private void savePlaylist() {
		// The playlist travels through the manager's static current-playlist slot, which is set
		// before the service is started.
		Intent savePlaylistIntent = new Intent(
				"com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.action.SAVE",
				null,
				this,
				Radio28402_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28402_playlist.json");
		Radio28402_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	// Start loading the saved playlist.
	private void startPlaylistLoad(long maxAgeMillis) {
		// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
		// receiver start an expansion.
		Intent loadPlaylistIntent = new Intent(
				"com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.action.LOAD",
				null,
				this,
				Radio28402_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME",
				"Radio28402_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	// Start expanding the playlist.
	private void startPlaylistExpand() {
		// An empty template with this screen's name, modes and owner is handed to the manager,
		// which fills it from the resource arrays and saves it; the spinner stays until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent expandPlaylistIntent = new Intent(
				"com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio28402_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio28402/radio_playlist_221868_137436_28402";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.owner = getClass().getName();
		Radio28402_PlaylistManager.setCurrentPlaylist(builder.build());


		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio28402_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio28402_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio28402_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio28402_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28402_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		showRefreshSpinner();
	}

	// Ask SetRingtoneService to set the track as a ringtone, notification or alarm sound.
	private void setAsRingtone(int trackIndex, int type) {
		// Checks run in order: external storage mounted, playlist present, item at a valid index,
		// item not live, then telephony for the ringtone type only; each failure shows its own
		// toast.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						// The item, folder and type go to SetRingtoneService, which does the work.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	// Periodically update the current track's playback time.
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every second while the service is playing, on the progress bar when
		// one is known, otherwise on the time view; it stops once the service is no longer
		// playing.
		@Override
		public void run() {
			if (audioService != null) {
				int currentPosition;
				if (progressBar != null) {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						progressBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(
								currentPosition));
					} else {
						progressBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(
								currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Starts the paused-state blink of the time view.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * The time view is looked up lazily; nothing is set if the layout lacks it.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// Get the user-facing label for a ringtone type.
	private String getTypeLabel(int type) {
		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException, and the callers pass only these three.
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	// Base of the analytics event name for the type of activity.
	private static String getAnalyticsEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install, so the check always passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's resultCode is not used; canWrite is checked again, and on success
		// the stored action continues to the storage permission step, otherwise it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 match the request codes from setRingtoneWithPermission; a grant runs
		// the stored track index as the matching sound type.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared after every result, granted or not.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	// Make sure we may write to external storage before setting the sound.
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// Stores the pending action first, since the rationale dialog and the permission callback
		// read it. A rationale is shown when the system asks for one; with permission already held
		// the sound is set at once and the state cleared.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission to save the file.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why we need to save a file.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio28402.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or any other button drops the pending action.
										permissionRequestCode =
												permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode =
										permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We already have permission. Proceed.
			switch (requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = permissionTrackIndex = -1;
		}
	}

	// Ask the user to allow this app to modify system settings, such as the ringtone.
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// OK opens the system write-settings screen for this package; its return is handled in
		// onActivityResult.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = permissionTrackIndex = -1;
					}
				}
		);
	}

	// Show a permission request dialog with the given message.
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// Check if the device has telephony hardware.
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service holds this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore messages from the service if it isn't playing our playlist.
			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant, as valueOf requires.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the new title and the pause button, stops the blink and
						// zeroes the time.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							resetTimeBlink();
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							// Stopped resets progress and blanks the title unless it already shows
							// the no_track text.
							resetProgress();
							updatePlayPauseButtons(false);
							resetTimeBlink();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							resetTimeBlink();
							break;
						case Paused:
							// Paused shows play and starts blinking the time.
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;
						default:
							break;
					}
					// Any state change redraws the list so row indicators follow the player.
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
					// A seek moves the progress bar, when known, and the time text to the reported
					// position.
					if (progressBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no_track string; a stopped service with a real title
					// showing blanks it instead.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
					// Only ERROR reaches this branch; TRACK_CHANGED matches no branch, and a null
					// message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results: loaded or expanded playlists replace the current one, a
	 * missing saved playlist triggers an expansion, and errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service has no playlist, or holds
				// the same one as before.
				boolean matchesService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				// Loaded playlists always start with repeat OFF and keep the current shuffle mode.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode mode = getPlaylistMode();
				Playlist loadedPlaylist = Radio28402_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistMode = mode;
					applyPlaylist(playlist);
					setupList();
					// The loaded playlist is saved again right after it is applied.
					savePlaylist();
					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A service paused on this playlist restarts the blink.
					if (audioService != null &&
							isPlaylistPlaying() &&
							audioService.getState() ==
									AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}

			} else if ("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if ("com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, without the extra save, since the expansion was asked
				// to save afterwards.
				boolean matchesService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode mode = getPlaylistMode();
				Playlist expandedPlaylist = Radio28402_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistMode = mode;
					applyPlaylist(playlist);
					setupList();
					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no expanded playlist was found.
				hideRefreshSpinner();
			} else if (!"com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app221868.Radio28402.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner; the status string must name a
				// PlaylistStatus constant.
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hand the given playlist to the service, keeping the service's current
	// track and state where the playlists match.
	private void applyPlaylist(Playlist pendingPlaylist) {
		// When the service's playlist does not match this one but isSameAs the new one, the
		// service's current track is found in the new list, by item and then by uri, and made
		// current; if it is not isSameAs the method returns without handing anything over.
		// Example: current item found at index 4 gives setCurrentIndex(4).
		if (audioService != null && pendingPlaylist != null) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.verify();
				if (!existingPlaylist.matches(playlist)) {
					if (!existingPlaylist.isSameAs(pendingPlaylist)) {
						return;
					}
					int trackIndex = existingPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Look up the service's current track in the new playlist.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = pendingPlaylist.indexOfItem(item);
							// A -1 from the item lookup falls back to matching by uri.
							if (trackIndex == -1) {
								trackIndex = pendingPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// A -1 or out-of-range index leaves the new playlist's index unchanged.
					if (pendingPlaylist.isValidIndex(trackIndex)) {
						pendingPlaylist.setCurrentIndex(trackIndex);
					}
				}
				//Copy the playlist state.
				pendingPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(pendingPlaylist);
			audioService.playerType = 3;
		}
	}

	// True if the cached file for the uri exists on disk.
	private boolean cachedFileExists(String uri) {
		// A null or empty uri, or an unbound cache service, counts as no file.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	private void resetProgress() {
		// The seek bar is looked up lazily; the time text is reset even without one.
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void resetTimeBlink() {
		// Needs a known time view; it is forced visible, since the blink may have stopped while it
		// was hidden.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Set the "now playing" text.
	private void setTrackTitle(String trackTitle) {
		// statusText is stored even when the view is missing, so the text survives rotation and is
		// shown later.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	// Brings the cache state of the playlist's tracks in line with the player.
	final class CacheStateUpdater extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Set by startCacheStatusTask before execute; the other fields are copied from it in
		 * onPreExecute.
		 */
		Radio28402 radio;
		Playlist playlist;
		AudioCacheService audioCacheService;
		AudioService audioService;

		/**
		 * Runs on the UI thread before the background work, so the walk uses the playlist and
		 * services as they are at its start.
		 */
		@Override
		protected final void onPreExecute() {
			// The walk works on the list and services as they are when it starts.
			playlist = radio.playlist;
			audioCacheService = radio.audioCacheService;
			audioService = radio.audioService;
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * Returns true when any cache entry changed, so onPostExecute redraws the list.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean dirty;
			if (playlist != null && audioCacheService != null) {
				// The file check runs only when deleting on low space is enabled; queued entries
				// are downloaded only when downloading is enabled.
				boolean verifyExists = CacheSettings.isDeleteOnLowSpace();
				boolean autoDownload = CacheSettings.isDownloadEnabled();
				if (audioService != null) {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					// The current item counts only while the service plays this playlist;
					// otherwise the empty item is used.
					AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					dirty = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A completed entry whose file check is enabled and fails is
								// marked incomplete. dirty then makes the list redraw.
								if (cacheItem.completed && verifyExists && !radio.cachedFileExists(uri)) {
									audioCacheService.setCompleted(uri, false);
									dirty = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued entry starts downloading when auto download is on and
								// the item is downloadable and not live.
								if (autoDownload &&
										state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										audioCacheService.download(item.uri,
												false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistPlaying || !isCurrentTrack)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// The current track's entry is set on every walk to STREAMING, PLAYING
							// or PAUSED from the service state, and each set marks the list dirty.
							if (isPlaylistPlaying && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a player only the completed-file check runs.
					int trackCount = playlist.size();
					dirty = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.hasItem(uri)
									&& audioCacheService.getItem(uri).completed
									&& verifyExists && !radio.cachedFileExists(uri)) {
								audioCacheService.setCompleted(uri, false);
								dirty = true;
							}
						}
					}
				}
			} else {
				dirty = false;
			}
			return new Boolean(dirty);
		}

		@Override
		protected void onPostExecute(final Boolean cacheIsDirty) {
			// A cancelled walk or a missing list causes no redraw.
			if (!isCancelled() && cacheIsDirty && radio.listView != null) {
				RecyclerView.Adapter adapter = radio.listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
