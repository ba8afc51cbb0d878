/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks each track's download state.
 * The playlist is either built straight from resource arrays or loaded and expanded by
 * Radio28410_PlaylistManager, which answers with broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver turns the service's broadcasts into title, time, seek bar and button
 * changes, but only while the service holds this activity's playlist. onStart binds both services
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * most handlers check the service fields for null. Making a track a ringtone, notification or
 * alarm sound first passes a write-settings check and then a storage permission request before
 * SetRingtoneService is started.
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
import android.support.v4.content.ContextCompat;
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
 * Radio playlist activity.
 */
public class Radio28410
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Shared by all instances; isParentReachable is its only use here, asking it with the
	 * "material" key.
	 */
	private static MivorioActivity.ActivityParentChecker sParentHelper = new MivorioActivity.ActivityParentChecker();

	// Playlist.
	protected RecyclerView recyclerView;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private PlaylistCache cacheTracker;

	// Layout helpers.
	protected LinearLayoutManager layoutManager;
	/**
	 * Assigned only when a Stopped broadcast looks it up and cleared again in onStop; while it is
	 * null the progress code updates just the time text.
	 */
	private SeekBar seekBar;
	/**
	 * Found lazily by setTimeText; the blinker also toggles its visibility while playback is
	 * paused.
	 */
	private TextView timeView;
	/**
	 * Cached by setTrackTitle and reset to null in onStop and playTrack, because syncWithService
	 * rewrites the title only while this is null.
	 */
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, even when no title view exists; it is saved in the
	 * instance state and compared with the no_track string so a stop message is not shown twice.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Menu.
	private MenuItem refreshMenuItem;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar; when false the item is
	 * removed from the menu.
	 */
	private boolean shareMenuVisible;

	// Toolbar colors.
	private int primaryColor;
	private int toolbarColor;
	/**
	 * Highlight color derived from the toolbar theme and primaryColor, or equal to primaryColor
	 * when no toolbar theme resolves.
	 */
	private int accentColorValue;

	// Audio service.
	private AudioService audioService;
	/**
	 * Set before bindService so a second onStart arriving before the connection callback does not
	 * bind twice; onStop resets it together with serviceBound.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Periodic timer that blinks the time view while playback is paused; every place that stops it
	 * also forces the view visible, since a tick may have left it hidden.
	 */
	private PeriodicTimer blinker;
	/**
	 * Visibility the next blinker tick applies; it flips on every tick.
	 */
	private boolean blinkOn;

	// Audio cache service.
	private CacheSyncTask syncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Ringtone, notification and alarm sounds.
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These four flags gate which context menu entries appear and whether their selections act;
	 * the constructor starts them all false.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;

	// Playlist handling.
	private Playlist playlist;
	/**
	 * True when the track list is handled by Radio28410_PlaylistManager, that is loaded, expanded
	 * and saved to a file, rather than built here; it decides saving in onStop and reloading in
	 * onRestart and survives recreation through the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service connects or the track list is
	 * refreshed, and the flag is then cleared; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerMode playerMode;

	// Permission handling.
	private int pendingPermissionType;
	private int pendingItemIndex;

	// Miscellaneous.
	private final Handler handler;
	private Toast toast;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Self-rescheduling updater for the seek bar and time text, defined in the constructor.
	 */
	private Runnable progressUpdater;
	/**
	 * Remembers a request to show the refresh indicator made before the refresh menu item existed;
	 * onCreateOptionsMenu shows it once the item is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	int defaultAccent;
	/**
	 * The trackInfo fields hold the text shown by dialog 2 and are written to the instance state,
	 * so the dialog can be refilled after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for dialog 3; saved under "GettingTrackInfo" so a fetch
	 * in progress is known after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancelable trackInfoTask;
	private View trackInfoView;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation;
	/**
	 * URI compared by hasNewBadHtml; a live item whose URI equals it is shown without fetching
	 * stream metadata. Saved in the instance state under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private static boolean sShowOnStart;

	static {
		sShowOnStart = true;
	}

	/**
	 * Sets the -1 and 0xffffffff markers and creates the two service connections, the blinker and
	 * the progress updater before onCreate runs, because onStart binds with audioConnection and
	 * onServiceConnected may start the blinker.
	 */
	public Radio28410() {
		defaultAccent = 0xffffffff;
		pendingPermissionType = -1;
		pendingItemIndex = -1;
		playerMode = PlayerMode.STREAM;
		toast = null;
		primaryColor = 0xdfffffff;
		accentColorValue = 0xdfffffff;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = false;
		shareMenuVisible = false;
		blinkOn = false;
		handler = new Handler();
		lastRotation = -1;
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				// The binder hands the service out through a reference, so the result is checked
				// for null below before it is used.
				audioService = (AudioService) ((ServiceBinder) binder).reference.get();
				serviceBound = true;
				// Updates title, time and buttons first, so the screen reflects the service even
				// when the playlist handling below changes nothing.
				syncWithService();
				if (audioService != null) {
					if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				// Reconciles the two playlists: when the service holds the same list, the activity
				// adopts the service's instance so both share one current index and state; when
				// the service has none, it is given ours. A different non-empty list in the
				// service is left alone.
				if (playlist != null && audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null && audioPlaylist.size() != 0) {
						// Service already has this playlist, reuse its instance.
						if (playlist.isSameAs(audioPlaylist)) {
							playlist = audioPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(audioPlaylist);
							}
						}
					}
					else {
						// Service has no playlist yet.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}
					// A play request made before the service was connected is carried out now,
					// starting at track 0.
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				// Only the flag is cleared; audioService keeps its last value until onDestroy sets
				// it to null.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				// Selects the cache data file before the sync walk starts, so the walk reads this
				// activity's cache entries.
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
				cacheBound = true;
				if (audioCacheService != null) {
					audioCacheService.selectFile("Radio28410_cache.dat");
				}
				// Lines up the cached states with the playlist now that the cache service is
				// available.
				startSyncTask();
			}
			@Override
			public final void onServiceDisconnected(final ComponentName name) {
				cacheBound = false;
				cacheTracker = null;
			}
		};
		// With blinkOn starting false, the first tick hides the time view and sets blinkOn true,
		// the second shows it again, and so on every tick.
		blinker = new PeriodicTimer(new Runnable() {
			@Override
			public final void run() {
				if (timeView != null) {
					if (blinkOn) {
						timeView.setVisibility(View.VISIBLE);
					}
					else {
						timeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		// Runnable that updates progress.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int offset = audioService.getPosition();
						if (offset != -1) {
							seekBar.setProgress(offset);
							setTimeText(TimeFormatter.format(offset));
						}
						else {
							seekBar.setProgress(offset);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
					else {
						int offset = audioService.getPosition();
						if (offset != -1) {
							setTimeText(TimeFormatter.format(offset));
						}
						else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							timeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to
	 * Radio28410_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Refresh playlist and reconnect it to the service, if needed.
				boolean listChanged = true;
				if ((audioService == null)
							|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					listChanged = false;
				}
				// The order is read before playlist is replaced, so a shuffle choice made on the
				// old list carries over; repeat is always reset to OFF.
				Playlist.PlaylistMode newPlaylistMode = getPlaylistOrder();
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist newPlaylist = Radio28410_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.playlistMode = newPlaylistMode;
					updateServicePlaylist(playlist);
					// Reflect new playlist in UI.
					refreshTrackList();
					savePlaylistToFile();
					if (listChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Refreshes title, time and buttons now that the service may hold the new
					// list.
					syncWithService();
					// Update UI.
					if (audioService != null) {
						if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored copy could be used, so the list is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Refresh playlist, reconnect audio service, if needed.
				boolean listChanged = true;
				if ((audioService == null)
							|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					listChanged = false;
				}
				Playlist.PlaylistMode newPlaylistMode = getPlaylistOrder();
				Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
				Playlist newPlaylist = Radio28410_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.playlistMode = newPlaylistMode;
					updateServicePlaylist(playlist);
					// Reflect new playlist in UI.
					refreshTrackList();
					if (listChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Done expanding.
				hideRefreshing();
			}
			else if ("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; a name not in PlaylistStatus makes valueOf
				// throw IllegalArgumentException.
				String statusName = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Only a failed expansion needs the refresh indicator hidden.
						case ERROR_EXPANDING :
							hideRefreshing();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * playback started from another list does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Playing: shows the pause button and stops the blinker, forcing the time
						// visible because a tick may have hidden it.
						case Playing:
							syncWithService();
							updateControlButtons(true);
							if (blinker != null) {
								if (timeView != null) {
									blinker.stop();
									timeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Stopped: the seek bar is looked up again because onStop clears it. The
						// title is blanked only when it does not already show the no_track
						// message, so that message stays.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updateControlButtons(false);
							if (blinker != null) {
								if (timeView != null) {
									blinker.stop();
									timeView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						// Paused: shows the play button and starts blinking the time.
						case Paused:
							updateControlButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						// Preparing a new track: shows its now-playing text and resets the
						// position to 0:00 before any position broadcast arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updateControlButtons(true);
							if (blinker != null) {
								if (timeView != null) {
									blinker.stop();
									timeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						default:
							break;
					}
					// Every state change redraws the rows so each row's playing state matches the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
					// A missing position extra counts as 0, shown as the TimeFormatter text for 0.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track message. Otherwise, when the service is
					// stopped and the title shows something other than no_track, the title is
					// blanked instead of showing the new text.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null) {
						if ((audioService.getState() == AudioService.PlaybackState.Stopped)
									&& statusText != null) {
							// do not show stopped message if one has already been shown
							if (!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
					// A broadcast without a message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onContextMenuCreated(final ContextMenu menu, final int position) {
		// Every entry carries the playlist position as its item id and the action as its group (6
		// track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected
		// decodes. The ringtone entry appears only on a device with phone service.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
							R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Resumes at the playlist's current index, or 0 when there is no playlist.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service plays our list it moves to the previous track; otherwise only
				// the playlist's own cursor moves and the rows are redrawn, without starting
				// playback.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			else if (viewId == R.id.next) {
				// Same split as previous: the service advances when it plays our list, else only
				// the local cursor moves with a MANUAL advance.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			else if (viewId == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL, including a null one, switches back to
				// SEQUENTIAL.
				Playlist.PlaylistMode playlistMode = getPlaylistOrder();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistOrder(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// The repeat mode is read from the playlist, OFF without one, and advances to
				// the next mode.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default :
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
				// Groups 1 to 3 first need permission to write system settings, then the storage
				// permission; the group travels on as the pending permission type and later as the
				// request code.
				case 1 :
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2 :
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3 :
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4 :
					if (shareEnabled) {
						// Shares plain text built by buildTrackLabel, falling back to a
						// listening_to text with the ColorUtils label when it is empty.
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								String title = buildTrackLabel(item1);
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
												ColorUtils.getLabel(this, defaultAccent));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, title);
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
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6 :
					// The item is stored first because dialog 3's onPrepareDialog reads it to
					// start the fetch.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.type.isLive();
							pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 queue a download of a downloadable, non-live item, with
				// autoplay true for 11 and false for 12; without a bound cache service the request
				// goes to AudioCacheService as a DOWNLOAD intent.
				case 11 :
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							if (item1.isDownloadable()) {
								if (!item1.type.isLive()) {
									if (audioCacheService != null) {
										audioCacheService.download(item1.uri, false, true);
									}
									else {
										Intent queueIntent = new Intent(
													"com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(),
													AudioCacheService.class);
										queueIntent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", item1.uri);
										queueIntent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
										startService(queueIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				case 12 :
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							if (item1.isDownloadable()) {
								if (!item1.type.isLive()) {
									if (audioCacheService != null) {
										audioCacheService.download(item1.uri, false, false);
									}
									else {
										Intent queueIntent = new Intent(
													"com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(),
													AudioCacheService.class);
										queueIntent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", item1.uri);
										queueIntent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
										startService(queueIntent);
									}
								}
							}
						}
					}
					break;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13 :
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item1 = playlist.getItem(position);
							if (item1 != null) {
								audioCacheService.cancelDownload(item1.uri);
							}
						}
					}
					break;
				case 14 :
				case 15 :
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause (16) and stop (17) act only when the position is the current track of the
				// same playlist the service holds.
				case 16 :
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass()));
						}
					}
					break;
				case 17 :
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this,
										audioService.getClass()));
						}
					}
					break;
				// Releases the player when the position is the service's current track, and sets
				// the item's cached progress to 0 through the bound cache service; the rows are
				// redrawn only if something changed.
				case 18 :
					if ((audioService != null) && (playlist != null)) {
						boolean needUpdate = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.release();
							if (audioCacheService != null) {
								audioCacheService.setProgress(
											playlist.getItemUri(position), 0);
							}
							needUpdate = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							needUpdate = true;
						}
						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file directly through the bound service, or by a DELETE
				// intent to AudioCacheService when it is not bound.
				case 19 :
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item1.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", item1.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default :
					handled = false;
					break;
			}
		}
		return (handled || super.onContextItemSelected(item));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio28410_activity_title);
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
		// Asks the shared checker with the "material" key.
		return sParentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission used to open the system screen. If
	 * the permission is now granted and a request is still pending, the flow continues to the
	 * storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning from the system's write settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
					handleStoragePermission(pendingPermissionType, pendingItemIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio28410_activity_title);
		// Add radio controls.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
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

		// Set up our minimal recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// 0xffffffff is the not-yet-set marker the constructor stores; the real value is read
		// once.
		if (defaultAccent == 0xffffffff) {
			defaultAccent = ColorUtils.getColor(this);
		}

		boolean gettingTrackInfo = false;
		// Optionally, restore state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
			if (statusText != null) {
				// Puts the last status text back into the title view.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Manage the playlist using the PlaylistManager service.
		autoPlayPending = false;
		// When the manager is idle: an expandable list is loaded from its file, passing 0 as the
		// maximum age while track info is shown or being fetched; otherwise the list is built here
		// from the resource arrays.
		if (!Radio28410_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28410_track_types, R.array.Radio28410_track_files);
			if (playlistExpandable) {
				// Start the PlaylistManager to load the playlist; a day old copy is still usable.
				needRefreshAction = true;
				loadPlaylist(((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L));
			}
			else {
				// Build and load a non-dynamic playlist.
				Playlist.PlaylistBuilder baseBuilder = new Playlist.PlaylistBuilder(this);
				// The same name, source, order, repeat and owner that expandPlaylist gives the
				// manager's list.
				baseBuilder.name = "Radio28410/radio_playlist_221868_137436_28410";
				Playlist.PlaylistBuilder builder = baseBuilder.addTracks(
								this,
								R.array.Radio28410_track_files,
								R.array.Radio28410_track_titles,
								R.array.Radio28410_track_descriptions,
								R.array.Radio28410_track_types
						);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playlistMode = getPlaylistOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.owner = this.getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		}
		else {
			// The manager is still busy. On a fresh start expandability is worked out again, since
			// no saved state carries it; the refresh indicator is shown while it expands.
			if (savedInstanceState == null) {
				// Determine whether playlist is expandable in case the user
				// has paused the activity with the PlaylistManager service
				// expanding the playlist.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28410_track_types, R.array.Radio28410_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio28410_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// 0xffffffff asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;
		switch (id) {
			case 2 : {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
				// view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							// Closing the dialog either way clears showingTrackInfo, so
							// onSaveInstanceState no longer records it as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				result = builder.create();
				break;
			}
			case 3 : {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) builds a fresh one and starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				result = progressDialog;
				break;
			}
			default : {
				result = super.onCreateDialog(id);
			}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// With an active service, the text is the listening_to form of its now-playing text
			// (unless that is no_track), followed by the current item's URI when it is a URL, for
			// example "<listening_to Song> <uri>". Otherwise the playlist's current item is
			// labelled by buildTrackLabel.
			case R.id.share :
				String linkText = "";
				if ((audioService != null) && (audioService.isActive())) {
					String info = audioService.getNowPlayingText();
					if ((info != null) && (info.length() > 0)) {
						if (!info.equals(getString(R.string.no_track))) {
							linkText = getString(R.string.listening_to, info);
						}
					}
					AudioItem curItem = audioService.getCurrentItem();
					if ((curItem != null) && (curItem.isUrl())) {
						if (linkText.length() > 0) {
							linkText += " ";
						}
						linkText += curItem.uri;
					}
				}
				else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						linkText = buildTrackLabel(playlist.getCurrentItem());
					}
				}
				if (linkText.length() == 0) {
					linkText = getString(R.string.listening_to,
								ColorUtils.getLabel(this, defaultAccent));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, linkText);
				startActivity(intent);
				break;
			case R.id.stop :
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.refresh :
				// The list position is saved first so refreshTrackList can scroll back to it once
				// the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on :
				// The shuffle items report unhandled, so the superclass also receives them; no
				// toast is shown because the message is null.
				setPlaylistOrder(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off :
				setPlaylistOrder(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off :
				// Repeat items count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default : {
				handled = false;
				break;
			}
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView infoView;
				// Show fields that are not empty and hide fields that are.
				View heading;
				View line;
				infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (infoView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						infoView.setText(trackInfoTitle);
					}
					else {
						infoView.setText(getString(R.string.track_has_no_title));
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll position is applied after the dialog has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch. Live items get stream metadata only when their URI
			// differs from lastBadHtml, otherwise they are shown with ShoutcastInfo.empty().
			// Assets are read through a file descriptor, and other items are fetched over HTTP.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLive()) {
					if (hasNewBadHtml(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;
						MetadataTask.ResultListener listener = new Radio28410$15(this, trackItem);
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{trackItem.uri});
					}
					else {
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrackInfoItem = trackItem;
					TrackInfoListener listener = new Radio28410$16(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							// An asset path is prefixed by the playlist folder when one is set, so
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							String assetPath = trackItem.uri;
							String subfolder = (playlist != null) ? playlist.folder : null;
							if ((subfolder != null) && !"".equals(subfolder)) {
								assetPath = subfolder + "/" + assetPath;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e) {
							e.printStackTrace();
							// Call for a Runnable to show the track without metadata.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio28410$17(this, trackItem));
							}
						}
					}
					else {
						HttpMetadataTask httpTask = new HttpMetadataTask(listener);
						trackInfoTask = httpTask;
						httpTask.execute(new String[]{trackItem.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Radio28410$18(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case 1 :
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio28410_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceStartIntent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this,
						AudioService.class);
			serviceStartIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
			bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// On a restart audioService still refers to the service from before onStop, so the
		// controls refresh before the new connection arrives; on the first start it is null and
		// this does nothing.
		syncWithService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Check to see if we need to save playlist.
		if (playlistExpandable) {
			if (!Radio28410_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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
		if (blinker != null) {
			blinker.stop();
			if (timeView != null) {
				timeView.setVisibility(View.VISIBLE);
			}
		}
		titleView = null;
		seekBar = null;
		hideRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int bodyTextColor) {
		if (toolbarColor != 0xffffffff) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does not call super.
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background walk that lines up the cache service's per-track entries with the playlist and
	 * the player. The caller must set activity before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Boolean,Boolean> {
		Radio28410 activity;
		Playlist playlist;
		AudioCacheService audioCacheService;
		AudioService audioService;
		@Override
		protected final void onPreExecute() {
			// The walk works on the list and services as they are when it starts.
			playlist = activity.playlist;
			audioCacheService = activity.audioCacheService;
			audioService = activity.audioService;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Boolean doInBackground(final Void[] params) {
			boolean dataSetChanged = false;
			if ((playlist != null) && (audioCacheService != null)) {
				boolean autoDelete = CacheSettings.isDeleteOnLowSpace();
				boolean autoQueue = CacheSettings.isDownloadEnabled();
				if (audioService != null) {
					// Sync file status with playlist and service status.
					boolean samePlaylist = playlist.isSameAs(
								audioService.getPlaylist());
					// When the service holds another playlist, items are compared with
					// AudioItem.empty() instead, and samePlaylist keeps any of them from being
					// treated as current.
					AudioItem currentItem = samePlaylist
								? audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = playlist.size();
					for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(uriString)) {
								CacheItem cacheItem = audioCacheService.getItem(uriString);
								// Check to see if a completed file is no longer on disk.
								if (cacheItem.completed
										&& autoDelete && !activity.isFileCached(uriString)) {
									audioCacheService.setCompleted(uriString, false);
									dataSetChanged = true;
								}
								// Check to see if queued file should be downloaded.
								CacheItem.CacheState oldState = cacheItem.state;
								if (autoQueue && (oldState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()
												&& !item.type.isLive()) {
										audioCacheService.download(
													item.uri, false, false);
									}
								}
								// Check to see if the state of the current item needs changing.
								else if ((oldState == CacheItem.CacheState.PLAYING)
											|| (oldState == CacheItem.CacheState.STREAMING)) {
									if (!samePlaylist || !isCurrent) {
										audioCacheService.setStatus(
													uriString, CacheItem.CacheState.STOPPED);
										dataSetChanged = true;
									}
								}
							}
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uriString,
													CacheItem.CacheState.STREAMING);
										dataSetChanged = true;
									}
									else {
										audioCacheService.setStatus(
													uriString, CacheItem.CacheState.PLAYING);
										dataSetChanged = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uriString,
												CacheItem.CacheState.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				}
				else {
					// Service is not running, so just sync download status.
					final int playlistSize = playlist.size();
					for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uriString = item.uri;
							if (audioCacheService.hasItem(uriString)) {
								CacheItem cacheItem = audioCacheService.getItem(uriString);
								if (cacheItem.completed
										&& autoDelete && !activity.isFileCached(uriString)) {
									audioCacheService.setCompleted(uriString, false);
									dataSetChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(dataSetChanged);
		}
		@Override
		protected final void onPostExecute(final Boolean result) {
			// The rows are redrawn only for an uncancelled walk that changed something.
			if (!isCancelled() && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a space and the
	 * URI for URL items. With no title the URI alone is used, and a null item gives an empty
	 * label. The result is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(final AudioItem item) {
		String title = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean gotArtist = ((artist != null) && (artist.length() > 0));
				boolean gotAlbum = ((album != null) && (album.length() > 0));
				boolean gotYear = ((year != null) && (year.length() > 0));
				if (gotArtist || gotAlbum || gotYear) {
					title += " (";
					if (gotArtist) {
						title += artist;
						if (gotAlbum) {
							title += ", " + album;
						}
						if (gotYear) {
							title += ", " + year;
						}
					}
					else if (gotAlbum) {
						title += album;
						if (gotYear) {
							title += ", " + year;
						}
					}
					else if (gotYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				title = item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Asks the manager to load the playlist file no older than maxAgeMillis; the receiver adopts a
	 * loaded list and expands from resources when loading fails.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent(
					"com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.action.LOAD",
					null,
					this,
					Radio28410_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28410_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * With 0xffffffff the text color comes from the toolbar theme; when no theme resolves,
	 * primaryColor keeps its previous value. The play, pause and stop icons and the title and time
	 * text are tinted with it.
	 */
	private void applyThemeColors(final int newBodyTextColor) {
		if (newBodyTextColor == 0xffffffff) {
			int toolbarId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarId));
			}
		}
		else {
			primaryColor = newBodyTextColor;
		}
		accentColorValue = primaryColor;
		int toolbarId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarId != 0) {
			accentColorValue = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, toolbarId), primaryColor);
		}
		ImageView playPauseView = (ImageView) findViewById(R.id.play);
		if (playPauseView != null) {
			playPauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		playPauseView = (ImageView) findViewById(R.id.pause);
		if (playPauseView != null) {
			playPauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
					"com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.action.EXPAND",
					null,
					getApplicationContext(),
					Radio28410_PlaylistManager.class
		);
		// The manager is handed a playlist carrying only the name, source, order, repeat mode and
		// owner; tracks are not added here but named by the resource array ids in the intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio28410/radio_playlist_221868_137436_28410";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.owner = this.getClass().getName();
		Radio28410_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28410_track_files);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28410_track_titles);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio28410_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28410_track_types);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28410_playlist.json");
		// The manager saves the file itself, which is why the EXPANDED branch does not save; the
		// refresh indicator stays until EXPANDED or ERROR_EXPANDING arrives.
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	/**
	 * The adapter is created once and then only given the new playlist, and the list scrolls back
	 * to the position saved by savePlaybackState.
	 */
	private void refreshTrackList() {
		// Apply playlist to the list using an adapter.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// Create new adapter.
				recyclerView.setAdapter(new PlaylistAdapter(
							this, this, this, playlist, R.layout.audio_list_row_radio28410));
			}
			else {
				// Update existing adapter with new playlist.
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			startSyncTask();
			// A pending auto-play starts track 0 when the service is stopped, or paused on a
			// different playlist; the request is cleared either way.
			if (autoPlayPending && (playlist != null) && (audioService != null)) {
				boolean currentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentList)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Walks the list against the bound cache service, replacing a walk still running.
	private void startSyncTask() {
		// Cancelling the old walk keeps two walks from writing the same cache states.
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	private Playlist.PlaylistMode getPlaylistOrder() {
		Playlist.PlaylistMode mode = null;
		// The order comes from the playlist, then the service, else SEQUENTIAL.
		if (mode == null) {
			// The playlist's own mode is returned as it is, even when that mode is null.
			if (playlist != null) {
				mode = playlist.playlistMode;
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row (0 when none is) plus the playlist state and current
	 * track; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", index);
					if (playlist != null) {
						prefsEdit.putString("playerState",
									playlist.state.name());
						prefsEdit.putInt("currentTrack",
									playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Moves the playlist cursor first, then takes the item from the adapter; without an adapter or
	 * item nothing is sent. The title view is cleared so syncWithService writes the new title.
	 */
	private void playTrack(final int index) {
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
				Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
				);
				intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", index);
				startService(intent);
				titleView = null;
				// When unbound, the play intent is also used to bind, and the connection callback
				// syncs later; when bound, the screen syncs now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncWithService();
				}
			}
		}
	}

	/**
	 * Clears the task and pending item at once, so a later cancel of dialog 3 does nothing, and
	 * posts the rest to the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Only a real result is detailed: a song title is appended after a blank line,
					// and the status line reads online for a nonzero status, followed by current,
					// peak and maximum listeners and bitrate, one per line.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						String shoutcast = (info.status != 0)
									? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_peak_listeners,
									info.peakListeners);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_max_listeners,
									info.maxListeners);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_bitrate,
									info.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Artist, album and year are blanked for every item, so dialog 2 hides those
					// rows.
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * When the service holds a list that does not match ours, it is replaced only if it is the
	 * same as the new list; then the new list's cursor is set to the service's current track,
	 * found by the service's index, then by item, then by URI. The service's playback state is
	 * copied over before the new list is handed in.
	 */
	private void updateServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.verify();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// Preserve current track if possible.
					int found = serviceList.getCurrentIndex();
					if ((found == -1)
								|| !AudioItem.areSame(serviceList.getItem(found), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							found = newPlaylist.indexOfItem(oldItem);
							if (found == -1) {
								found = newPlaylist.indexOfUri(oldItem.uri);
							}
						}
						else {
							found = -1;
						}
					}
					if (newPlaylist.isValidIndex(found)) {
						newPlaylist.setCurrentIndex(found);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Updates both the activity's list and the service's list, then persists the order under
	 * PLAYLIST_MODE; a toast follows only for a non-empty message.
	 */
	private void setPlaylistOrder(final Playlist.PlaylistMode newOrder, final String message) {
		if (playlist != null) {
			playlist.playlistMode = newOrder;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.playlistMode = newOrder;
		}
		SharedPreferences prefs = getSharedPreferences(
					"com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("PLAYLIST_MODE", newOrder.name());
				prefsEdit.commit();
			}
		}
		// Notify user, if message exists.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same as setPlaylistOrder for the repeat mode, stored under REPEAT_MODE; the service gets it
	 * through its setter.
	 */
	private void setRepeatMode (final Playlist.RepeatMode newMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences(
					"com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", newMode.name());
				prefsEdit.commit();
			}
		}
		// Notify user, if message exists.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button value passed in.
	 */
	private void showChoiceDialog(final String message, final DialogInterface.OnClickListener listener,
				final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
	}

	private void setTimeText(final String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text survives until a
	 * view exists.
	 */
	private void setTrackTitle(final String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * The playlist goes to the manager through its static setter before SAVE starts, so the
	 * manager saves this list.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent(
					"com.mivorio.dev137436.app221868.Radio28410.PlaylistManager.action.SAVE",
					null,
					this,
					Radio28410_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28410_playlist.json");
		Radio28410_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Acts only when the service holds our playlist. The title is rewritten only when titleView
	 * was cleared, and the progress updater is started when the service is playing and the time
	 * view exists.
	 */
	private void syncWithService() {
		if ((audioService != null) && isServicePlayingPlaylist()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int offset = audioService.getPosition();
				if (offset != -1) {
					setTimeText(TimeFormatter.format(offset));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && (timeView != null)) {
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause swap places: pause shows only while playing our playlist, play shows in every
	 * other case.
	 */
	private void updateControlButtons(final boolean isPlaying) {
		boolean isAudioPlaying = (isPlaying && isServicePlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isAudioPlaying) {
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
			if (isAudioPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The expanded action view serves as the progress indicator.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		}
		else {
			// Show it once the menu item exists.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Needs mounted external storage and a non-live item; a ringtone also needs phone service. The
	 * item, playlist folder and sound type go to SetRingtoneService, whose result arrives as a
	 * broadcast.
	 */
	private void setAsSound(final int itemIndex, final int audioType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Start a service to do the work.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
									getString(R.string.unable_to_set_live_stream,
									soundTypeName(audioType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (hasPhoneService() || (audioType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", audioType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
						soundTypeName(audioType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every call in this class passes one of the three RingtoneManager types; any other value
	 * throws.
	 */
	private String soundTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Records the request first so the permission callbacks can finish it. Without the storage
	 * permission a rationale dialog or a direct request follows, using menuId as the request code;
	 * with it the sound is set at once.
	 */
	private void handleStoragePermission(final int menuId, final int itemIndex) {
		pendingPermissionType = menuId;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(Radio28410.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio28410.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(final DialogInterface dialog,
											final int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE :
											// Try requesting permission again.
											ActivityCompat.requestPermissions(
														Radio28410.this,
														new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
														},
														pendingPermissionType);
											break;
										case DialogInterface.BUTTON_NEGATIVE :
											pendingPermissionType = -1;
											pendingItemIndex = -1;
											break;
										default :
											pendingPermissionType = -1;
											pendingItemIndex = -1;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(final DialogInterface dialog) {
										pendingPermissionType = -1;
										pendingItemIndex = -1;
									}
								});
			}
			else {
				ActivityCompat.requestPermissions(Radio28410.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							menuId);
			}
			// Not permitted; wait and see if the granted permission causes
			// onRequestPermissionsResult() to be called.
		}
		else {
			switch (menuId) {
				case 1 :
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 :
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default :
					break;
			}
			// No permission is pending any more.
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Reuses one Toast, so a second message quickly after the first updates the same toast.
	 */
	private void showToast(final String message) {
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

	private boolean isServicePlayingPlaylist() {
		return ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A missing telephony manager is treated as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so this is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Require WRITE_SETTINGS permission on API 23+.
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Records the request, then asks the user; OK opens the system screen with request code 50,
	 * handled in onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int menuId, final int itemIndex) {
		pendingPermissionType = menuId;
		pendingItemIndex = itemIndex;
		showChoiceDialog(
					getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog,
									final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE :
									// Open the system screen to grant the permission.
									Intent writeSettingsIntent = new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);
									writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
									startActivityForResult(writeSettingsIntent, 50);
									break;
								case DialogInterface.BUTTON_NEGATIVE :
									pendingPermissionType = -1;
									pendingItemIndex = -1;
									break;
								default :
									pendingPermissionType = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						});
	}

	/**
	 * Null counts as not new.
	 */
	private boolean hasNewBadHtml(final String uri) {
		return ((uri != null) && !uri.equals(lastBadHtml));
	}

	/**
	 * Needs a bound cache service and a non-empty URI; checks that the cached file is on disk.
	 * CacheSyncTask calls this from its background thread.
	 */
	private boolean isFileCached(final String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
					&& new File(audioCacheService.getFilePath(uri)).exists();
	}
}
