/*
 * Shows a radio track list in a RecyclerView and drives playback through a bound AudioService,
 * while an AudioCacheService tracks cached or downloaded copies of each item. The playlist is
 * built at once from resource arrays, or, when those arrays mark it expandable, requested from
 * Radio28409_PlaylistManager. That manager loads, expands and saves a JSON file and answers with
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist for the adapter and the
 * service. onStart binds both services and registers three receivers, and onStop unbinds and
 * unregisters them, so the service references are only usable between those calls. Row context
 * menus encode the action in the group id and the row in the item id. Track info goes through a
 * progress dialog whose preparation starts a metadata task, and that task later fills the fields
 * the info dialog displays.
 */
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
 * Acts as the click listener for its own control buttons and as the adapter's row listener, so row
 * taps reach onItemClick, context menus are filled by onContextMenuCreated and the chosen entry is
 * dispatched by onContextItemSelected.
 */
public class Radio28409 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the managed showDialog and removeDialog calls; the progress dialog is shown first
	 * and is replaced by the info dialog once a lookup finishes.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Request codes passed to requestPermissions and kept in pendingRequestCode;
	 * onRequestPermissionsResult maps each back to a RingtoneManager type. They share values with
	 * the dialog ids above but live in a separate number space, so the overlap has no effect.
	 */
	private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids. onContextMenuCreated adds entries under groups 6, 1, 2, 3 and 4, and
	 * onContextItemSelected switches on the group id of the chosen entry, so each value must stay
	 * unique among these constants.
	 */
	private static final int RINGTONE_CONTEXT_MENU_ITEM_INDEX = 1;
	private static final int NOTIFICATION_CONTEXT_MENU_ITEM_INDEX = 2;
	private static final int ALARM_CONTEXT_MENU_ITEM_INDEX = 3;
	private static final int SHARE_CONTEXT_MENU_ITEM_INDEX = 4;
	private static final int TRACK_INFO_CONTEXT_MENU_ITEM_INDEX = 6;
	private static final int DOWNLOAD_CONTEXT_MENU_ITEM_INDEX = 11;
	private static final int DOWNLOAD_OFFLINE_CONTEXT_MENU_ITEM_INDEX = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_ITEM_INDEX = 13;
	private static final int PLAY_CONTEXT_MENU_ITEM_INDEX = 14;
	private static final int PLAY_FULL_CACHE_CONTEXT_MENU_ITEM_INDEX = 15;
	private static final int PAUSE_CONTEXT_MENU_ITEM_INDEX = 16;
	private static final int STOP_CONTEXT_MENU_ITEM_INDEX = 17;
	private static final int RESET_CONTEXT_MENU_ITEM_INDEX = 18;
	private static final int DELETE_CONTEXT_MENU_ITEM_INDEX = 19;
	/**
	 * File name handed to the playlist manager for load, expand and save requests.
	 */
	private static final String PLAYLIST_FILENAME = "Radio28409_playlist.json";
	/**
	 * Selected on the cache service each time it connects, before the cache refresh walk starts.
	 */
	private static final String CACHE_FILENAME = "Radio28409_cache.dat";
	/**
	 * Id set on each playlist built here, both the fixed list in onCreate and the empty playlist
	 * handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Radio28409/radio_playlist_221868_137436_28409";
	/**
	 * Shared preferences file that receives the shuffle and repeat choices, separate from the
	 * activity-private preferences that hold the scroll position.
	 */
	private static final String PLAYER_PREFS_FILE = "com.mivorio.dev137436.app221868.AudioActivity";
	/**
	 * Evaluated in int arithmetic as 1000 * 60 * 60 * 24 = 86,400,000, far below
	 * Integer.MAX_VALUE, then widened to long. onCreate passes 0 instead when track info is on
	 * screen or still pending after recreation.
	 */
	private static final long PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24; // Refresh playlists after one day by default.
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; each key is
	 * written and read back with the same type.
	 */
	private static final String STATUS_KEY = "StatusText";
	private static final String SHOUTCAST_INFO_KEY = "TrackInfoShoutcast";
	private static final String ALBUM_INFO_KEY = "TrackInfoAlbum";
	private static final String ARTIST_INFO_KEY = "TrackInfoArtist";
	private static final String YEAR_INFO_KEY = "TrackInfoYear";
	private static final String TITLE_INFO_KEY = "TrackInfoTitle";
	private static final String DESCRIPTION_INFO_KEY = "TrackInfoDescription";
	private static final String SCROLL_POSITION_KEY = "TrackInfoScrollY";
	private static final String BAD7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PROGRESS_ACTION_KEY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	// Keys for intents and saved settings.
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app221868.extra.TRACK_INDEX";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Sent with the same value this class stores in audioService.playerType, both in the bind
	 * intent of onStart and in the play button intent.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app221868.extra.PLAYER_TYPE";
	// Activity lifecycle variables
	private static ActivityParentChecker parentChecker = new ActivityParentChecker();
	/**
	 * -1 marks the colour as not yet resolved. onCreate fills it from ColorUtils, and the share
	 * paths use it to pick a fallback label when no track text exists.
	 */
	int accentColor = -1;
	// Variables handling track info display
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState, restored
	 * in onCreate, reset to 0 by showTrackInfo and applied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of the info dialog. showTrackInfo writes them, onPrepareDialog hides the
	 * heading, line and text of any that are null or empty, and the saved instance state carries
	 * them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup is wanted or running. It is parcelled into the saved
	 * state so that a recreated activity resumes the lookup when the progress dialog is prepared
	 * again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup, one of MetadataTask, AssetInfoTask or HttpMetadataTask. It is cancelled
	 * when the progress dialog is cancelled and in onDestroy, and cleared by showTrackInfo.
	 */
	Cancelable trackInfoTask;
	/**
	 * isNewHtml treats a URL equal to this value as already failed, so a live item with that URL
	 * skips the metadata fetch and opens the info dialog with no Shoutcast section. Volatile makes
	 * a write from any thread visible to the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that has to go through the playlist
	 * manager; in that case onStop saves the list and onRestart reloads or expands it again.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a retained instance during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the refresh item only while the current options menu contains it; null means a
	 * progress request has to be deferred through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that arrived before the menu existed.
	 * onCreateOptionsMenu replays it, and the saved state carries it across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo opens the info dialog until the user closes it.
	 * onPrepareDialog fills the dialog only while it is set, and a restored true value makes
	 * onCreate load the playlist with age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown by the adapter. When the service already holds an equal playlist, this field
	 * takes the service's instance so both sides read and write one object.
	 */
	private Playlist playlist;
	private PlaylistCache loader;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The current cache walk; startCacheRefreshTask replaces it and onStop cancels it.
	 */
	private CacheRefreshTask cacheTask;
	// Variables handling playback
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private Toast toast = null;
	// Colors and UI displays
	private int textColor = -536870913;
	private int accentTextColor = -536870913;
	/**
	 * serviceBound turns true when the connection arrives, and serviceBinding turns true as soon
	 * as bindService is called. This stops onStart from binding a second time while a connection
	 * is still on its way. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * These four flags gate both the adding of the ringtone, notification, alarm and share entries
	 * in onContextMenuCreated and their handling in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Chooses between showing share as an always-visible icon and removing it from the menu in
	 * onCreateOptionsMenu.
	 */
	private boolean shareIconVisible = false;
	/**
	 * Visibility phase of the current-time text, flipped on every blinkTimer tick while playback
	 * is paused.
	 */
	private boolean blinkOn = false;
	private int toolbarColor;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so runnables
	 * posted from task callbacks run where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured at creation; it stays -1 when no display is available.
	 */
	private int displayRotation = -1;
	// Variables for the audio controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Binding callback for AudioService. On connect it syncs the controls, restarts the pause
	 * blink and reconciles the activity's playlist with the one the service holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service comes through the binder's reference, and audioService is checked for
			// null below before any use.
			audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();

			serviceBound = true;
			// Refreshes title, time and buttons as soon as the service is reachable, before the
			// playlist reconciliation that follows.
			updatePlayerUi();
			if (audioService != null) {
				// Reconnecting to a service that is paused on this playlist resumes the blinking
				// time text that signals the pause.
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service without a playlist is handed this one. A service holding an equal
				// playlist keeps it, and the activity adopts the service's object. A service
				// holding some other playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					// The adapter is pointed at the service's object, so the row states it draws
					// follow the service.
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayPending is reset in onCreate and never set to true by the code shown, so
				// this auto-start branch only runs if some other path sets the flag.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared here; audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Binding callback for the cache service. While it is bound, context menu downloads and
	 * deletes call it directly instead of sending intents.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
			cacheBound = true;

			// Select the cache file for this list.
			if (audioCacheService != null) {
				// Selecting the file first means the refresh walk started next reads this
				// playlist's cache entries through the service.
				audioCacheService.selectFile(CACHE_FILENAME);
				startCacheRefreshTask();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loader = null;
		}
	};
	/**
	 * Toggles the time text between visible and invisible on every tick. The Stopped, Preparing
	 * and Playing broadcasts stop the timer and force the text visible again.
	 */
	private PeriodicTimer blinkTimer =
		new PeriodicTimer(new Runnable() {
			public void run() {
				if (timeCurrentView != null) {

					if (blinkOn) {
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
	private String statusText;


	/**
	 * Updates the seek bar and time text from the service position, then posts itself again after
	 * 1000 ms while the service reports playing, so the loop ends on its own once playback stops.
	 */
	private Runnable progressRunnable =
		new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {

					if (seekBar != null) {

						// getPosition returns -1 when no position is known. That value is
						// shown as "0:00".
						int position = audioService.getPosition();

						if (position != -1) {
							seekBar.setProgress(position);
							setTimeText(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(position);
							setTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							// The next tick goes to the seek bar when it exists and to the time
							// text otherwise; either view runs it on the main thread.
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
					else {
						int position = audioService.getPosition();

						if (position != -1) {
							setTimeText(TimeFormatter.format(position));
						}
						else {
							setTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};

	/**
	 * Lower-cases the literal, so it returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio28409_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker, passing this activity and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio28409_activity_title);

		// Swaps the controls placeholder for the radio controls layout. With View.NO_ID as the
		// inflated id, the inflated root keeps the id from its own layout; if inflation yields
		// nothing, the stub is hidden.
		ViewStub ctrlStub = (ViewStub) findViewById(R.id.music_controls);

		if (ctrlStub != null) {
			ctrlStub.setLayoutResource(R.layout.radio_controls);
			ctrlStub.setInflatedId(View.NO_ID);
			View stubView = ctrlStub.inflate();

			if (stubView == null) {
				ctrlStub.setVisibility(View.GONE);
			}
		}

		// Each control button is looked up once and wired to this activity's onClick. A button
		// absent from the layout is skipped, and updatePlayPauseButtons repeats the lookup later.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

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

		// The vertical layout manager is kept in a field so that refreshList can restore the first
		// visible row and savePlaybackState can read it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved while the field still holds its -1 marker.
		if (accentColor == -1) {
			accentColor = ColorUtils.getColor(this);
		}

		// Handle change of orientation (or other activity destruction)
		boolean hasPendingTrackInfoWork = false;

		// Restores the info dialog state, the pending lookup item and the menu progress flags
		// written by onSaveInstanceState. A non-null pending item counts as outstanding track info
		// work for the playlist age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(BAD7_HTML_KEY);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

			if (pendingTrackInfoItem != null) {
				hasPendingTrackInfoWork = true;
			}

			trackInfoTitle = savedInstanceState.getString(TITLE_INFO_KEY);
			trackInfoAlbum = savedInstanceState.getString(ALBUM_INFO_KEY);
			trackInfoArtist = savedInstanceState.getString(ARTIST_INFO_KEY);
			trackInfoYear = savedInstanceState.getString(YEAR_INFO_KEY);
			trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_INFO_KEY);
			trackInfoDescription = savedInstanceState.getString(DESCRIPTION_INFO_KEY);
			trackInfoScrollY = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);

			// A saved status line is shown right away, before the service connects and supplies
			// its own now-playing text.
			if ((statusText = savedInstanceState.getString(STATUS_KEY)) != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_ACTION_KEY);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is requested from it, and a fixed list is
		// built here from four parallel resource arrays. When the manager is already loading or
		// expanding, no new request is sent, because its broadcast will deliver the playlist.
		if (!Radio28409_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28409_track_types,
				R.array.Radio28409_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: after a rotation with the info dialog open, showingTrackInfo is true,
				// so the manager receives 0 instead of 86,400,000 ms.
				long maxAge = showingTrackInfo || hasPendingTrackInfoWork ? 0 : PLAYLIST_MAX_AGE;
				loadPlaylist(maxAge);
			}
			else {
				// The fixed list starts with repeat off and the mode from getPlaylistMode, which
				// falls back to SEQUENTIAL while neither this activity nor the service has a
				// playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				builder = builder.addTracks(this, R.array.Radio28409_track_files,
					R.array.Radio28409_track_titles,
					R.array.Radio28409_track_descriptions,
					R.array.Radio28409_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playlistMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.owner = getClass().getName();
				playlist = builder.build();

				// Installs or updates the adapter, restores the scroll position and starts the
				// cache walk for the new list.
				refreshList();
			}
		}
		else {
			// On a fresh start the refresh flag is derived from the arrays; on recreation the
			// restored bundle values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28409_track_types,
					R.array.Radio28409_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows refresh progress while an expansion runs. If the menu does not exist yet,
			// showRefreshAction defers the request.
			if (Radio28409_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad1 = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadContentAd(this, ad1);

		// Cache the current rotation.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the text colour from the toolbar theme instead of a
		// swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Takes the text colour from the toolbar theme when given -1, or from the argument otherwise,
	 * and derives the accent colour from the theme's highlight. It then tints the play, pause and
	 * stop icons and the title and time texts. If the theme attribute does not resolve, textColor
	 * keeps its previous value and the accent colour equals it.
	 */
	private void applyToolbarColors(int newTextColor) {

		if (newTextColor == -1) {
			int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

			if (resId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, resId));
			}
		}
		else {
			textColor = newTextColor;
		}

		accentTextColor = textColor;
		int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

		if (resId != 0) {
			accentTextColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, resId), textColor);
		}

		ImageView imgView = (ImageView) findViewById(R.id.play);

		if (imgView != null) {
			imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.pause);

		if (imgView != null) {
			imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txtView = (TextView) findViewById(R.id.track_title);

		if (txtView != null) {
			txtView.setTextColor(textColor);
		}

		txtView = (TextView) findViewById(R.id.time_current);

		if (txtView != null) {
			txtView.setTextColor(textColor);
		}

		imgView = (ImageView) findViewById(R.id.stop);

		if (imgView != null) {
			imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called with the toolbar swatch. A background of -1 means no colour was found, so only the
	 * text colours are reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Keeps the share item only when shareIconVisible is set, and the refresh item only when
	 * needRefreshAction is set. A refresh progress request deferred earlier is replayed once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareIconVisible) {
			final MenuItem menuItem = menu.findItem(R.id.share);

			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.share: {
				String shareText = "";

				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();

					// The no_track placeholder is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isUrl()) {

						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				}
				else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();

					if (currentIndex != -1) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// Fallback when neither source produced text, so the intent never carries an empty
				// message.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
				}

				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				result = true;
				break;
			}

			case R.id.stop: {

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}

				result = true;
				break;
			}

			// Saves the scroll position and current track before a fresh expansion rebuilds the
			// list.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				result = true;
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// The menu entries change the mode without a toast, because they pass a null message.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			default: {
				break;
			}
		}

		// The base class is consulted only for items not handled here.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returning from the background re-reads the manager's stored status. An expanded list is
	 * expanded again, a saved one is loaded with the one-day age limit, and any other status
	 * leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio28409_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
	}

	/**
	 * The scroll position is stored on every pause, so refreshList can scroll back after
	 * recreation.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Binds both services and registers the three receivers. Each receiver is created only when
	 * its field is null, and onStop nulls it after unregistering, so each start registers it once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null,
				this, AudioService.class);
			// The bind intent carries the same player type value this class writes into
			// audioService.playerType.
			audioIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receives state, now-playing text, position, track and error broadcasts from the audio
		// service; AudioServiceReceiver ignores them all unless the service holds this playlist.
		if (audioReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio28409.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Load, expansion, save and error results from the playlist manager arrive through this
		// filter.
		if (playlistReceiver == null) {
			IntentFilter intentFilter =
				new IntentFilter("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Reflects a service that was already connected before this start.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache walk, unbinds both services and unregisters the receivers. The title view and seek
	 * bar references are dropped so the next start looks them up again, and refresh progress is
	 * collapsed.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio28409_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With the reference cleared, the next updatePlayerUi also refills the title from the
		// service.
		resetTrackTitleView();
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stops any running lookup and the blink timer, and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		audioService = null;
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise no offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}

		outState.putString(BAD7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SCROLL_POSITION_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TITLE_INFO_KEY, trackInfoTitle);
		outState.putString(ALBUM_INFO_KEY, trackInfoAlbum);
		outState.putString(ARTIST_INFO_KEY, trackInfoArtist);
		outState.putString(YEAR_INFO_KEY, trackInfoYear);
		outState.putString(SHOUTCAST_INFO_KEY, trackInfoShoutcast);
		outState.putString(DESCRIPTION_INFO_KEY, trackInfoDescription);

		outState.putBoolean(PROGRESS_ACTION_KEY, startProgressWhenReady);
		outState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The item id carries the row and the group id carries the action, so an item id of -1 leaves
	 * the choice to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// In this context menu, the item id holds the row position and the group id holds the
		// action, as added in onContextMenuCreated.
		int position = item.getItemId();

		if (position != -1) {
			int groupId = item.getGroupId();
			handled = true;

			switch (groupId) {
				case RINGTONE_CONTEXT_MENU_ITEM_INDEX: {

					if (ringtoneAllowed) {
						// On API 23 and later the write-settings grant comes first. With it, the
						// flow goes straight to the storage permission; without it, the user is
						// sent to the system settings screen, whose result resumes the same
						// request.
						if (canWriteSettings()) {
							requestWritePermission(REQUEST_CODE_PERMISSION_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE,
								position);
						}
					}

					break;
				}

				case NOTIFICATION_CONTEXT_MENU_ITEM_INDEX: {

					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestWritePermission(REQUEST_CODE_PERMISSION_NOTIFICATION, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION,
								position);
						}
					}

					break;
				}

				case ALARM_CONTEXT_MENU_ITEM_INDEX: {

					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestWritePermission(REQUEST_CODE_PERMISSION_ALARM, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM, position);
						}
					}

					break;
				}

				case SHARE_CONTEXT_MENU_ITEM_INDEX: {

					// Shares one row's text, built like the now-playing line, with the generic
					// label as fallback. A missing row or playlist is reported by toast.
					if (shareAllowed) {
						String shareText = "";
						AudioItem audioItem = null;

						if (playlist != null) {

							audioItem = playlist.getItem(position);

							if (audioItem != null) {
								shareText = buildNowPlayingText(audioItem);

								if (shareText.length() == 0) {
									shareText =
										getString(R.string.listening_to, ColorUtils.getLabel(this,
											accentColor));
								}

								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								startActivity(sendIntent);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
						}
					}
					break;
				}

				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// actual lookup. Example: choosing track info on row 2 stores item 2, and the
				// lookup begins when the dialog is prepared.
				case TRACK_INFO_CONTEXT_MENU_ITEM_INDEX: {

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}

					break;
				}

				// Live items and items that are not downloadable are ignored. With the cache
				// service bound, the download is requested directly with true as the third
				// argument; otherwise an intent with AUTOPLAY set to true starts the service.
				case DOWNLOAD_CONTEXT_MENU_ITEM_INDEX: {

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent serviceIntent =
									new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								serviceIntent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI",
									audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				}

				// Same as the download above, but with false in the same places, matching AUTOPLAY
				// false.
				case DOWNLOAD_OFFLINE_CONTEXT_MENU_ITEM_INDEX: {

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent serviceIntent =
									new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI",
									audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}

					break;
				}

				// Needs a bound cache service; there is no intent fallback for cancelling.
				case CANCEL_DOWNLOAD_CONTEXT_MENU_ITEM_INDEX: {

					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				// Both play entries start the row through playTrack.
				case PLAY_FULL_CACHE_CONTEXT_MENU_ITEM_INDEX: {
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case PLAY_CONTEXT_MENU_ITEM_INDEX: {
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;
				}

				// Pause and stop act only when the row is the current item of the same playlist
				// the service holds, so a menu opened on another row cannot pause the track that
				// is playing.
				case PAUSE_CONTEXT_MENU_ITEM_INDEX: {

					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(pauseIntent);
					}

					break;
				}

				case STOP_CONTEXT_MENU_ITEM_INDEX: {

					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(stopIntent);
					}

					break;
				}

				// For the current track of the service's playlist, the player is released and the
				// cached progress is zeroed. For any other row, only the progress is zeroed, and
				// only while the cache service is bound. The list is redrawn only when something
				// changed.
				case RESET_CONTEXT_MENU_ITEM_INDEX: {

					if (audioService != null && playlist != null) {
						boolean playlistChanged = false;

						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.release();

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}

							playlistChanged = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);

							playlistChanged = true;
						}

						if (playlistChanged) {

							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				// Deletes the cached copy directly through the bound cache service, or with a
				// DELETE intent carrying the URI when it is not bound.
				case DELETE_CONTEXT_MENU_ITEM_INDEX: {

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent serviceIntent =
									new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI",
									audioItem.uri);
								startService(serviceIntent);
							}
						}
					}

					break;
				}

				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the two managed dialogs. The progress dialog's cancel stops the lookup. The info
	 * dialog's layout is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can
	 * reach its views.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Removing the dialog, rather than only dismissing it, makes the next
							// showDialog build a new one.
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}

					}
				});

				break;
			}

			case TRACK_INFO_DIALOG: {
				LayoutInflater factory = LayoutInflater.from(this);
				// A new layout is inflated each time the dialog is created, replacing any earlier
				// view reference.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
					new AlertDialog.Builder(this);

				dialog = builder.setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops
						// filling the dialog and a recreation no longer loads the playlist with
						// age 0.
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog, it fills each section or hides its heading,
	 * divider and text when the section is empty. For the progress dialog, it starts the lookup
	 * for pendingTrackInfoItem, so each showing starts a fresh task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {

			if (showingTrackInfo && trackInfoView != null) {
				TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (tvTitle != null) {
					// A missing title shows the track_has_no_title string instead of a blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tvTitle.setText(trackInfoTitle);
					}
					else {
						tvTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (tvArtist != null) {
						tvArtist.setText(trackInfoArtist);
						tvArtist.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (tvArtist != null) {
						tvArtist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (tvAlbum != null) {
						tvAlbum.setText(trackInfoAlbum);
						tvAlbum.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (tvAlbum != null) {
						tvAlbum.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (tvYear != null) {
						tvYear.setText(trackInfoYear);
						tvYear.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (tvYear != null) {
						tvYear.setVisibility(View.GONE);
					}
				}

				View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView tvShouts = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}

					if (scLine != null) {
						scLine.setVisibility(View.VISIBLE);
					}

					if (tvShouts != null) {
						tvShouts.setText(trackInfoShoutcast);
						tvShouts.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}

					if (scLine != null) {
						scLine.setVisibility(View.GONE);
					}

					if (tvShouts != null) {
						tvShouts.setVisibility(View.GONE);
					}
				}

				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView tvDesc = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}

					if (tvDesc != null) {
						tvDesc.setText(trackInfoDescription);
						tvDesc.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its content;
							// an earlier scroll would have no height to move within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {

					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}

					if (tvDesc != null) {
						tvDesc.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Picks the lookup by item kind. Live items use MetadataTask unless their URL is the
			// last failed one, assets are opened as file descriptors for AssetInfoTask, and
			// anything else goes to HttpMetadataTask.
			final AudioItem infoItem = pendingTrackInfoItem;

			if (infoItem != null) {

				if (infoItem.type.isLive()) {

					if (isNewHtml(infoItem.uri)) {

						pendingTrackInfoItem = infoItem;
						MetadataTask.ResultListener listener = new TrackResultListener(this, infoItem);
						trackInfoTask = new MetadataTask(listener);
						((MetadataTask) trackInfoTask).execute(infoItem.uri);
					}
					else {
						// A live item whose URL matches lastBadHtml is shown at once with empty
						// Shoutcast info.
						showTrackInfo(infoItem, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrackInfoItem = infoItem;
					TrackInfoListener listener = new Radio28409_TrackInfoCallback(this, infoItem);

					if (infoItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(listener);

						try {
							// Asset paths are resolved under the playlist folder when one is set.
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String assetsPath = infoItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								assetsPath = folder + "/" + infoItem.uri;
							}

							AssetFileDescriptor assetFileDescriptor =
								getAssets().openFd(assetsPath);

							((AssetInfoTask) trackInfoTask).execute(assetFileDescriptor);
						}
						catch (IOException e) {
							// An asset that cannot be opened clears the lookup state and still
							// shows a dialog through ShowTrackInfoTask, posted so it runs after
							// the current preparation.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, infoItem));
							}
						}
					}
					else {
						trackInfoTask = new HttpMetadataTask(listener);
						((HttpMetadataTask) trackInfoTask).execute(infoItem.uri);
					}
				}
			}
			else {
				// With no item to look up, such as a progress dialog restored without a saved
				// item, an error task is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Called when a lookup ends. The task and pending item are cleared at once. The dialog swap is
	 * posted to the main thread, where the progress dialog is removed and the info dialog opens
	 * with fields built from the item and the Shoutcast data.
	 */
	void showTrackInfo(final AudioItem infoItem,
		final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					// ShoutcastInfo.empty() is compared by reference, so only that exact object
					// counts as no data.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String lineDelim = System.getProperty("line.separator");

						// Example: title "Station" and song "Artist - Song" give "Station", two
						// line separators, then "Artist - Song"; an empty song title leaves only
						// "Station".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle =
								infoItem.title + lineDelim + lineDelim + shoutcastInfo.getSongTitle();
						}
						else {
							trackInfoTitle = infoItem.title;
						}

						StringBuilder builder = new StringBuilder();
						// A status of 0 reads as offline and any other value as online. Listener
						// counts and bitrate follow, one per line, with no separator after the
						// last.
						String info =
							shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						builder.append(info + lineDelim);
						info = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
							shoutcastInfo.uniqueListeners);
						builder.append(info + lineDelim);
						info = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						builder.append(info + lineDelim);
						info = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						builder.append(info + lineDelim);
						info = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						builder.append(info);
						trackInfoShoutcast = builder.toString();
					}
					else {
						trackInfoTitle = infoItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blank here, so those sections stay hidden;
					// the description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = infoItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(infoItem.uri);
				}
			});
		}
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals the stored failed URL.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Before API 23 (Build.VERSION_CODES.M) there is no runtime check for writing system settings,
	 * so writing is taken as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}

		return result;
	}

	/**
	 * A phone type of PHONE_TYPE_NONE means no telephony. When the telephony service is absent,
	 * the device is taken as capable.
	 */
	private boolean hasTelephony() {
		// Ringtones aren't possible on WiFi tablets.
		boolean result;
		final TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (mgr != null) {
			result = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		else {
			result = true;
		}

		return result;
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneTypeName(final int type) {
		final String result;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return result;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the age limit in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
	 * an expansion.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent serviceIntent =
			new Intent("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.action.LOAD", null, this,
				Radio28409_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * saved by savePlaybackState (0 when none) and starts the cache walk. When autoplay is
	 * pending, it starts track 0 if the service is stopped, or paused on a different playlist.
	 * Nothing happens when the RecyclerView is missing.
	 */
	private void refreshList() {

		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter == null) {
				adapter =
					new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_radio28409);

				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter origAdapter = (PlaylistAdapter) adapter;

				if (origAdapter != null) {
					origAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			startCacheRefreshTask();

			if (autoPlayPending && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	// Brings the cache entries in line with the bound cache service, replacing a run still going.
	private void startCacheRefreshTask() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// A fresh task is created each time because an AsyncTask instance can execute only once.
		// host must be set before execute, because onPreExecute reads the lists and services from
		// it.
		cacheTask = new CacheRefreshTask();
		cacheTask.host = this;
		cacheTask.execute();
	}

	/**
	 * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.playlistMode;
			}
			else if (audioService != null) {
				result = audioService.getPlaylistMode();
			}
			else {
				result = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible) in the activity-private
	 * preferences, plus the playlist state name and current index. commit writes synchronously, so
	 * the values are stored before the method returns.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState",
							playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist equal to this one, whether that playlist is
	 * playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = false;

		if (audioService != null) {
			if (playlist != null) {

				if (playlist.isSameAs(audioService.getPlaylist())) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Expands the refresh item as a progress view when it exists; otherwise records the request so
	 * onCreateOptionsMenu can show it once the menu is built.
	 */
	private void showRefreshAction() {

		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress view and drops any deferred request.
	 */
	private void hideRefreshAction() {

		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}

		startProgressWhenReady = false;
	}

	/**
	 * Shows pause instead of play only when force is true and the service holds this playlist.
	 * Example: updatePlayerUi passes isPlaying, so a paused service shows play, while the
	 * Preparing broadcast passes true and shows pause before audio starts.
	 */
	private void updatePlayPauseButtons(boolean force) {
		boolean showPause = force && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. An active service fills the title (only
	 * while the title view reference is null, as after resetTrackTitleView), the time text and,
	 * while playing, the progress loop; an inactive one shows 0:00. The buttons follow isPlaying.
	 */
	private void updatePlayerUi() {

		if (audioService != null && isPlaylistPlaying()) {

			if (audioService.isActive()) {

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Builds the title followed by album, artist and year in brackets, then the URI for URL items.
	 * Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)"; with no
	 * title, the URI alone is used. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String nowPlayingText = "";

		if (currentItem != null) {
			String title = currentItem.title;

			if (title != null && title.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}

				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}

				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";

					if (hasAlbum) {
						nowPlayingText += album;

						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasArtist) {
						nowPlayingText += artist;

						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}
				else {
					nowPlayingText = title;
				}

				if (currentItem.isUrl()) {

					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += currentItem.uri;
				}
			}
			else {
				String location = currentItem.uri;

				if (location != null && location.length() > 0) {
					nowPlayingText = currentItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queuing behind it;
	 * null or empty text shows nothing.
	 */
	private void showToast(String toastText) {

		if (toastText != null && toastText.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Starts SetRingtoneService with the item, folder and type only when external storage is
	 * mounted, the row exists and is not live, and, for ringtones, the device has telephony. Each
	 * other case is reported by toast, with the type name filled in where the message needs it.
	 */
	private void setAsRingtoneType(int itemIndex, int type) {
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (playlist != null) {
				AudioItem itemFromAdapter =
					playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

				if (itemFromAdapter != null) {
					if (itemFromAdapter.type.isLive()) {

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM",
							itemFromAdapter);
						serviceIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE",
							type);
						startService(serviceIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
	 * Stores the request, then runs it at once if storage permission is granted, explains first if
	 * the system suggests a rationale, or asks directly. Results of the last two paths arrive in
	 * onRequestPermissionsResult under the same code, which reads the row from pendingItemIndex.
	 */
	private void requestWritePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED) {
			switch (pendingRequestCode) {
				case REQUEST_CODE_PERMISSION_RINGTONE:
					setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_PERMISSION_NOTIFICATION:
					setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_PERMISSION_ALARM:
					setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Cleared here because no callback follows a request that needed no permission prompt.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio28409.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
		}
		else {
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by whichButton, while the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog =
			new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Records the request and asks the user to open the system write-settings screen for this
	 * package; the return lands in onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Declining or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE: {
							final Intent manageIntent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							manageIntent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
							startActivityForResult(manageIntent, REQUEST_CODE_WRITE_SETTINGS);

							break;
						}

						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}

						default: {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * An empty grantResults array, as delivered when a request is interrupted, counts as a
	 * refusal. The pending values are cleared afterwards on every path, including unknown codes
	 * handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_PERMISSION_RINGTONE: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_CODE_PERMISSION_NOTIFICATION: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_CODE_PERMISSION_ALARM: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The result code is not consulted. canWriteSettings is checked again instead, and when
	 * writing is allowed the stored request continues into the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS: {

				if (canWriteSettings()) {

					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestWritePermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}

				break;
			}

			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the text in statusText, so it is saved with the instance state and checked by the
	 * Stopped handling; the view is looked up lazily after resetTrackTitleView.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void resetTrackTitleView() {
		trackTitleView = null;
	}

	/**
	 * Marks the index current and looks the item up through the adapter. Only when both the item
	 * and the service exist does it hand the playlist to the service and send a play intent with
	 * the index. The title view reference is reset so the next update refills it, and if the
	 * service is not bound yet, the same intent is used to bind.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent audioIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				audioIntent.putExtra(EXTRA_TRACK_INDEX, index);

				startService(audioIntent);

				resetTrackTitleView();

				if (!serviceBound) {
					serviceBinding = true;

					bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Hands the manager an empty playlist carrying this screen's id, mode and owner through the
	 * static setter, then starts an expansion from the four resource arrays with saving
	 * afterwards. Refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent =
			new Intent("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio28409_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.owner = getClass().getName();
		Radio28409_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio28409_track_files);
		serviceIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio28409_track_titles);
		serviceIntent.putExtra(
			"com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio28409_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio28409_track_types);
		serviceIntent
			.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra(
			"com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * The playlist reaches the manager through the static setter, so it is set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist() {
		Intent serviceIntent =
			new Intent("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.action.SAVE", null, this,
				Radio28409_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio28409_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Gives the service a newly loaded playlist while keeping its place. If the service's list
	 * does not match the current one, it must be the same list as the new one, otherwise nothing
	 * changes; its current item is then located in the new list and made current. Finally the new
	 * list takes the service's playback state.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.verify();

				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is trusted only when it is set and the item at it is the
					// one the service is on. Otherwise the item is searched in the new list, then
					// its URI; an index still outside the list leaves the new list's current index
					// as it was.
					int serviceIndex = servicePlaylist.getCurrentIndex();

					// Find the service's current item in the new playlist.
					if (serviceIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						serviceIndex =
							currentItem != null ? newPlaylist.indexOfItem(currentItem) : -1;

						if (serviceIndex == -1) {

							if (currentItem != null) {
								serviceIndex = newPlaylist.indexOfUri(
									currentItem.uri);
							}
						}
					}

					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}

				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to both the local and the service playlist and stores its name in the
	 * player preferences. A toast appears only for a non-empty message, which the shuffle
	 * indicator passes and the menu does not.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {

		if (playlist != null) {
			playlist.playlistMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = shuffleMode;
		}

		SharedPreferences prefs = getSharedPreferences(PLAYER_PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern for repeat: service, local list, preferences, then an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(PLAYER_PREFS_FILE, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTimeText(String string) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(string);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Play hands the playlist to the service and starts from its current index, or 0 without a
	 * playlist. Previous and next go through the service when it holds this playlist; otherwise
	 * they only move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					int startPosition = 0;

					if (playlist != null) {
						startPosition = playlist.getCurrentIndex();
					}

					playIntent.putExtra(EXTRA_TRACK_INDEX, startPosition);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {

				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {

				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {

				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes; any mode other than SEQUENTIAL switches to
				// sequential.
				Playlist.PlaylistMode playlistMode = getPlaylistMode();

				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
				// or mode counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position >= 0) {
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry stores the action as its group and the row as its item id, the encoding
	 * onContextItemSelected decodes. An invalid row adds nothing, track info is offered only when
	 * the row has an item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onContextMenuCreated(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(TRACK_INFO_CONTEXT_MENU_ITEM_INDEX,
					position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(RINGTONE_CONTEXT_MENU_ITEM_INDEX,
					position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(NOTIFICATION_CONTEXT_MENU_ITEM_INDEX,
					position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(ALARM_CONTEXT_MENU_ITEM_INDEX,
					position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(SHARE_CONTEXT_MENU_ITEM_INDEX,
					position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reacts to audio service broadcasts only while the service holds this playlist, updating the
	 * title, time, seek bar, buttons and blink state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (isPlaylistPlaying()) {

				String action = intent.getAction();

				if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
					String playbackStateString =
						intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
					// valueOf needs the extra to name a PlaybackState constant; a missing or
					// unknown name throws.
					AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(playbackStateString);
					intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);

					switch (playbackState) {
						// Stopped resets the position display, shows play, stops the blink with
						// the time visible, and blanks the title unless it already shows no_track.
						case Stopped:

							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkTimer != null) {
								if (timeCurrentView != null) {
									blinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							if (statusText != null && !statusText.equals(getString(
								R.string.no_track))) {
								setTrackTitle("");
							}

							break;

						// Preparing shows the service's text and the pause button before audio
						// starts.
						case Preparing: {

							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinkTimer != null) {
								if (timeCurrentView != null) {
									blinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setTimeText("0:00");
							break;
						}

						case Playing: {
							updatePlayerUi();
							updatePlayPauseButtons(true);

							if (blinkTimer != null) {
								if (timeCurrentView != null) {
									blinkTimer.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							break;
						}

						// Paused shows play and starts blinking the time text.
						case Paused: {
							updatePlayPauseButtons(false);

							if (blinkTimer != null) {
								blinkTimer.start();
							}

							break;
						}

						default: {
							break;
						}
					}

					// Rows are redrawn after any state change, so their per-row status follows the
					// service.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");

					// Empty text shows no_track. While the service is stopped, a new text blanks
					// the title unless it already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(
						R.string.no_track))) {
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Handles playlist manager results. Loaded and expanded lists replace the local playlist with
	 * the manager's static one, reset repeat to OFF while keeping the current mode, reconcile the
	 * service and rebuild the list. A missing saved list triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so the test compares the service's list
				// with the playlist the activity held until now.
				boolean updateService = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio28409_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					updateServicePlaylist(playlist);

					refreshList();

					// The expanded branch below does not save here; expandPlaylist already sets
					// SAVE_AFTER_EXPANDING on its request.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerUi();

					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				boolean updateService = audioService != null &&
					(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio28409_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					updateServicePlaylist(playlist);

					refreshList();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Progress is hidden even when the manager delivered no playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			}
			else if ("com.mivorio.dev137436.app221868.Radio28409.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
					intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf needs the STATUS extra to name a PlaylistStatus constant; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings cache entries in line with the files that exist and with what the service is doing.
	 * onPreExecute takes a snapshot on the main thread, doInBackground walks every row and returns
	 * whether any entry changed, and onPostExecute redraws the rows in that case.
	 */
	final class CacheRefreshTask extends AsyncTask {

		Radio28409 host;
		Playlist playlist;
		AudioCacheService audioCacheService;
		AudioService audioService;

		@Override
		protected final void onPreExecute() {
			// The walk works on the list and services as they are when it starts.
			playlist = host.playlist;
			audioCacheService = host.audioCacheService;
			audioService = host.audioService;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean wasDirty = false;

			if (playlist != null && audioCacheService != null) {
				int limit = playlist.size();
				// Both cache settings are read once per walk.
				boolean deleteOnLowSpace = CacheSettings.isDeleteOnLowSpace();
				boolean autoDownload = CacheSettings.isDownloadEnabled();
				boolean samePlaylist;
				AudioItem currentItem;
				AudioItem itemFromAdapter;
				String itemUrl;
				boolean isCurrentItem;

				if (audioService != null) {
					samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// For a different playlist, the comparison item is AudioItem.empty(), so no
					// row counts as the current one.
					currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					// The loop stops between rows once the task is cancelled.
					for (int i = 0; i < limit && !isCancelled(); ++i) {
						itemFromAdapter = playlist.getItem(i);

						if (itemFromAdapter != null) {
							itemUrl = itemFromAdapter.uri;
							isCurrentItem = itemFromAdapter.isSameAs(currentItem);

							if (audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUrl);
								boolean isActive = false;

								// With deleteOnLowSpace on, an entry marked complete stays complete
								// only while its file exists; with it off, it is kept as it is.
								if (cacheItem.completed) {
									// Do we have the file?
									isActive = !deleteOnLowSpace || (audioCacheService != null &&
										itemUrl != null && itemUrl.length() > 0 &&
										new File(audioCacheService.getFilePath(
											itemUrl)).exists());

									if (!isActive) {
										// The file is gone but the entry is still marked complete.
										audioCacheService.setCompleted(itemUrl, false);
										wasDirty = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto download on, a queued entry that is downloadable and
								// not live starts downloading. Otherwise, an entry still marked
								// playing or streaming is set to STOPPED unless it is the
								// service's current item on this playlist.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {

									if (itemFromAdapter.isDownloadable() && !itemFromAdapter.type.isLive()) {
										audioCacheService.download(itemFromAdapter.uri,
											false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !isCurrentItem)) {
									audioCacheService
										.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									wasDirty = true;
								}
							}

							// The current item's status then follows the service: streaming or
							// playing while audio plays, paused while paused, and unchanged while
							// stopped.
							if (samePlaylist && isCurrentItem) {

								if (audioService.isPlaying()) {

									if (audioService.isStreaming()) {
										audioCacheService
											.setStatus(itemUrl,
												CacheItem.CacheState.STREAMING);
										wasDirty = true;
									}
									else {
										audioCacheService
											.setStatus(itemUrl,
												CacheItem.CacheState.PLAYING);
										wasDirty = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(itemUrl,
										CacheItem.CacheState.PAUSED);
									wasDirty = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service, only the completed flag is checked against the
					// files.
					for (int i = 0; i < limit && !isCancelled(); ++i) {
						itemFromAdapter = playlist.getItem(i);

						if (itemFromAdapter != null) {
							itemUrl = itemFromAdapter.uri;

							if (audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUrl);
								boolean isActive = false;

								if (cacheItem.completed) {
									// Do we have the file?
									isActive = !deleteOnLowSpace || (audioCacheService != null &&
										itemUrl != null && itemUrl.length() > 0 &&
										new File(audioCacheService.getFilePath(
											itemUrl)).exists());

									if (!isActive) {
										// The file is gone but the entry is still marked complete.
										audioCacheService.setCompleted(itemUrl, false);
										wasDirty = true;
									}
								}
							}
						}
					}
				}
			}

			// The flag is boxed so the untyped AsyncTask can return it as an Object.
			return new Boolean(wasDirty);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean wasDirty = (Boolean) result;

			// A cancelled task never redraws, even if it changed entries before stopping.
			if (!isCancelled() && wasDirty) {

				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
