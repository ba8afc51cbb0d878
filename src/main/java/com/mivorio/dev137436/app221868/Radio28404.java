/*
 * Runs a radio screen that shows a playlist, drives a bound playback service and a bound cache
 * service, and keeps the list, the transport controls and the cache records in step with both. The
 * list is either built at once from resource arrays or loaded and expanded by a separate playlist
 * manager service. That manager answers with broadcasts, and PlaylistManagerReceiver turns them
 * into a new playlist that is handed on to the playback service. Playback state, position and
 * now-playing text arrive as broadcasts in AudioServiceReceiver, which acts only while the service
 * is playing this activity's list. Row context menus lead to ringtone setting through two
 * permission steps, sharing, a track info dialog and cache actions. Services are bound and
 * receivers registered in onStart and released in onStop, so the service fields can be null before
 * the first connection.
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
 * Implements the click listener for the transport buttons and the adapter's row click and context
 * menu callbacks, so updatePlaylistView can pass this activity to the adapter as all three
 * listeners.
 */
@SuppressWarnings("JavaDoc")
public class Radio28404 extends MivorioActivity
        implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/*
Preferences keys
 */
	public static final String PREF_KEY_LIST_INDEX = "listIndex";
	/**
	 * Written by savePlaybackPrefs from the list's current index, next to the list index and the
	 * player state, in the activity's private preferences; only the list index is read back, in
	 * updatePlaylistView.
	 */
	public static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
	public static final String PREF_KEY_PLAYER_STATE = "playerState";

	/*
Permission request codes
 */
	static final int REQUEST_ALLOW_WRITE_SETTINGS_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve both as storage-permission request codes and as the pending action
	 * remembered across the write-settings step; each one maps to exactly one RingtoneManager
	 * type.
	 */
	static final int REQUEST_ALLOW_WRITE_SETTINGS_NOTIFICATION = 2;
	static final int REQUEST_ALLOW_WRITE_SETTINGS_ALARM = 3;
	/**
	 * Request code for the system write-settings screen started with startActivityForResult;
	 * onActivityResult uses it to resume the remembered action once the screen closes.
	 */
	static final int REQUEST_ALLOW_WRITE_SETTINGS = 50;

	/*
Context menu groups
 */
	static final int PL_CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids tell onContextItemSelected which action an entry stands for, while the item id of
	 * the same entry carries the playlist position.
	 */
	static final int PL_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	static final int PL_CONTEXT_MENU_GROUP_ALARM = 3;
	static final int PL_CONTEXT_MENU_GROUP_SHARE = 4;
	static final int PL_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	static final int PL_CONTEXT_MENU_GROUP_DOWNLOAD = 11;
	static final int PL_CONTEXT_MENU_GROUP_CACHE_NO_LISTEN = 12;
	static final int PL_CONTEXT_MENU_GROUP_STOP_CACHE_DOWNLOAD = 13;
	static final int PL_CONTEXT_MENU_GROUP_PLAY = 14;
	static final int PL_CONTEXT_MENU_GROUP_LISTEN = 15;
	static final int PL_CONTEXT_MENU_GROUP_PAUSE = 16;
	static final int PL_CONTEXT_MENU_GROUP_STOP = 17;
	static final int PL_CONTEXT_MENU_GROUP_RESET = 18;
	static final int PL_CONTEXT_MENU_GROUP_CLEAR_CACHE_DOWNLOAD = 19;

	private static boolean autoStart = true;

	/*
    Dialogs
 */
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for the showDialog API: the progress dialog comes first and its onPrepareDialog
	 * starts the metadata fetch, then showTrackInfo removes it and shows the info dialog.
	 */
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/*
    Parent class checker
 */
	private static MivorioActivity.ActivityParentChecker themeHelper = new MivorioActivity.ActivityParentChecker();

	/*
    File defines
 */
	private static final String PLAYLIST_FILENAME = "Radio28404_playlist.json";
	/**
	 * PLAYLIST_FILENAME goes with every load, save and expand request to the playlist manager;
	 * this name is passed to selectFile on the cache service as soon as it connects.
	 */
	private static final String DOWNLOAD_DATA_FILENAME = "Radio28404_cache.dat";

	/*
    Theme colour
 */
	int themeColor = -1;

	/*
    Current playlist index
 */
	private int pendingItemIndex = -1;

	/*
    Current pending request code
 */
	private int pendingRequestCode = -1;

	/*
	Playlist interface
 */
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved with
	 * the instance state and compared with the no-track string to decide whether a stopped player
	 * blanks the title.
	 */
	private String statusText;

	/*
	Playlist UI
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used by savePlaybackPrefs to save the first fully visible row and by updatePlaylistView to
	 * scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/*
	Player UI
	 */
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setCurrentTimeText; the blink timer toggles its visibility to mark a
	 * paused player.
	 */
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Set only by resetSeekBar and cleared in onStop; while it is null the position updates change
	 * only the time text.
	 */
	private SeekBar seekBar;

	/*
	Colours and effects
	 */
	private int toolbarColor;
	private PlayerMode streamType = PlayerMode.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of the shown one instead of stacking
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyToolbarColors from the toolbar theme or from the swatch
	 * accent colour.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/*
	Service interfaces
 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * serviceStarting is set when a bind is requested and serviceBound once the connection
	 * arrives; onStart binds only when both are false, so a bind still under way is not repeated.
	 */
	private boolean serviceStarting = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private PlaylistCache playlistCache;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/*
	Async task interface
	 */
	Cancelable trackInfoTask;
	/**
	 * The running cache walk; startCacheStatusTask cancels it before starting another one, and
	 * onStop cancels it.
	 */
	private CacheStateSyncTask cacheStateTask;

	/*
	UI state
 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's text, read from the view when state is saved and
	 * reapplied in onPrepareDialog after a restart.
	 */
	int trackInfoScrollY;
	/**
	 * Set when startRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * starts the progress once the item has been found.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * True for an expandable list; onCreateOptionsMenu keeps the refresh item only while it is
	 * set.
	 */
	private boolean refreshPending;

	/*
	Context menu flags
 */
	private boolean ringtoneAllowed = false;
	/**
	 * Each flag gates both the matching context menu entry and its handler in
	 * onContextItemSelected.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;

	/*
	Stream URL for which no track info is fetched again
	 */
	volatile String lastBadHtml;

	/*
	Track info dialog view
	 */
	private View trackInfoView;

	/*
	Dialog details
 	*/
	String trackInfoTitle;
	/**
	 * Texts shown by the info dialog; filled by showTrackInfo and saved and restored with the
	 * instance state so the dialog can be rebuilt after a restart.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/*
	Track info state
 */
	AudioItem trackInfoPendingItem;

	/*
	Config change checking
	 */
	private boolean retainedForConfigChange;

	/*
	Auto start flag
 */
	private boolean pendingAutoPlay;
	/**
	 * Flipped on every blink tick; true means the next tick shows the time text, so starting from
	 * false the first tick hides it.
	 */
	private boolean blinkPhase = false;

	/*
	Playlist expansion/loading flag
 */
	private boolean playlistExpandable;

	/*
	Animation and UI update
 */
	private final Handler handler = new Handler();

	/*
	Screen rotation
 */
	private int displayRotation = -1;

/*
Receivers and services
 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's list, so
			// another list's playback never changes these controls.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
					AudioService.PlaybackState newState;

					String stateStr = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws on a missing or unknown name, so the service has to send
					// one of the PlaybackState names.
					newState = AudioService.PlaybackState.valueOf(stateStr);

					switch (newState) {
						// A track is starting: show its text, show the pause button, end any
						// paused blinking and put the position back to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							break;

						case Stopped:
							resetSeekBar();

							updatePlayPauseButtons(false);

							stopBlinking();

							// On stop the title is blanked unless it already shows the no-track
							// string, which stays visible.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}

							break;

						case Playing:
							updatePlayerUi();

							updatePlayPauseButtons(true);

							stopBlinking();

							break;

						// Paused shows the play button and starts the time text flashing until
						// another state stops it.
						case Paused:
							updatePlayPauseButtons(false);

							startBlinking();

							break;

						default:
							// Nothing to do
							break;
					}

					// Every state change redraws the rows so the adapter can show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
					// With no seek bar only the time text follows the position; a missing extra
					// reads as 0 and shows as the zero time.
					if (seekBar != null) {
						int pos;

						pos = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);

						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						int pos;

						pos = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);

						setCurrentTimeText(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText;

					nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no-track string; otherwise a stopped
					// service blanks any title other than the no-track string, as the Stopped case
					// does.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// A null error message leaves the current title in place.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean syncTracks;
				Playlist.RepeatMode repeatMode;
				Playlist.PlaylistMode playlistMode;

				// Computed before the list is replaced: the service gets the new list only if it
				// had none or held the list that is about to be swapped out.
				syncTracks = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));

				// Repeat is reset to OFF; getShuffleMode is read before playlist is replaced, so
				// the shuffle mode is carried over from the old list, the service or SEQUENTIAL.
				repeatMode = Playlist.RepeatMode.OFF;
				playlistMode = getShuffleMode();

				// The manager hands the result over through its static current playlist, not in
				// the intent; null leaves the activity's list and the view unchanged.
				Playlist tempPlaylist = Radio28404_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					// Carries the service's current track and state into the new list before the
					// view shows it and the file is written.
					syncPlaylistWithService(playlist);

					updatePlaylistView();

					// The loaded list is written back at once through the manager under the same
					// file name.
					savePlaylist();

					if (syncTracks) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlayerUi();

					// A paused service playing this list restarts the flashing, since the new
					// list's redraw doesn't do it.
					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list came back, so the list is expanded afresh from the resource
				// arrays, which also starts the refresh progress.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded list but without savePlaylist here, since
				// expandPlaylist asks the manager to save after expanding.
				boolean syncTracks;
				Playlist.RepeatMode repeatMode;
				Playlist.PlaylistMode playlistMode;

				syncTracks = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));

				repeatMode = Playlist.RepeatMode.OFF;
				playlistMode = getShuffleMode();

				Playlist tempPlaylist = Radio28404_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncPlaylistWithService(playlist);

					updatePlaylistView();

					if (syncTracks) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a list came back, so the refresh progress stops in both
				// cases.
				stopRefreshProgress();
			} else if ("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, stopping the progress; valueOf throws on a
				// name PlaylistStatus lacks.
				String stateStr = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
				if (stateStr != null) {
					PlaylistStatus pl = PlaylistStatus.valueOf(stateStr);
					switch (pl) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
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

	/*
	Utility functions
 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds the title followed by album, artist and year in brackets with missing parts left
		// out, appends the URI for URL items, or uses the URI alone when there is no title; the
		// result goes through the listening_to format. Example: title Morning Show, no album,
		// artist Band, year 1999 gives Morning Show (Band, 1999) inside that format.
		String np =	"";

		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				hasAlbum = ((album != null) && (album.length() > 0));
				hasArtist = ((artist != null) && (artist.length() > 0));
				hasYear = ((year != null) && (year.length() > 0));

				np = item.title;

				// Brackets are added only when at least one of the three parts is present, and
				// commas go only between parts that exist.
				if (hasAlbum || hasArtist || hasYear) {
					np += " (";
					if (hasAlbum) {
						np += album;
						if (hasArtist) {
							np += ", ";
							np += artist;
						}
						if (hasYear) {
							np += ", ";
							np += year;
						}
					} else if (hasArtist) {
						np += artist;
						if (hasYear) {
							np += ", ";
							np += year;
						}
					} else if (hasYear) {
						np += year;
					}
					np += ")";
				}

				// For URL items the address follows the text after a single space.
				if (item.isUrl()) {
					if (np.length() > 0) {
						np += " ";
					}
					np += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				np = item.uri;
			}
			// else leave as an empty string
		}

		return getString(R.string.listening_to, np);
	}

	private void requestStorageForItem(int requestCode, int itemIndex) {
		// The action and row are stored first because the rationale dialog and the permission
		// callback read them from the fields later.
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		// Without the storage grant it asks for it, after a rationale dialog when the platform
		// suggests one; the answer comes to onRequestPermissionsResult with the action code as
		// request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int i) {
							switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored field rather than the parameter, since the
									// dialog answers after this method has returned.
									ActivityCompat.requestPermissions(Radio28404.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or cancelling drops the remembered action so no
									// later callback can act on it.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface di) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// We already have permission, so handle as normal
			switch (requestCode) {
				case REQUEST_ALLOW_WRITE_SETTINGS_RINGTONE:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_ALLOW_WRITE_SETTINGS_NOTIFICATION:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALLOW_WRITE_SETTINGS_ALARM:
					startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Cleared once the action has started so a later onActivityResult cannot repeat it.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void loadPlaylist(long maxAgeMilliSecs) {
		// Asks the playlist manager service to read PLAYLIST_FILENAME with maxAgeMilliSecs as its
		// age limit; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent i = new Intent("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.action.LOAD", null, this, Radio28404_PlaylistManager.class);
		i.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(i);
	}

	/*
	Overridden methods
 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position >= 0) {
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onContextMenuCreated(ContextMenu menu, int position) {
		// Each entry stores the row position as its item id for onContextItemSelected; a missing
		// list or invalid position gives an empty menu.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item;

			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item; otherwise the header falls
				// back to the generic title.
				menu.add(PL_CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only where hasTelephony reports a phone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(PL_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(PL_CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(PL_CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(PL_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio28404_activity_title);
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: the result code is not used, the grant is checked
		// again, and on success the remembered action goes on to the storage step.
		if (requestCode == REQUEST_ALLOW_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Now start the setting process
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestStorageForItem(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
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
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				// Play hands the activity's list to the service and starts it at the list's
				// current index, or 0 with no list, through a service intent.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, prev and next go to the service; otherwise
				// they only move the list's current index and redraw the rows.
				if (isPlayingPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as shuffled, so the toggle sets SEQUENTIAL
				// from it.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves on from the playlist's current repeat mode.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list the current mode
				// counts as OFF, so the first tap sets ONE_TRACK.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// The item id holds the playlist position stored by onContextMenuCreated; -1 means the entry
		// is not tied to a track.
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			result = true;

			RecyclerView.Adapter a;
			boolean updated;

			switch (item.getGroupId()) {
				// Setting a sound takes two grants in order, write-settings from the system screen
				// and then storage permission; each step records the action and row so the next
				// one can resume.
				case PL_CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStorageForItem(REQUEST_ALLOW_WRITE_SETTINGS_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsForItem(REQUEST_ALLOW_WRITE_SETTINGS_RINGTONE, trackIndex);
						}
					}
					break;

				case PL_CONTEXT_MENU_GROUP_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStorageForItem(REQUEST_ALLOW_WRITE_SETTINGS_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsForItem(REQUEST_ALLOW_WRITE_SETTINGS_NOTIFICATION, trackIndex);
						}
					}
					break;

				case PL_CONTEXT_MENU_GROUP_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStorageForItem(REQUEST_ALLOW_WRITE_SETTINGS_ALARM, trackIndex);
						} else {
							requestWriteSettingsForItem(REQUEST_ALLOW_WRITE_SETTINGS_ALARM, trackIndex);
						}
					}
					break;

				case PL_CONTEXT_MENU_GROUP_SHARE:
					if (shareAllowed) {
						// Shares the text built for the row; empty text falls back to the label
						// for the theme colour.
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String msg = buildNowPlayingText(audioItem);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case PL_CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLive();

							// The item is stored so the progress dialog's onPrepareDialog knows
							// what to fetch; showDialog triggers that preparation.
							trackInfoPendingItem = audioItem;

							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;

				case PL_CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Live streams and items that are not downloadable are skipped; with
							// the service bound the download starts directly, otherwise a DOWNLOAD
							// intent starts the cache service with autoplay on.
							if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case PL_CONTEXT_MENU_GROUP_CACHE_NO_LISTEN:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
								if (audioCacheService != null) {
									// Same as the download entry but with autoplay off, so the
									// file is only cached.
									audioCacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case PL_CONTEXT_MENU_GROUP_STOP_CACHE_DOWNLOAD:
					// Cancelling needs the bound cache service; without it the entry does nothing.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case PL_CONTEXT_MENU_GROUP_PLAY:
					// Play and listen entries behave the same, moving the list to that row and
					// starting it.
					playTrack(trackIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case PL_CONTEXT_MENU_GROUP_LISTEN:
					playTrack(trackIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case PL_CONTEXT_MENU_GROUP_PAUSE:
					// Pause and stop act only on the row that is the current track of the list the
					// service is playing.
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case PL_CONTEXT_MENU_GROUP_STOP:
					if ((audioService != null) && (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case PL_CONTEXT_MENU_GROUP_RESET:
					// For the playing row the player is released and its cache progress set to
					// zero; for another row only the progress is reset, which needs the bound
					// cache service; the rows redraw only if something changed.
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							audioService.release();

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							}

							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);

							updated = true;
						} else {
							updated = false;
						}

						if (updated) {
							a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
					break;

				case PL_CONTEXT_MENU_GROUP_CLEAR_CACHE_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// With the service bound the cached file is deleted directly,
							// otherwise a DELETE intent starts the cache service.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// Unknown groups and entries with item id -1 go to the base class.
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio28404_activity_title);

		// The controls layout is inflated into the stub before the button lookups, since the play,
		// pause and stop views live in it.
		ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id the layout itself gives the inflated root, so
			// findViewById(R.id.music_controls) still finds the controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Not available so hide it
				stub.setVisibility(View.GONE);
			}
		}

		// Each button found routes its clicks to onClick; a button missing from the layout is
		// simply skipped.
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

		// Several methods use recyclerView without a null check, so the layout has to provide it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme colour as not yet read.
		if (themeColor == -1) {
			themeColor = ColorUtils.getColor(this);
		}

		boolean trackInfoActive;
		if (savedInstanceState != null) {
			// Restore the saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState, for example both use
			// LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoPendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as active when a fetch was pending or the dialog was open; either
			// makes the load below take no cached copy.
			trackInfoActive = (trackInfoPendingItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title into the view without waiting for a broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		pendingAutoPlay = false;

		// Load or expand playlist as needed
		if (!Radio28404_PlaylistManager.isLoadingOrExpanding(this)) {
			// With no manager job running, an expandable list is loaded from its file with a limit
			// of 86400000 ms, one day (24 × 3600 × 1000), or 0 while track info is active; a plain
			// list is built at once from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28404_track_types,
					R.array.Radio28404_track_files);

			if (playlistExpandable) {
				refreshPending = true;

				long maxAge;
				if (!showingTrackInfo && !trackInfoActive) {
					maxAge = 86400000L;
				} else {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio28404/radio_playlist_221868_137436_28404";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio28404_track_files,
						R.array.Radio28404_track_titles,
						R.array.Radio28404_track_descriptions,
						R.array.Radio28404_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.playlistMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.owner = getClass().getName();
				// Building here needs no manager round trip, so the view is filled straight away.
				playlist = tracksBuilder.build();

				updatePlaylistView();
			}
		} else {
			// A manager job from an earlier instance is still running and its broadcast will
			// deliver the list; only the flags are worked out, on a fresh start, and the progress
			// shown while expanding.
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio28404_track_types,
						R.array.Radio28404_track_files);
			}
			if (Radio28404_PlaylistManager.isExpanding(this)) {
				// Show the progress for expanding
				startRefreshProgress();
			}
		}

		// UI
		// Set the stream control to the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// Save the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The rotation is read once at creation.
			displayRotation = display.getRotation();
		}

		// Apply the colors to the toolbar/controls
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		android.support.v7.app.AlertDialog.Builder builder;
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG:
				// The info view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog by OK or cancel clears the flag, so a restart doesn't
						// reopen it.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				// Cancelling while a fetch runs cancels it and removes the dialog, so the next
				// showDialog builds and prepares it afresh.
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  trackInfoPendingItem = null;

                  removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, the share item is pinned to the action bar with its icon; otherwise it is
		// removed.
		if (shareVisible) {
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

		// Check if the refresh action needs to be there
		if (refreshPending) {
			// The refresh item is kept only for an expandable list; finding it lets a progress
			// request made earlier start now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				startRefreshProgress();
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

		// Player
		if (trackInfoTask != null) {
			// Cancels a running fetch so its result doesn't reach a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoPendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		Playlist.RepeatMode mode;

		switch (item.getItemId()) {
			case R.id.share:
				String displayText;

				displayText = "";
				// Share prefers the active service's now-playing text plus its current URL;
				// otherwise it builds the text from the list's current item; empty text falls back
				// to the theme colour label.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (
							(title != null) && (title.length()>0) &&
							(!title.equals(getString(R.string.no_track)))) {
						displayText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem;
					currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && (currentItem.isUrl())) {
						if (displayText.length() > 0) {
							displayText += " ";
						}
						displayText += currentItem.uri;
					}
				} else if ((playlist != null) &&
						(playlist.getCurrentIndex() != -1)) {
					displayText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (displayText.length() == 0) {
					displayText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);

				startActivity(shareIntent);

				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			case R.id.refresh:
				// Scroll position and track are saved first so updatePlaylistView can scroll back
				// after the rebuild.
				savePlaybackPrefs();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				// Returning false passes the item on to the base class as well.
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				mode = Playlist.RepeatMode.OFF;
				// Repeat items need a list; without one they fall through to the base class.
				if (playlist!= null) {
					setRepeatMode(mode, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				mode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist!= null) {
					setRepeatMode(mode, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist!= null) {
					setRepeatMode(mode, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				result = false;
				break;
		}

		// Anything not handled here goes to the base class.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on each pause so the scroll position and track survive leaving the screen.
		savePlaybackPrefs();

		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;
		View view;
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Fields are filled only while the dialog is meant to show; each block below hides
			// heading, divider and text together when its value is empty.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				View heading;
				visibilityFlag:
				{
					heading = trackInfoView.findViewById(R.id.artist_heading);
					view = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				visibilityFlag:
				{
					heading = trackInfoView.findViewById(R.id.album_heading);
					view = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				visibilityFlag:
				{
					heading = trackInfoView.findViewById(R.id.year_heading);
					view = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				visibilityFlag:
				{
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					view = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				visibilityFlag:
				{
					heading = trackInfoView.findViewById(R.id.description_heading);
					view = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Posting defers the scroll until the view has laid out the new text,
							// so the restored offset can be reached.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Runs on each showDialog of the progress dialog and picks a fetch by item kind: live
			// streams use MetadataTask unless the URL matches lastBadHtml, assets read a file
			// descriptor, anything else uses HttpMetadataTask.
			final AudioItem item = trackInfoPendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					// Check for using getting html rather than retrieving the metadata directly
					if (isDifferentFromLastBadHtml(item.uri)) {
						// Need to retrieve the metadata
						trackInfoPendingItem = item;

						MetadataTask metadataTask = new MetadataTask(new Radio28404_TrackInfoResultListener(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] {item.uri});
					} else {
						// A URL recorded as bad gets the info dialog at once with empty stream
						// data.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoPendingItem = item;

					TrackInfoListener callback = new Radio28404_TrackInfoLoadedListener(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The asset path is folder/uri when the list has a non-empty folder,
							// e.g. folder radio and uri a.mp3 give radio/a.mp3.
							String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// An unreadable asset clears the fetch state and posts a runnable
							// built from the item instead of a fetch.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoPendingItem = null;
							if (handler != null) {
								handler.post(new Radio28404_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						HttpMetadataTask httpTask = new HttpMetadataTask(callback);
						trackInfoTask = httpTask;
						httpTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no pending item an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Radio28404_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The request code names the action and the row comes from pendingItemIndex set before
		// asking; both fields are cleared after every result.
		switch (requestCode) {
			case REQUEST_ALLOW_WRITE_SETTINGS_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_ALLOW_WRITE_SETTINGS_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALLOW_WRITE_SETTINGS_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();

        // Back on an expandable list: an EXPANDED status starts a new expansion and SAVED reloads
        // the file with the one-day limit; other statuses do nothing here.
        if (playlistExpandable) {
            AdHelper.refresh();

            status = Radio28404_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
		// Marks that the instance is kept for a configuration change; onPause clears it.
		retainedForConfigChange = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		View scrollView;

		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoPendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoPendingItem);
		}
		// Each value written here is read back under the same key in onCreate.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is read from the live view so it reflects where the text was
				// scrolled.
				trackInfoScrollY = scrollView.getScrollY();

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is read again on every start.
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// If service is not already bound, bind to the service now
		if (!serviceBound && !serviceStarting) {
			Intent intent;

			// Blocks a second bind until onStop clears it.
			serviceStarting = true;

			// The bind intent carries player type 3, the value this activity sets on the service
			// elsewhere.
			intent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Registered here and unregistered in onStop, so broadcasts reach the activity only
			// while it is started.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from a service already held; a new connection refreshes them
		// again when it arrives.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio28404_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		/*
		Unbind from the service
		 */
		if (serviceBound) {
			// Unbinding leaves the audioService reference in place; only onDestroy clears it.
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views found lazily are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Stopping the flash also leaves the time text visible.
		stopBlinking();

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// -1 means no swatch: the controls keep their background but the accent colour is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Nothing to do
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyToolbarColors(int iconColour) {
		ImageView imageView;
		TextView textView;

		// -1 means take the text colour of the toolbar theme; any other value becomes the icon
		// colour directly.
		if (iconColour == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
			}
		} else {
			primaryColor = iconColour;
		}

		secondaryColor = primaryColor;

		int theme;
		theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, theme), primaryColor);
		}

		// SRC_IN keeps each icon's shape and fills it with primaryColor.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each timer tick flips the time text between visible and invisible; ticks do nothing while
	 * the view has not been found.
	 */
	private PeriodicTimer blinkHandler = new PeriodicTimer(
			new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkPhase) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkPhase = !blinkPhase;
			}
		}
	});

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	private void stopBlinking() {
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			// The seek bar is looked up on first reset and kept in the field.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean canWriteSettings() {
		final boolean result;

		// Before API 23 there is no separate write-settings grant, so it counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	private boolean cachedFileExists(String uri) {
		// False with no cache service or an empty URI; otherwise checks the file at the path the
		// service gives. Called from the background walk.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	private void cacheServiceReceiverCleanup() {
		playlistCache = null;
	}

	private String describeRingtoneType(int type) {
		String resultString;

		// Only the three types startSetRingtone uses are accepted; any other value throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resultString = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resultString = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				resultString = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return resultString;
	}

	private static final String ANALYTICS_ACTION_SUFFIX = "_event";

	private static String getAnalyticsEventName() {
		String eventName = "Radio";

		// Gives radio_event: the fixed name lower-cased plus the suffix.
		eventName = eventName.toLowerCase() + ANALYTICS_ACTION_SUFFIX;

		return eventName;
	}

	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28404_PlaylistManager.class);

		// A list with the same name, source, modes and owner but no tracks added becomes the
		// manager's current playlist; the intent carries the resource array ids for it to fill.
		// The progress runs until PLAYLIST_EXPANDED or an expand error arrives.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio28404/radio_playlist_221868_137436_28404";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.owner = getClass().getName();
		Radio28404_PlaylistManager.setCurrentPlaylist(builder.build());

		i.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28404_track_files);
		i.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28404_track_titles);
		i.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28404_track_descriptions);
		i.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28404_track_types);
		i.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		startRefreshProgress();
	}

	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;

		if (mode == null) {
			// Sources are tried in order: the activity's list, then the service, then SEQUENTIAL.
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Player utility functions
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony.
		if ((telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			// No telephony manager or phone type is not NONE, so phone is enabled
			return true;
		} else {
			// Phone type is NONE, so phone is not enabled
			return false;
		}
	}

	private boolean isDifferentFromLastBadHtml(String url) {
		// False for a null URL or one equal to the last URL recorded as bad.
		if ((url != null) && (!url.equals(lastBadHtml))) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isPlayingPlaylist() {
		boolean playingPlaylist;

		// True only when the service is held and its list isSameAs this activity's list; the
		// receivers and buttons use this to ignore another list's playback.
		playingPlaylist = (audioService != null) && (playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist()));

		return playingPlaylist;
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The list index moves even without a service, so a later play starts there.
			playlist.setCurrentIndex(position);
		}

		AudioItem currentItem;

		// The row is looked up through the adapter; with no adapter, no item or no service nothing
		// is sent.
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		currentItem = (a != null) ? a.getItem(position) : null;

		if ((currentItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Dropping the title view makes setTrackTitle look it up again.
			trackTitleView = null;

			// After a lost connection the play intent doubles as the bind intent; with the service
			// bound the controls refresh at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void requestWriteSettingsForItem(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int i) {
					switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen for this package; onActivityResult with
						// REQUEST_ALLOW_WRITE_SETTINGS picks up the remembered action.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
						startActivityForResult(intent, REQUEST_ALLOW_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	private void savePlaybackPrefs() {
		int firstItem = -1;

		// Nothing is saved before the layout manager exists.
		if (layoutManager != null) {
			// Save both listIndex and currentTrack
			firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			// With no fully visible row, index 0 is stored.
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;	// Reset top to 0
			}

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int currentTrackToStore;

				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt(PREF_KEY_LIST_INDEX, firstItem);

					// Player state and current track are written only when a list exists.
					if (playlist != null) {
						editor.putString(PREF_KEY_PLAYER_STATE, playlist.state.name());

						// Get the currently playing track
						currentTrackToStore = playlist.getCurrentIndex();

						editor.putInt(PREF_KEY_CURRENT_TRACK, currentTrackToStore);
					}

					// commit writes synchronously, so the values are stored before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev137436.app221868.Radio28404.PlaylistManager.action.SAVE", null, this, Radio28404_PlaylistManager.class);

		i.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The list reaches the manager through its static current playlist, set before the SAVE
		// intent starts the service.
		Radio28404_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated before the view lookup so the title survives a missing view and
		// instance-state saving.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/*
	Hands the new playlist to the service, keeping the service's current track
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// When the service holds a list that doesn't match the current one, it gives up unless
		// that list isSameAs newPlaylist; otherwise it finds the service's current item in
		// newPlaylist, by item and then by URI, and moves the new list's index there. Unless it
		// gave up, the service's state is copied into newPlaylist and the service takes it.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the item there is the one the
					// service reports playing; e.g. an index of 2 holding a different item makes
					// it search the new list.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one outside the new list leaves its current index
					// unchanged.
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
	 * Background walk over the list that repairs cache records and copies the player's state into
	 * them; onPostExecute redraws the rows when anything changed. The activity field must be set
	 * before execute, as startCacheStatusTask does.
	 */
	final class CacheStateSyncTask extends AsyncTask {
        Radio28404 activity;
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
		protected Object doInBackground(Object[] params) {
			boolean updated = false;

			if ((playlist != null) && (audioCacheService != null)) {
				boolean deleteOnLowSpace;
				boolean noListenCaching;

				// Settings are read once per walk, so a change during a walk applies to the next
				// one.
				deleteOnLowSpace = CacheSettings.isDeleteOnLowSpace();
				noListenCaching = CacheSettings.isDownloadEnabled();

				if (audioService != null) {
					// Sync cache state to playback state
					AudioItem currentlyPlaying;
					boolean playingThisPlaylist;

					playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Rows count as current only when the service is playing this list.
					currentlyPlaying = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// isCancelled is checked on each row, so cancelling for a replacement walk
					// stops this one early.
					for (int i = 0; (i < count) && (!isCancelled()); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack;

							isCurrentTrack = item.isSameAs(currentlyPlaying);

							// Sync with the download state
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// With the setting on, a completed download whose file is gone
								// is marked incomplete; with it off, it is kept as it is.
								if (cacheItem.completed && deleteOnLowSpace && !activity.cachedFileExists(uri)) {
									// If the file is missing, mark the download as incomplete
									audioCacheService.setCompleted(uri, false);
									updated = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								// When that setting is on, queued items start downloading without
								// playback, except live or non-downloadable items.
								if ((noListenCaching) && (state == CacheItem.CacheState.QUEUED)) {
									// Check if no listen caching has been enabled
									if (item.isDownloadable() && !item.type.isLive()) {
										audioCacheService.download(
											item.uri,
											false,
											false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) ||
											(state == CacheItem.CacheState.STREAMING)) &&
										((!playingThisPlaylist) || (!isCurrentTrack))) {
									// A record still marked playing or streaming for a row that is
									// no longer the service's current track is set back to
									// STOPPED.
									audioCacheService.setStatus(
										uri,
										CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current row then takes STREAMING, PLAYING or PAUSED from the
							// service; a stopped service leaves the record as it was.
							if (playingThisPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(
											uri,
											CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(
											uri,
											CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(
										uri,
										CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Mark completed downloads whose file is missing as incomplete
					int count = playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (audioCacheService.hasItem(uri)
									&& audioCacheService.getItem(uri).completed
									&& deleteOnLowSpace && !activity.cachedFileExists(uri)) {
								audioCacheService.setCompleted(uri, false);
								updated = true;
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			// Update the playlist
			if ((!isCancelled()) && (updated) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter;

				adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Interval between position updates while playing: 1000 ms, one per second.
	 */
	private static final long PLAYER_ANIMATION_RATE_MS = 1000L;
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
			// Reschedules itself each second while the service reports playing, on the seek bar if
			// found or else on the time view; a position of -1 shows the zero time.
			if (audioService != null) {
				if (seekBar != null) {
					int pos;

					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, PLAYER_ANIMATION_RATE_MS);
					}
				} else {
					int pos;

					pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, PLAYER_ANIMATION_RATE_MS);
					}
				}
			}
		}
	};

	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener clickListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by the button argument;
		// back or a touch outside goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	private void showToast(String msg) {
		// Null or empty text shows nothing; the single reused toast takes the new text and shows
		// again.
		if (msg != null) {
			if (msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo metaData) {
		// Clears the fetch state at once, then posts the dialog work to the handler, which was
		// created on the main thread with the activity.
		trackInfoTask = null;
		trackInfoPendingItem = null;

		if (handler != null) {
			handler.post(
			new Runnable() {
				@Override
				public void run() {
					String displayTitle;

					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					String lineSeparator = System.getProperty("line.separator");

					// Null metadata, or the ShoutcastInfo.empty() object itself, gives only the
					// item title and no stream block.
					if ((metaData == null) || (metaData == ShoutcastInfo.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						int status;
						int clients;
						int maxClients;
						int peakClients;
						int bitrate;

						// A non-empty song title goes under the item title after a blank line.
						if (metaData.getSongTitle().length() > 0) {
							displayTitle = item.title + lineSeparator + lineSeparator + metaData.getSongTitle();
						} else {
							displayTitle = item.title;
						}
						trackInfoTitle = displayTitle;

						status = metaData.status;
						clients = metaData.currentListeners;
						maxClients = metaData.maxListeners;
						peakClients = metaData.peakListeners;
						bitrate = metaData.bitrate;

						String statusString;
						// Status 0 reads as offline and any other value as online; listener counts
						// and bitrate follow, one per line.
						if (status == 0) {
							statusString = getString(R.string.metadata_status_offline) + lineSeparator;
						} else {
							statusString = getString(R.string.metadata_status_online) + lineSeparator;
						}

						statusString += getString(R.string.metadata_current_listeners, clients, metaData.uniqueListeners) + lineSeparator;
						statusString += getString(R.string.metadata_peak_listeners, peakClients) + lineSeparator;
						statusString += getString(R.string.metadata_max_listeners, maxClients) + lineSeparator;
						statusString += getString(R.string.metadata_bitrate, bitrate);

						trackInfoShoutcast = statusString;
					}

					// Artist, album and year are emptied so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A newly shown dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	private void startRefreshProgress() {
		// Expanding the refresh item's action view shows the progress; if the menu isn't built
		// yet, progressPending defers it to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}

		// The deferred request is dropped too, so a later menu build doesn't show progress.
		progressPending = false;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPauseButton = false;

		// Pause shows only when playing and the service plays this list; otherwise play shows, so
		// just one of the two is visible.
		showingPauseButton = isPlaying && isPlayingPlaylist();

		// Show either a play or a pause button, as appropriate
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlayerUi() {
		boolean playingThisPlaylist;

		// Does nothing unless the service plays this list. An active service sets the time and,
		// while playing, starts the one-second position loop; the title is taken from the service
		// only when the title view has not been looked up yet.
		if (audioService != null) {
			playingThisPlaylist = isPlayingPlaylist();

			if (playingThisPlaylist) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos;

					pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressRunnable, PLAYER_ANIMATION_RATE_MS);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Walks the list against the bound cache service, replacing a walk still running.
	private void startCacheStatusTask() {
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
		}
		// A new task object each time, since an AsyncTask can execute only once.
		cacheStateTask = new CacheStateSyncTask();
		cacheStateTask.activity = this;
		cacheStateTask.execute();
	}

	private void updatePlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as click and context-menu listener;
			// later calls only swap its list.
			if (recyclerView.getAdapter() == null) {
				// Create adapter and initialize with current track
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_radio28404));
			} else {
				PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
				if (a != null) {
					a.setPlaylist(playlist);
				}
			}

			// Reposition the screen at the saved playlist index of the first complete visible item
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int index;

				// Scrolls to the first fully visible row saved by savePlaybackPrefs, 0 if none was
				// saved.
				index = sp.getInt(PREF_KEY_LIST_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Each new list starts a fresh cache walk.
			startCacheStatusTask();

			if ((pendingAutoPlay) && (playlist != null) && (audioService != null)) {
				boolean playlistsEquivalent;

				playlistsEquivalent = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts row 0 when the service is stopped, or paused on another list;
				// the flag is cleared either way.
				if ((audioService.isStopped()) ||
						((audioService.isPaused()) && (!playlistsEquivalent))) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void setShuffleMode(Playlist.PlaylistMode mode, String msg) {
		if (playlist != null) {
			// The mode is set on the activity's list and on the service's list, which may be the
			// same object, and stored under PLAYLIST_MODE.
			playlist.playlistMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
		}

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			// The service is told first, then the list, and the mode is stored under REPEAT_MODE.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	private void startSetRingtone(int index, int ringtoneType) {
		boolean saveAllowed;

		// Check if external storage is mounted
		String state = Environment.getExternalStorageState();
		// Checks in order: external storage mounted, a list, a valid row, not a live stream, and
		// for TYPE_RINGTONE a device with telephony; the first failure shows a toast, otherwise
		// SetRingtoneService gets the item, folder and type.
		saveAllowed = Environment.MEDIA_MOUNTED.equals(state);

		if (saveAllowed) {
			AudioItem ringtoneItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					ringtoneItem = playlist.getItem(index);
				}

				if (ringtoneItem != null) {
					if (!ringtoneItem.type.isLive()) {
						// Notification and alarm sounds are allowed on devices without telephony.
						if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
							setRingtoneIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						// Show a 'Unable to set as ringtone of live stream' message
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										describeRingtoneType(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Show a 'Unable to set as ringtone due to no external storage' message
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							describeRingtoneType(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	 /*
    Service connections
 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's reference field; the code below checks it for
			// null before use.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;

			updatePlayerUi();

			if ((audioService != null) && isPlayingPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist;

				servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that isSameAs the activity's list replaces it, so both
				// share one object; a missing or empty service list receives the activity's list
				// instead. A non-empty, different list is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Take over the service's playlist if it is equivalent
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Set the player type
						audioService.playerType = 3;

						audioService.setAutoStart(false);

						// Update player/list state
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Copy the playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					audioService.setAutoStart(false);
				}

				// A pending auto-play waits for the connection and then starts row 0.
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared here; audioService keeps its last reference and
			// serviceStarting stays set until onStop.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;

			// Use the cache
			if (audioCacheService != null) {
				// The data file is selected before the walk starts, so the walk reads this
				// activity's records.
				audioCacheService.selectFile(DOWNLOAD_DATA_FILENAME);
			}
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;

			// Clears the cached playlist reference along with the bound flag.
			cacheServiceReceiverCleanup();
		}
	};
}
