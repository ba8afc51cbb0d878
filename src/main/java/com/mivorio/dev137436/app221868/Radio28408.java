package com.mivorio.dev137436.app221868;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio28408 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context menu group ids. onContextMenuCreated passes one as the group id and the row index as
	 * the item id, so onContextItemSelected switches on the group and reads the row back from
	 * getItemId.
	 */
	private final static int CONTEXT_DOWNLOAD_TRACK = 11;
	private final static int CONTEXT_DOWNLOAD_TRACK_NO_AUTOPLAY = 12;
	private final static int CONTEXT_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_PLAY_TRACK = 14;
	private final static int CONTEXT_ALARM = 3;
	private final static int CONTEXT_NOTIFICATION = 2;
	private final static int CONTEXT_PAUSE = 16;
	private final static int CONTEXT_RESUME = 15;
	private final static int CONTEXT_RINGTONE = 1;
	private final static int CONTEXT_SHARE = 4;
	private final static int CONTEXT_STOP = 17;
	private final static int CONTEXT_RESTART = 18;
	private final static int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_REMOVE_CACHED_FILE = 19;

	/**
	 * These codes do two jobs: they are the sound type handed to setSoundWithPermission, and they
	 * are the runtime-permission request code. Both setSoundWithPermission and
	 * onRequestPermissionsResult map them onto the matching RingtoneManager type.
	 */
	private final static int PERMISSION_REQUEST_RINGTONE = 1;
	private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen that requestSettingsPermission opens;
	 * onActivityResult matches on it to resume the parked sound request.
	 */
	private final static int REQUEST_CAN_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog path:
	 * DIALOG_GETTING_TRACK_INFO shows a spinner while metadata is fetched, and DIALOG_TRACK_INFO
	 * shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening to
	 * long. It is the maximum age of a saved expanded playlist that loadPlaylist asks the manager
	 * to accept.
	 */
	private final static long MAX_EXPANDED_PLAYLIST_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // one day

	private static boolean IS_VIRTUAL_PLAYLIST = true;
	/**
	 * Static checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ActivityParentChecker parentNavigation = new MivorioActivity.ActivityParentChecker();

	/**
	 * -1 means not resolved yet; onCreate fills it from ColorUtils, and the share paths use its
	 * label as the fallback text.
	 */
	int themeColor = -1;

	/**
	 * The parked sound request that must survive the permission dialogs and the settings screen;
	 * -1 in either field means nothing is pending, and each outcome path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved in
	 * instance state and compared with the no_track string by the receivers.
	 */
	private String statusText;
	private Toast toast = null;

	/**
	 * Starting tints for the control icons and text; applyThemeColor overwrites both, first from
	 * onCreate and again whenever a toolbar swatch arrives.
	 */
	private int themeTint = 0xDFFFFFFF;
	private int themeTintAlt = 0xDFFFFFFF;
	private int toolbarColor;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connecting and onStop unbinding it; onStart binds only while
	 * it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * At most one sync runs; startCacheSyncTask cancels the previous task before starting a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * serviceStarting covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind twice; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Each flag gates both the context menu entry and the action behind it, so an entry for a
	 * disabled feature does nothing even if it arrives.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareOptionEnabled = false;
	/**
	 * Flipped on every blinkTask tick, so the time label alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; track-info
	 * results from background tasks reach the UI through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * When true, the first track is played as soon as both the playlist and the service are
	 * available, in onServiceConnected or refreshList; onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when the activity is about to be recreated for a configuration change, and reset in
	 * onPause.
	 */
	private boolean configChanging;
	private TextView timeCurrentView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// parts of UI that change dynamically
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, so refresh animations requested
	 * before then are deferred through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested while the menu item did not exist yet;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The activity's playlist. When the service plays an equal list, onServiceConnected swaps in
	 * the service's own instance so that index and state stay shared.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistCache cacheInfo;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// dialog
	private View trackInfoView;
	/**
	 * Content of the track-info dialog, kept in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True while the info dialog is meant to be on screen; both OK and cancel clear it, so a
	 * dismissed dialog is not restored.
	 */
	boolean showingTrackInfo;
	/**
	 * The metadata fetch in flight. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and showTrackInfo clears it once a result arrives.
	 */
	Cancelable getTrackInfoTask;
	/**
	 * The track whose info is being fetched; it is parcelled into instance state, so a recreated
	 * activity restarts the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * A live URL equal to this skips the network metadata fetch and shows empty Shoutcast info;
	 * the value is saved and restored with instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Display rotation recorded in onCreate; stays -1 when no default display is available.
	 */
	private int rotation = -1;

	/**
	 * On connect, the service's playlist decides the outcome. If it is non-empty and equal to
	 * ours, ours is replaced by the service's instance. If it is null or empty, ours is pushed to
	 * the service. If it is a different non-empty list, the service is left alone. Any pending
	 * auto-play then starts track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through a reference whose get can yield null, which
			// is why every later use checks audioService.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			refreshNowPlaying();
			// Restarts the pause blink after a rebind, since onStop stopped it while the service
			// stayed paused.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						// Auto-start is switched off whenever this screen hands its playlist to
						// the service, so a handover alone does not begin playback.
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Points the cache service at this screen's own cache file before the sync reads from
			// it, then reconciles the row marks at once.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile("Radio28408_cache.dat");
			}
			startCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheInfo = null;
		}
	};

	// toggles the visibility of the current time while paused
	private PeriodicTimer blinkTask = new PeriodicTimer(new Runnable() {
		@Override
		public final void run() {
			// Callers that stop the timer also set the label visible again, because a tick may
			// have left it invisible.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reschedules itself only while the service reports
	 * playing, so the loop ends on its own after a pause or stop. A position of -1 means the
	 * service has none, and the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// Example: a position of 75000 is formatted by TimeFormatter and shown while
					// the seek bar moves to 75000.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio28408.this.progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(Radio28408.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The title view is looked up lazily and cached. playTrack and onStop reset the cache to null,
	 * which is also the signal refreshNowPlaying uses to rewrite the title.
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

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Turns a RingtoneManager type into its user-facing label for error toasts; any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Builds the share and now-playing text. Example: title "Song", no artist, album "Live", year
	 * "1999" gives "Song (Live, 1999)". For a URL item, a space and the uri are appended. With no
	 * title, only the uri is used, or nothing. The result is always wrapped in the listening_to
	 * format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Commas appear only between fields that are present, so a missing artist does not
				// leave a leading ", ".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.isUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onContextMenuCreated(ContextMenu menu, int rowid) {
		// Rows outside the playlist get no header and no entries; a null item at a valid row still
		// gets the sound and share entries, under the generic title.
		Playlist p = playlist;
		if (p != null && p.isValidIndex(rowid)) {
			AudioItem item = p.getItem(rowid);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, rowid, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check setTrackAsSound makes
			// before starting the ringtone service.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(CONTEXT_RINGTONE, rowid, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_NOTIFICATION, rowid, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_ALARM, rowid, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_SHARE, rowid, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Moves the local playlist cursor first, even when nothing can play yet. Playback then starts
	 * only if the adapter has an item at that row and the service is known. The service gets the
	 * whole playlist plus a play intent carrying the row index, and it is bound if no binding
	 * exists yet.
	 */
	private void playTrack(int position) {
		Playlist p = playlist;
		if (p != null) {
			p.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null ? adapter.getItem(position) : null);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			sendIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", position);
			startService(sendIntent);

			// Clearing the cached view makes the next refreshNowPlaying write the new track's
			// title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(sendIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshNowPlaying();
			}
		}
	}

	/**
	 * Shows pause only when forcePlay is true and the service is playing this screen's playlist;
	 * in every other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean forcePlay) {
		boolean playing = forcePlay && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, giving the maximum age it
	 * will accept. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * NOT_LOADED falls back to refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent service = new Intent("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.action.LOAD", null, this, Radio28408_PlaylistManager.class);
		service.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28408_playlist.json");
		service.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(service);
	}

	/**
	 * Registers a trackless playlist shell, with name, mode and owner, as the manager's current
	 * playlist, then asks the manager to expand it from the four resource arrays and save the
	 * result. The refresh animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
	 * stops it.
	 */
	private void refreshPlaylist() {
		Intent service = new Intent("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28408_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio28408/radio_playlist_221868_137436_28408";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.owner = getClass().getName();

		Radio28408_PlaylistManager.setCurrentPlaylist(builder.build());

		service.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28408_track_files);
		service.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28408_track_titles);
		service.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28408_track_descriptions);
		service.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28408_track_types);
		service.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28408_playlist.json");
		service.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		startRefreshAnimation();
	}

	/**
	 * Hands a freshly loaded list to the service without losing its place. If the service's list
	 * already matches, only its playback state is copied. If it is an equal but not matching list,
	 * the current index is carried over. If it is an unrelated list, the method returns and the
	 * service is untouched. If the service has no list, the new one is handed over directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only when it still points at the
					// service's current item; otherwise the item is searched in the new list,
					// first by identity and then by uri. Example: a current uri found at row 4
					// sets index 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one past the new list's end, leaves the new list's cursor
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing;
	 * null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Always OFF. It is the fallback for the repeat button when there is no playlist, and it is
	 * the mode forced onto every playlist the manager loads or expands.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * True only when the service is known and holds a playlist equal to this screen's; most UI
	 * reactions to service state are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Needs the cache service to resolve the local path; with no service or an empty url the
	 * answer is false.
	 */
	private boolean cachedFileExists(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	// starts the refresh animation, or defers it until the menu item exists
	private void startRefreshAnimation() {
		// expandActionView on the refresh item is what shows the progress animation; without the
		// item the request waits in startProgressWhenReady.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Also clears the deferral, so a menu created later does not start a stale animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates title, time and buttons only when the service plays this playlist. The title is
	 * written only when the cached view was reset, and the once-a-second polling starts when the
	 * service reports playing. An idle service resets the time to 0:00.
	 */
	private void refreshNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int ID = v.getId();
			if (ID == R.id.play) {
				if (audioService != null) { // prevent click before service started
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent sendIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The extras carry the row to start and the player type 3 that this screen
					// writes into audioService.playerType everywhere.
					sendIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					sendIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
					startService(sendIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (ID == R.id.pause) {
				if (audioService != null) {
					Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(sendIntent);
				}
			} else if (ID == R.id.stop) {
				if (audioService != null) {
					Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(sendIntent);
				}
			} else if (ID == R.id.prev) {
				// When the service is on another list, only the local cursor moves and the rows
				// are redrawn, so the highlight changes without touching playback.
				if (isPlayingPlaylist()) {
					Intent sendIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(sendIntent);
				} else {
					Playlist p = playlist;
					if (p != null) {
						p.moveToPrevious();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (ID == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent sendIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(sendIntent);
				} else {
					Playlist p = playlist;
					if (p != null) {
						p.advance(Playlist.AdvanceType.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (ID == R.id.indicator_shuffle) {
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (ID == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
				// from the playlist's current mode, or from getRepeatMode without a playlist.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				switch (repeatMode) {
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
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					handled = true;
					break;

				// Only downloadable, non-live tracks are fetched. With the cache service bound it
				// is called directly; otherwise a DOWNLOAD intent starts the service with the uri
				// and the autoplay extra set to true.
				case CONTEXT_DOWNLOAD_TRACK:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true);
							} else {
								Intent service = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", track.uri);
								service.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
								startService(service);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;

				// Same path as CONTEXT_DOWNLOAD_TRACK, but with autoplay set to false, and without
				// the analytics calls.
				case CONTEXT_DOWNLOAD_TRACK_NO_AUTOPLAY:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, false);
							} else {
								Intent service = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", track.uri);
								service.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
								startService(service);
							}
						}
					}

					handled = true;
					break;

				case CONTEXT_PLAY_TRACK:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case CONTEXT_RESUME:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				// Acts only when the row is the current track of the list the service is playing;
				// a pause or stop picked for any other row is swallowed.
				case CONTEXT_PAUSE:
					if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					handled = true;
					break;

				case CONTEXT_STOP:
					if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					handled = true;
					break;

				// For the playing row the service rewinds and the saved cache progress is reset to
				// 0. For any other row only the cache progress is reset. The rows are redrawn only
				// when something changed.
				case CONTEXT_RESTART:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.rewind();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;

				// With settings writable the flow goes straight to the storage-permission step;
				// otherwise the system write-settings screen is requested first, and
				// onActivityResult continues from there.
				case CONTEXT_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_REQUEST_ALARM, index);
						} else {
							requestSettingsPermission(PERMISSION_REQUEST_ALARM, index);
						}
					}
					handled = true;
					break;

				case CONTEXT_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						} else {
							requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						}
					}
					handled = true;
					break;

				case CONTEXT_REMOVE_CACHED_FILE:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.uri);
							} else {
								Intent service = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", track.uri);
								startService(service);
							}
						}
					}

					handled = true;
					break;

				case CONTEXT_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, index);
						} else {
							requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
						}
					}
					handled = true;
					break;

				// The share text is built from the chosen row; if it comes out empty, the theme
				// color label is used instead.
				case CONTEXT_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String buffer = buildNowPlayingText(track);
								if (buffer.length() == 0) {
									buffer = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, buffer);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				// Parks the track and shows the progress dialog; the fetch itself starts in
				// onPrepareDialog, which runs every time the dialog is shown.
				case CONTEXT_TRACK_INFO:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.type.isLive();
							pendingTrack = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				default:
					break;
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls before the buttons are looked up, restores dialog and menu state, then
	 * settles the playlist. Without a load in progress, expandable arrays go to the manager and
	 * plain arrays are built at once. During a load, only flags and the animation are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio28408_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing, it is hidden so the empty slot takes no space.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		// Later code calls recyclerView.getAdapter() without null checks, so the layout must
		// contain the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ColorUtils.getColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrack != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is shown at once, before the service reconnects and supplies the
			// current text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;
		// A load already running from an earlier instance is not restarted; this instance waits
		// for that load's broadcast instead.
		if (!Radio28408_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28408_track_types,
					R.array.Radio28408_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // refresh will start action animating
				// until action ready
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0
						: MAX_EXPANDED_PLAYLIST_AGE_MILLISECS);
			} else { // build playlist from resources immediately
				// The non-expandable path builds the full playlist from the four resource arrays
				// and fills the list at once, without a manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio28408/radio_playlist_221868_137436_28408";
				builder = builder
						.addTracks(this,
								R.array.Radio28408_track_files,
								R.array.Radio28408_track_titles,
								R.array.Radio28408_track_descriptions,
								R.array.Radio28408_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playlistMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.owner = getClass().getName();

				playlist = builder.build();
				refreshList();
			}
		} else {
			// After recreation these flags came from the saved state; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) { // playlist is already being loaded
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28408_track_types,
						R.array.Radio28408_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio28408_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColor resolve the tint from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (getTrackInfoTask != null) {
							getTrackInfoTask.cancel(true);
							getTrackInfoTask = null;
							pendingTrack = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getTrackInfoTask != null) {
			getTrackInfoTask.cancel(true);
			getTrackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String buffer = "";
		Intent shareIntent = null;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePosition();
				refreshPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						// The service's no_track placeholder is left out, so the fallback label is
						// used instead.
						if (!trackTitle.equals(getString(R.string.no_track))) {
							buffer = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isUrl()) {
						if (buffer.length() > 0) {
							buffer += " ";
						}
						buffer += track.uri;
					}
				} else if (playlist == null || playlist.getCurrentIndex() == -1) {
					buffer = "";
				} else {
					AudioItem track = playlist.getCurrentItem();
					buffer = buildNowPlayingText(track);
				}

				if (buffer.length() == 0) {
					buffer = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, buffer);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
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
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted, because the restored offset can be applied only
							// after the description has been laid out.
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLive()) {
					// A live URL equal to lastBadHtml skips the network fetch and shows the dialog
					// with empty Shoutcast info.
					if (isNewHtml(track.uri)) {
						pendingTrack = track;
						MetadataTask metadataTask = new MetadataTask(new Radio28408_TrackInfoResultListener(this, track));
						getTrackInfoTask = metadataTask;
						metadataTask.execute(new String[] { track.uri });
					} else {
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = track;
					TrackInfoListener listener = new Radio28408_TrackInfoLoadedListener(this, track);

					if (track.isAsset()) {
						AssetInfoTask parser = new AssetInfoTask(listener);
						getTrackInfoTask = parser;

						try {
							String url = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A playlist folder prefixes the asset path; for example, folder
							// "radio" and uri "a.mp3" open "radio/a.mp3", while a null or empty
							// folder opens "a.mp3".
							String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							parser.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException ioex) {
							// A missing asset clears the fetch state and posts the info display
							// anyway, using the fields the track itself carries.
							ioex.printStackTrace();

							getTrackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Radio28408_ShowTrackInfoRunnable(this, track));
							}
						}
					} else {
						HttpMetadataTask infoTask = new HttpMetadataTask(listener);
						getTrackInfoTask = infoTask;
						infoTask.execute(new String[] { track.uri });
					}
				}
			} else {
				// With no parked track, for example after a cancel, the progress dialog is removed
				// at once and a toast says the info could not be had.
				if (handler != null) {
					handler.post(new Radio28408_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio28408_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_EXPANDED_PLAYLIST_AGE_MILLISECS);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/** Called when the activity is becoming visible to the user. */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent sendIntent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this,
					AudioService.class);
			sendIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
			bindService(sendIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshNowPlaying();
	}

	/** Called when the activity is no longer visible to the user. */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio28408_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		if (blinkTask != null) {
			blinkTask.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's state
	 * name and current index; refreshList reads listIndex back. commit writes synchronously.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	/**
	 * Creates the adapter the first time and swaps the playlist in on later calls, then restores
	 * the scroll row, reconciles the cache marks and runs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio28408);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int scrolledPosition = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrolledPosition);
				}
			}
			startCacheSyncTask();

			if (autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist. Auto-play is consumed either way.
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Reconciles the cache marks with the bound cache service, replacing a run still going.
	private void startCacheSyncTask() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.radio = this;
		cacheTask.execute();
	}

	/**
	 * Returns the local playlist's mode, else the service's mode, else SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * The playlist is passed to the manager through its static current-playlist slot, which must
	 * be set before the SAVE intent runs.
	 */
	private void savePlaylist() {
		Intent service = new Intent("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.action.SAVE", null, this, Radio28408_PlaylistManager.class);
		service.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28408_playlist.json");
		Radio28408_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	/**
	 * Parks the request, then checks storage permission. If it is missing, either a rationale
	 * dialog leads to the request or the request is made directly, and onRequestPermissionsResult
	 * finishes the job. If it is granted, the sound is set at once and the parked pair is cleared.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The parked code is reused as the request code, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Radio28408.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case PERMISSION_REQUEST_RINGTONE:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestSettingsPermission(int type, int index) {
		pendingRequestCode = type;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
						startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Applies the mode to the service and to the local playlist, persists its name under
	 * REPEAT_MODE, and shows a toast only when a message is given; the menu entries pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist object, since these may
	 * be different instances, and persists it under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.playlistMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = shuffleMode;
		}

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Rejects the request with a toast when external storage is not mounted, the row is invalid,
	 * the track is live, or a ringtone is asked for on a device without telephony. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}

				if (track != null) {
					if (track.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", track);
						service.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(service);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Below API 23 settings writes need no runtime grant, so the answer is always true there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// lacking it.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio28408_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		return parentNavigation.isReachable(this, "material");
	}

	private static String getEventName() {
		// Lower-cases "Radio" and gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * One listener serves both buttons and branches on which, so its negative branch and the
	 * cancel listener must both clear the parked request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog confirmDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();

		confirmDialog.show();
	}

	/**
	 * Called with a fetch result or a fallback. The fetch state is cleared at once, and the UI
	 * work is posted through the handler. The posted work removes the progress dialog, fills the
	 * dialog fields and shows the info dialog. Artist, album and year are always emptied, so their
	 * sections stay hidden.
	 */
	void showTrackInfo(AudioItem track, ShoutcastInfo shoutcastInfo) {
		getTrackInfoTask = null;
		pendingTrack = null;

		final AudioItem finalTrack = track;
		final ShoutcastInfo info = shoutcastInfo;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					final String delimiter = System.getProperty("line.separator");
					// The comparison is by identity with ShoutcastInfo.empty(), so only that exact
					// instance is treated as having no server data.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String infoName = info.getSongTitle();
						if (infoName.length() > 0) {
							// Example: station title "Jazz" and song "Blue" give "Jazz", a blank
							// line, then "Blue".
							trackInfoTitle = finalTrack.title + delimiter + delimiter + infoName;
						} else {
							trackInfoTitle = finalTrack.title;
						}
						// Any non-zero status reads as online; the listener, peak, maximum and
						// bitrate lines come from the info fields in that order.
						trackInfoShoutcast = ""
								+ (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ delimiter
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = finalTrack.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalTrack.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(finalTrack.uri);
				}
			});
		}
	}

	/**
	 * Reconciles the cache service's per-track states with what is actually playing. onPreExecute
	 * snapshots the list and services on the UI thread, doInBackground walks every row until it
	 * finishes or is cancelled, and onPostExecute redraws the rows when something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio28408 radio;
		Playlist playlist;
		AudioCacheService audioCacheService;
		AudioService audioService;

		@Override
		protected final void onPreExecute() {
			// The walk works on the list and services as they are when it starts.
			playlist = radio.playlist;
			audioCacheService = radio.audioCacheService;
			audioService = radio.audioService;
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (playlist != null && audioCacheService != null) {
				// Both settings are read once per run, so a change during the walk takes effect on
				// the next sync.
				boolean removeFiles = CacheSettings.isDeleteOnLowSpace();
				boolean staySynced = CacheSettings.isDownloadEnabled();
				if (audioService != null) {
					boolean matched = playlist.isSameAs(audioService.getPlaylist());
					// When the service is on another list, no row can count as current, and every
					// PLAYING or STREAMING mark is reset below.
					AudioItem currentTrack = matched ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String url = track.uri;
							boolean onListLocation = track.isSameAs(currentTrack);
							if (audioCacheService.hasItem(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A completed flag is cleared only when the setting is on and the
								// cached file no longer exists; with it off, the entry is kept.
								if (cacheItem.completed && removeFiles && !radio.cachedFileExists(url)) {
									audioCacheService.setCompleted(url, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With downloads enabled, a queued entry is requested again
								// without autoplay, but only for downloadable, non-live tracks.
								if (staySynced && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLive()) {
										audioCacheService.download(track.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!matched || !onListLocation)) {
									audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row is marked STREAMING, PLAYING or PAUSED from the
							// service's state, and changed is set each time, so the rows redraw on
							// every sync while a track is active.
							if (matched && onListLocation) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service, only completion flags are checked against the
					// files on disk.
					int count = playlist.size();
					changed = false;
					for (int position = 0; position < count && !isCancelled(); position++) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String url = track.uri;
							if (audioCacheService.hasItem(url) && audioCacheService.getItem(url).completed
									&& removeFiles && !radio.cachedFileExists(url)) {
								audioCacheService.setCompleted(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService audioCacheService = this.audioCacheService;
				}
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// Runs on the UI thread, and a cancelled run never redraws.
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int theme_tint) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(theme_tint);
	}

	/**
	 * Works out the tint and a highlight variant from the toolbar theme, or takes the given color,
	 * and applies the tint to the play, pause and stop icons and to the title and time text.
	 */
	private void applyThemeColor(int defaultColor) {
		if (defaultColor == -1) {
			int themeTintAttr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeTintAttr != 0) {
				themeTint = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeTintAttr));
			}
		} else {
			themeTint = defaultColor;
		}
		themeTintAlt = themeTint;

		// The highlight is derived from whichever tint was chosen above; if no toolbar theme
		// resolves, it equals the tint.
		int themeTintAttr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeTintAttr != 0) {
			themeTintAlt = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, themeTintAttr), themeTint);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeTint);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another list's events do not change these controls.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
					// The state extra must be one of the PlaybackState names, because valueOf
					// fails on anything else, including null.
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the new title and the pause button, stops any blink, and
						// resets progress to zero before audio starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTask != null && timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						case Stopped:
							if (seekBar == null) {
								// The seek bar is looked up only here; onStop drops it again.
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTask != null && timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// After a stop, the title is blanked unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							refreshNowPlaying();
							updatePlayPauseButtons(true);
							if (blinkTask != null && timeCurrentView != null) {
								blinkTask.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused shows the play button and starts blinking the time label until
						// another state stops it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								blinkTask.start();
							}
							break;

						default:
							break;
					}

					// The rows redraw after every state change so each row's play or pause
					// indicator follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekProgress = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekProgress);
						setTimeText(TimeFormatter.format(seekProgress));
					} else {
						int seekProgress = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekProgress));
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes no_track. When the service is stopped and the title is
					// not no_track, the text is blanked, which matches the Stopped handling above.
					String buffer = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");

					if (buffer == null || buffer.length() == 0) {
						buffer = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						buffer = "";
					}

					setTrackTitle(buffer);
				} else if (!"com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
					String buffer = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
					if (buffer != null) {
						setTrackTitle(buffer);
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
			} else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// serviceRunning is decided before the playlist is replaced: it is true when the
			// service holds no list or one equal to the current list, and only then does the new
			// list go to the service.
			boolean serviceRunning = audioService != null;
			if (serviceRunning && audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
				serviceRunning = false;
			}

			// A loaded list takes the forced repeat mode and the current playlist mode, is synced
			// to the service, fills the rows and is saved again. The title and pause blink then
			// follow the service.
			if ("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist loaded = Radio28408_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (serviceRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshNowPlaying();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, for example one older than the age limit, falls back to a
				// full expansion.
				refreshPlaylist();
			} else if ("com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist expanded = Radio28408_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (serviceRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app221868.Radio28408.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be a PlaylistStatus name, because valueOf fails on any
					// other value.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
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
}
