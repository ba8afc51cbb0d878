/*
 * Runs a radio screen that lists the tracks of one playlist, plays them through a bound audio
 * service and shows a track information dialog. onCreate either builds the list straight from
 * resource arrays or asks a playlist manager service to load or expand a saved one, and
 * PlaylistManagerReceiver takes that list, hands it to the audio service and refreshes the
 * RecyclerView. onStart binds the audio and cache services and registers three receivers, and
 * onStop undoes each of these after saving an expandable list. Playback broadcasts drive the
 * title, elapsed time, seek bar and play/pause buttons, while CacheSyncTask brings each item's
 * cache state into line with the service in the background. Setting a track as ringtone,
 * notification or alarm sound passes through write-settings and storage permission checks, with
 * the chosen type and list position held in the pending permission fields until the user answers.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio28416 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Set up in onCreate; saveListState reads the first fully visible row from the layout manager
	 * and refreshPlaylistView scrolls back to it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static boolean enabled = true;
	/**
	 * True from the cache service connecting until onStop unbinds it or the system disconnects it;
	 * onStart binds the cache service only while this is false.
	 */
	private boolean cacheBound;
	/**
	 * Taken from the cache binder. The context menu downloads, cancels and deletes through it when
	 * it is set, and falls back to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistCache cacheObserver;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();
	/**
	 * Set when the framework asks for a retained non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The list this screen shows. When the service already holds the same list, onServiceConnected
	 * adopts the service's object, and syncServicePlaylist hands this object to the service, so in
	 * those cases both sides read and move one shared index and state.
	 */
	private Playlist playlist;
	/**
	 * Each receiver field is null while unregistered: onStart registers a receiver only when its
	 * field is null, and onStop unregisters it and nulls the field, so a repeated onStart does not
	 * register twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in the bundle and put back by onCreate.
	 */
	private String statusText;
	/**
	 * Flipped on every blinker tick, so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Gate the matching context menu entries in onContextMenuCreated and the handling of those
	 * groups in onContextItemSelected; the ringtone entry also needs a phone radio.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu instead of
	 * pinning it to the toolbar.
	 */
	private boolean shareActionEnabled = false;
	/**
	 * Set in onCreateOptionsMenu only while needRefreshAction is true. While it is null,
	 * startRefreshAnimation records the request in startProgressWhenReady so the menu can start
	 * the animation once built.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog to fill the info
	 * dialog, and saved and restored through the instance state bundle so the dialog survives
	 * recreation.
	 */
	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Inflated fresh each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the info dialog's text, reset to 0 for new info and reapplied
	 * after layout by a posted scrollTo.
	 */
	int trackInfoScrollY;

	/**
	 * Found lazily by setTimeText; progressUpdater posts itself on this view when no seek bar
	 * exists.
	 */
	private TextView currentTimeView;

	/**
	 * Found only by resetProgress and nulled in onStop, so it is looked up again after the screen
	 * returns.
	 */
	private SeekBar seekBar;

	/**
	 * The control buttons are looked up by id on first use and cached; updatePlayPauseButtons
	 * keeps exactly one of play and pause visible.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * -1 means not resolved yet; onCreate fills it, and the share actions use its label when no
	 * listening text exists.
	 */
	private int primaryColor = -1;

	/**
	 * Menu tone type (1, 2 or 3) waiting for a permission answer, or -1 when nothing is waiting;
	 * it is also the request code given to requestPermissions.
	 */
	private int pendingPermissionType = PendingPermissionTypeNone;

	/**
	 * List position the waiting tone type applies to, or -1; cleared together with the type
	 * whenever a request ends.
	 */
	private int pendingPermissionTrack = PendingPermissionTrackNone;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Nulled in onStop and by playTrackAt; updatePlaybackUi rewrites the title only while this is
	 * null, so clearing it forces a fresh title from the service.
	 */
	private TextView trackTitleView;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * ARGB colours with 0xdf alpha until applyToolbarColors replaces them from the theme or
	 * toolbar palette.
	 */
	private int textColor = 0xdfffffff;

	private int tintColor = 0xdfffffff;

	/**
	 * True while the audio service is connected; cleared on disconnect and in onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set when a bind is requested so onStart does not request a second bind before the first
	 * connects; onStop clears it only when the service was bound.
	 */
	private boolean serviceBinding = false;

	/**
	 * Created with the constructing thread's looper, so runnables posted from task listeners run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * At most one cache walk runs at a time; startCacheSyncTask cancels the previous one and
	 * onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Last toolbar swatch colour, also used as the controls background.
	 */
	private int toolbarSwatch;

	/**
	 * Item whose information is being fetched. It is non-null while the progress dialog works,
	 * saved as a Parcelable, and restored in onCreate so a fetch in progress survives recreation.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running information fetch, cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and nulled by showTrackInfo.
	 */
	Cancelable trackInfoTask;

	/**
	 * volatile, so a write from another thread is seen by the UI thread. A live item whose uri
	 * equals this value skips the metadata fetch and shows empty station data.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe a list the playlist manager must expand; such lists
	 * are loaded, expanded and saved through the manager instead of built in place.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the first track starts as soon as both a list and the service exist; onCreate
	 * sets it false, and each of its consumers clears it after use.
	 */
	private boolean autoStartPending;

	/**
	 * True while the info dialog is meant to be showing; the dialog buttons and cancel clear it,
	 * and it is saved so onCreate can load the list without a maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * Records a refresh animation requested before the options menu existed, so
	 * onCreateOptionsMenu can start it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu; set for expandable lists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Screen rotation read in onCreate, -1 until a display is found.
	 */
	private int lastRotation = -1;

	/**
	 * Sentinel for "no permission request waiting"; the track sentinel below is the same -1, which
	 * is not a valid list position.
	 */
	private static final int PendingPermissionTypeNone = -1;

	private static final int PendingPermissionTrackNone = -1;

	/**
	 * Request code for the system write-settings screen; it differs from the permission request
	 * codes 1 to 3 so onActivityResult can tell it apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids of the two managed dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Bundle keys used by both onSaveInstanceState and onCreate; each pair must use the same key
	 * or the value is lost on recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String STATE_BAD_HTML = "LastBad7Html";

	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Takes the service from the binder, which can yield null, hence the null checks that
		// follow. If the service already holds a non-empty list that is the same as ours, its
		// object replaces ours so both share it; if it holds nothing, it receives our list; if it
		// holds a different list, that list is left alone. Any auto-start waiting for the service
		// then plays track 0.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
			serviceBound = true;
			keepScreenLockedOffEnabled();
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(getAutoPlayInServiceEnabled());
						getAutoPlayInServiceEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(getAutoPlayInServiceEnabled());
				}
				getAutoPlayInServiceEnabled();
				if (autoStartPending) {
					playTrackAt(0);
					autoStartPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Points the cache service at this screen's cache file, then walks the list against it so
		// cached, playing and paused marks are current.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile("Radio28416_cache.dat");
			}
			startCacheSyncTask();
			getAutoPlayInServiceEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// The observer is dropped with the connection, so nothing keeps a reference to the
			// gone service through it.
			cacheObserver = null;
			getAutoPlayInServiceEnabled();
		}
	};

	// Blinks the elapsed time while playback is paused.
	private PeriodicTimer blinker = new PeriodicTimer(new Runnable() {
		// Runs once per timer tick; each tick flips visibility, so the time shows on one tick and
		// hides on the next.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes elapsed time once, then reposts itself 1000 ms later only while the service is
	 * playing, so pausing or stopping ends the loop on its own. A position of -1 means unknown:
	 * the time reads 0:00 and the seek bar receives -1, which a ProgressBar clamps to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio28416.this.progressUpdater, 1000L);
					}
				} else {
					keepScreenLockedOffEnabled();
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(formatTime(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio28416.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Fixed settings for this screen; each returns a constant, so callers' results never vary at
	 * run time.
	 */
	private static boolean getAutoPlayInServiceEnabled() {
		return false;
	}

	private static boolean getShowRefreshOption() {
		return false;
	}

	private static boolean keepScreenLockedOffEnabled() {
		return true;
	}

	private static boolean saveSoundRetriesEnabled() {
		return true;
	}

	/**
	 * Repeat mode given to every list the playlist manager delivers, and the starting point of the
	 * repeat toggle when no list exists yet.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Returns null both for a missing extra and for a name that is not an enum constant, so the
	 * receivers can ignore a bad broadcast instead of throwing.
	 */
	private static AudioService.PlaybackState parsePlaybackState(String name) {
		if (name == null) {
			return null;
		}
		try {
			return AudioService.PlaybackState.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static PlaylistStatus parsePlaylistStatus(String name) {
		if (name == null) {
			return null;
		}
		try {
			return PlaylistStatus.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Time formatting goes through TimeFormatter in one place, so the seek bar text and the time
	 * view agree.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Builds the share text. When the service is active it uses the service's now-playing text,
	 * unless that equals the no_track string, and appends the item's uri for URL items:
	 * now-playing "Song" with URL item uri "U" gives listening_to("Song") + " U". Otherwise it
	 * describes the list's current item, and with neither it returns "", which the share action
	 * replaces with the colour label.
	 */
	private String getActionListeningTo() {
		String text = "";
		if (audioService != null && audioService.isActive()) {
			String currentTitle = audioService.getNowPlayingText();
			if (currentTitle != null && currentTitle.length() > 0) {
				boolean hasCurrentTitle = !currentTitle.equals(getString(com.mivorio.dev137436.app221868.R.string.no_track));
				if (hasCurrentTitle) {
					text = getString(com.mivorio.dev137436.app221868.R.string.listening_to, currentTitle);
				}
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				if (currentItem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem current = playlist.getCurrentItem();
			text = getListeningToText(current);
		}
		return text;
	}

	/**
	 * Formats an item as title, then details in brackets, then the uri for URL items. Title "T",
	 * artist "A", album "B" gives "T (A, B)"; title "T" with only year "Y" gives "T (Y)". With no
	 * title only the uri is used, and the result is always passed through the listening_to string,
	 * even for a null item.
	 */
	private String getListeningToText(AudioItem item) {
		String showText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				hasArtist = !(artist == null || artist.length() == 0);
				hasAlbum = !(album == null || album.length() == 0);
				hasYear = !(year == null || year.length() == 0);
				String details = "";
				// Details are joined with ", " in the fixed order artist, album, year, and only
				// the parts that are non-empty appear.
				if (hasArtist || hasAlbum || hasYear) {
					details += "(";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ")";
				}
				showText = title;
				if (details.length() > 0) {
					showText += " " + details;
				}
				if (item.isUrl()) {
					if (showText.length() > 0) {
						showText += " ";
					}
					showText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					showText = item.uri;
				}
			}
		}
		return getString(com.mivorio.dev137436.app221868.R.string.listening_to, showText);
	}

	/**
	 * Checks run in order: external storage must be mounted, a list must exist, the position must
	 * be valid, and the item must not be a live stream. Tone type 1 also needs a phone radio. The
	 * item, its list's folder and the type then go to SetRingtoneService, which reports back by
	 * broadcast.
	 */
	private void setTrackAs(int trackIndex, int toneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(com.mivorio.dev137436.app221868.R.string.unable_to_set_live_stream, getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || toneType != 1) {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", toneType);
						startService(serviceIntent);
					} else {
						Toast.makeText(this, com.mivorio.dev137436.app221868.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev137436.app221868.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev137436.app221868.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.mivorio.dev137436.app221868.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only tone types 1, 2 and 4 and throws IllegalArgumentException for any other, so
	 * callers must map menu type 3 to 4 first.
	 */
	private String getRingtoneTypeName(int toneType) {
		String ringtoneTypeName = null;
		switch (toneType) {
			case 1:
				ringtoneTypeName = getString(com.mivorio.dev137436.app221868.R.string.ringtone);
				break;
			case 2:
				ringtoneTypeName = getString(com.mivorio.dev137436.app221868.R.string.notification_sound);
				break;
			case 4:
				ringtoneTypeName = getString(com.mivorio.dev137436.app221868.R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Stores the type and position first, because the answer comes back later through
	 * onRequestPermissionsResult with the type as request code. Without permission it asks at
	 * once, or first shows a rationale whose refusal or cancel clears the pending values; with
	 * permission it sets the tone now, mapping menu type 3 to tone type 4, and clears the pending
	 * values.
	 */
	private void checkStoragePermissionAndSave(int type, int trackIndex) {
		final int useType = type;
		final int useItem = trackIndex;
		pendingPermissionType = useType;
		pendingPermissionTrack = useItem;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(com.mivorio.dev137436.app221868.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int id) {
							switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio28416.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = PendingPermissionTypeNone;
									pendingPermissionTrack = PendingPermissionTrackNone;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingPermissionType = PendingPermissionTypeNone;
							pendingPermissionTrack = PendingPermissionTrackNone;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Radio28416.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, useType);
			}
		} else {
			switch (type) {
				case 1:
					setTrackAs(useItem, 1);
					break;
				case 2:
					setTrackAs(useItem, 2);
					break;
				case 3:
					setTrackAs(useItem, 4);
					break;
				default:
			}
			pendingPermissionType = PendingPermissionTypeNone;
			pendingPermissionTrack = PendingPermissionTrackNone;
		}
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to load this screen's saved JSON list, passing the age limit in
	 * milliseconds; onCreate passes 86400000 (24 hours) normally and 0 when restoring dialog
	 * state. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.action.LOAD", null, this, Radio28416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28416_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager expands the list it holds as current, so an empty list with this screen's name,
	 * mode and owner is placed there before the service starts. The four resource array ids
	 * describe the tracks, the manager saves after expanding, and PLAYLIST_EXPANDED later stops
	 * the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio28416_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio28416/radio_playlist_221868_137436_28416";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.owner = getClass().getName();
		Radio28416_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev137436.app221868.R.array.Radio28416_track_files);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev137436.app221868.R.array.Radio28416_track_titles);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev137436.app221868.R.array.Radio28416_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev137436.app221868.R.array.Radio28416_track_types);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28416_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager saves its current list, so this list is set as current before the intent is
	 * sent; the order matters.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.action.SAVE", null, this, Radio28416_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28416_playlist.json");
		Radio28416_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A toolbarTextColor of -1 means use the toolbar theme's text colour, keeping the old colour
	 * if the theme does not resolve. The tint starts as the text colour and becomes the theme's
	 * highlight for it when the theme resolves. Buttons get the text colour through an SRC_IN
	 * filter, which replaces the icon's colour but keeps its alpha.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int resolvedTheme = ThemeUtils.resolveThemeId(this, com.mivorio.dev137436.app221868.R.attr.toolbar_theme);
			if (resolvedTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, resolvedTheme));
			}
		} else {
			textColor = toolbarTextColor;
		}

		tintColor = textColor;

		int accentTheme = ThemeUtils.resolveThemeId(this, com.mivorio.dev137436.app221868.R.attr.toolbar_theme);
		if (accentTheme != 0) {
			tintColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, accentTheme), textColor);
		}

		ImageView playButton = (ImageView) findViewById(com.mivorio.dev137436.app221868.R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(com.mivorio.dev137436.app221868.R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(com.mivorio.dev137436.app221868.R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}

		TextView currentTime = (TextView) findViewById(com.mivorio.dev137436.app221868.R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(textColor);
		}

		ImageView stopButton = (ImageView) findViewById(com.mivorio.dev137436.app221868.R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * If the menu item does not exist yet, the request is stored so onCreateOptionsMenu can start
	 * it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the stored request too, so a menu built later does not start a stale animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * statusText is kept even when the view is missing, so it survives into the saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.dev137436.app221868.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing unless the service plays this screen's list. The title is set from the service
	 * only while trackTitleView is null; the time is shown at once and progressUpdater takes over
	 * after 1000 ms while playing; the buttons follow isPlaying.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * playing is ANDed with isPlayingPlaylist, so when another list plays in the service this
	 * screen still shows its play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev137436.app221868.R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev137436.app221868.R.id.pause);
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
	 * Applies the mode to this list and the service's list, which may be different objects, then
	 * saves it under PLAYLIST_MODE with commit, which writes synchronously. The toast is skipped
	 * for null or empty text, so menu callers pass null to stay silent.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
		}
		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.playlistMode = playlistMode;
		}
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Takes the mode from this list first, then from the service, then SEQUENTIAL, so the answer
	 * is never null unless a source holds null.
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
	 * Same pattern as setPlaylistMode, saving under REPEAT_MODE; the service is told through
	 * setRepeatMode rather than by editing its list.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev137436.app221868.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Moves this list to the index, then takes the item from the adapter; nothing plays unless the
	 * adapter yields an item and the service is bound. The service gets this list with auto-start
	 * off and a play intent carrying the index. The title view is cleared so the next
	 * updatePlaybackUi rewrites it, and if the service is not bound the same intent is used to
	 * bind it.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem newItem = (adapter != null) ? adapter.getItem(index) : null;
		if (newItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", index);
			startService(audioIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * True only when both exist and the service's list is the same list as this screen's, by
	 * isSameAs rather than by reference.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False for a null uri, so live items without one skip the metadata fetch.
	 */
	private boolean isNewHtml(String uri) {
		if (uri != null) {
			return !uri.equals(lastBadHtml);
		}
		return false;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, keeping the
	 * RecyclerView's adapter object. The scroll position saved by saveListState under "listIndex"
	 * is restored, cache marks are refreshed, and a waiting auto-start plays track 0 when the
	 * service is stopped, or paused on another list; && binds tighter than ||, so a stopped
	 * service starts regardless of list.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev137436.app221868.R.layout.audio_list_row_radio28416);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			startCacheSyncTask();
			if (autoStartPending && playlist != null && audioService != null) {
				boolean playingFromThisList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingFromThisList) {
					playTrackAt(0);
				}
				autoStartPending = false;
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track if it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service list that matches this screen's is kept as is apart from state. A different
		// list is left alone unless it is the same list by isSameAs, in which case the current
		// track is found again. Say the service plays item X at old index 3 and X sits at 5 in the
		// new list: the index-3 check fails, X is found by item or uri, and 5 becomes the new
		// list's index.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOfItem(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so the new list reports paused or playing
				// like the one it replaces.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Walks the list against the bound cache service, replacing a walk still running.
	private void startCacheSyncTask() {
		// cancel(true) interrupts a walk that is still running; radio must be set before execute
		// because onPreExecute reads the activity through it.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.radio = this;
		cacheTask.execute();
	}

	/**
	 * Forces the time visible after stopping, so the timer cannot leave it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The seek bar is looked up here if missing; the time resets to 0:00 even when no seek bar
	 * exists.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev137436.app221868.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id says what to do and its item id carries the list position, which
	 * onContextItemSelected reads back. Track info is offered only when the item exists, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onContextMenuCreated(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, com.mivorio.dev137436.app221868.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mivorio.dev137436.app221868.R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, com.mivorio.dev137436.app221868.R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, com.mivorio.dev137436.app221868.R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, com.mivorio.dev137436.app221868.R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, com.mivorio.dev137436.app221868.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches the control buttons. Play hands this list to the service and plays the list's
	 * current index, or 0 when there is no list. Previous and next go through the service only
	 * while it plays this list; otherwise they move this list's own selection and redraw the rows.
	 * Shuffle flips between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == com.mivorio.dev137436.app221868.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", index);
					audioIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
					startService(audioIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.mivorio.dev137436.app221868.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.mivorio.dev137436.app221868.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == com.mivorio.dev137436.app221868.R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.mivorio.dev137436.app221868.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == com.mivorio.dev137436.app221868.R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, com.mivorio.dev137436.app221868.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == com.mivorio.dev137436.app221868.R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(com.mivorio.dev137436.app221868.R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.mivorio.dev137436.app221868.R.string.audio_shuffle_is_off));
				}
			} else if (id == com.mivorio.dev137436.app221868.R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev137436.app221868.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev137436.app221868.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev137436.app221868.R.string.repeat_is_off));
						break;
					default:
				}
			}
		}
	}

	/**
	 * Can be reached from a fetch's listener, so the dialog work is posted to the UI handler. The
	 * task and pending item are cleared first so the fetch counts as finished. A result identical
	 * to ShoutcastInfo.empty() counts as no data; otherwise the song title goes under the item
	 * title after a blank line, and station status, listeners and bitrate fill the shoutcast
	 * section. Artist, album and year are emptied so their sections hide.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(com.mivorio.dev137436.app221868.R.string.metadata_status_online) : getString(com.mivorio.dev137436.app221868.R.string.metadata_status_offline)) + newLine + getString(com.mivorio.dev137436.app221868.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine + getString(com.mivorio.dev137436.app221868.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine + getString(com.mivorio.dev137436.app221868.R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine + getString(com.mivorio.dev137436.app221868.R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Layout used by the base activity; the controls are inflated into a stub in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev137436.app221868.R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev137436.app221868.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev137436.app221868.R.string.Radio28416_activity_title);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the screen and decides how the list is obtained. The controls stub is inflated and
	 * hidden if inflation yields nothing, the buttons get this activity as listener, and saved
	 * dialog, title, refresh and expansion state is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(com.mivorio.dev137436.app221868.R.string.Radio28416_activity_title);
		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev137436.app221868.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev137436.app221868.R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev137436.app221868.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev137436.app221868.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(com.mivorio.dev137436.app221868.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		RecyclerView recyclerView = (RecyclerView) findViewById(com.mivorio.dev137436.app221868.R.id.recycler);
		this.recyclerView = recyclerView;
		// Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		this.layoutManager = linearLayoutManager;
		recyclerView.setLayoutManager(linearLayoutManager);
		// A primaryColor of -1 means not resolved yet.
		if (primaryColor == -1) {
			primaryColor = ColorUtils.getColor(this);
		}
		// True when the info dialog was showing or a fetch was in progress; either case loads the
		// list with a zero maximum age instead of 24 hours.
		boolean hasSavedInfo = false;
		if (savedInstanceState != null) {
			boolean showing = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			this.showingTrackInfo = showing;
			hasSavedInfo = showing;
			this.lastBadHtml = savedInstanceState.getString(STATE_BAD_HTML);
			AudioItem pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			this.pendingTrackInfoItem = pendingItem;
			if (pendingItem != null) {
				hasSavedInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		this.autoStartPending = false;
		// With the manager idle, an expandable list is loaded through it and arrives by broadcast,
		// while a plain list is built here from the four resource arrays and shown at once.
		if (!Radio28416_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev137436.app221868.R.array.Radio28416_track_types, com.mivorio.dev137436.app221868.R.array.Radio28416_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = (!this.showingTrackInfo && !hasSavedInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio28416/radio_playlist_221868_137436_28416";
				builder = builder.addTracks(this, com.mivorio.dev137436.app221868.R.array.Radio28416_track_files, com.mivorio.dev137436.app221868.R.array.Radio28416_track_titles, com.mivorio.dev137436.app221868.R.array.Radio28416_track_descriptions, com.mivorio.dev137436.app221868.R.array.Radio28416_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playlistMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.owner = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// With the manager already busy its result will arrive by broadcast; only a fresh
			// start recomputes the flags, since a restored bundle already holds them, and a
			// running expansion restarts the animation.
			if (savedInstanceState == null) {
				boolean expandable = Playlist.isExpandable(this, com.mivorio.dev137436.app221868.R.array.Radio28416_track_types, com.mivorio.dev137436.app221868.R.array.Radio28416_track_files);
				this.playlistExpandable = expandable;
				this.needRefreshAction = expandable;
			}
			if (Radio28416_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout advertLayout = (LinearLayout) findViewById(com.mivorio.dev137436.app221868.R.id.contentAdLayout);
		AdHelper.loadContentAd(this, advertLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Legacy managed dialogs are built once per id and reused, so their content is filled in
	 * onPrepareDialog; removeDialog forces a rebuild. The info dialog's OK and cancel both clear
	 * showingTrackInfo, and cancelling the progress dialog cancels the fetch and forgets the
	 * pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev137436.app221868.R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(com.mivorio.dev137436.app221868.R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(com.mivorio.dev137436.app221868.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar only when shareActionEnabled, otherwise removed. The
	 * refresh item stays only while needRefreshAction, and an animation requested before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.mivorio.dev137436.app221868.R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev137436.app221868.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev137436.app221868.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev137436.app221868.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mivorio.dev137436.app221868.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev137436.app221868.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share, stop, refresh and go-to-current report handled. Shuffle items report false after
	 * changing the mode, so the base class also sees them; repeat items report handled only when a
	 * list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case com.mivorio.dev137436.app221868.R.id.share: {
				// Uses the service's or list's current track, falling back to the colour label
				// when that text is empty.
				String text = getActionListeningTo();
				String shareText = text.length() == 0
						? getString(com.mivorio.dev137436.app221868.R.string.listening_to, ColorUtils.getLabel(this, primaryColor))
						: text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case com.mivorio.dev137436.app221868.R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case com.mivorio.dev137436.app221868.R.id.refresh:
				// The scroll position is saved first, since expansion replaces the list and
				// refreshPlaylistView scrolls back to it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case com.mivorio.dev137436.app221868.R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case com.mivorio.dev137436.app221868.R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case com.mivorio.dev137436.app221868.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case com.mivorio.dev137436.app221868.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case com.mivorio.dev137436.app221868.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case com.mivorio.dev137436.app221868.R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev137436.app221868.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * An item id of -1 carries no list position, so the base class handles it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		// Group ids match those added in onContextMenuCreated: 1 to 3 are tones, 4 is share,
		// and 6 is track info. The item id is always the list position.
		switch (item.getGroupId()) {
			// Tone entries need the write-settings grant first; without it the settings screen is
			// opened and onActivityResult continues to the storage check.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSave(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSave(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSave(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String text = getListeningToText(selected);
							String shareText = text.length() == 0
									? getString(com.mivorio.dev137436.app221868.R.string.listening_to, ColorUtils.getLabel(this, primaryColor))
									: text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, com.mivorio.dev137436.app221868.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, com.mivorio.dev137436.app221868.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// fetch.
			case 6:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						selected.type.isLive();
						pendingTrackInfoItem = selected;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Groups 11 and 12 download a downloadable, non-live item, with and without auto-play,
			// through the bound cache service or by an intent when it is not bound.
			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(selected.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", selected.uri);
							intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(selected.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", selected.uri);
							intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				break;
			case 14:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 pause or stop only when the chosen row is the current track of the
			// list the service plays.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Group 18 resets the chosen row's saved cache progress to 0, first releasing the
			// player when that row is the service's current track; rows redraw only when something
			// changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.release();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selected.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", selected.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * For the info dialog, fills every section from the trackInfo fields, hiding empty ones, and
	 * restores the scroll after layout by posting scrollTo. For the progress dialog, starts the
	 * fetch for pendingTrackInfoItem: live items use MetadataTask unless the uri is lastBadHtml,
	 * asset items read the asset file, other items use HttpMetadataTask, and with no pending item
	 * a failure runnable is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev137436.app221868.R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(com.mivorio.dev137436.app221868.R.string.track_has_no_title));
					}
				}
				showInfoSection(com.mivorio.dev137436.app221868.R.id.artist_heading, com.mivorio.dev137436.app221868.R.id.artist_line, com.mivorio.dev137436.app221868.R.id.artist_text, trackInfoArtist);
				showInfoSection(com.mivorio.dev137436.app221868.R.id.album_heading, com.mivorio.dev137436.app221868.R.id.album_line, com.mivorio.dev137436.app221868.R.id.album_text, trackInfoAlbum);
				showInfoSection(com.mivorio.dev137436.app221868.R.id.year_heading, com.mivorio.dev137436.app221868.R.id.year_line, com.mivorio.dev137436.app221868.R.id.year_text, trackInfoYear);
				showInfoSection(com.mivorio.dev137436.app221868.R.id.shoutcast_heading, com.mivorio.dev137436.app221868.R.id.shoutcast_line, com.mivorio.dev137436.app221868.R.id.shoutcast_text, trackInfoShoutcast);
				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev137436.app221868.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev137436.app221868.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev137436.app221868.R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev137436.app221868.R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						MetadataTask task = new MetadataTask(new Radio28416_TrackInfoResultListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoLoadListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An empty or null folder leaves the uri unchanged; folder "f" and uri
							// "a.mp3" give "f/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio28416_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						HttpMetadataTask task = new HttpMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new TrackInfoFailureRunnable(this));
			}
		}
	}

	// Shows a heading/line/text group of the track info dialog only when it has a value.
	private void showInfoSection(int headingId, int lineId, int textId, String value) {
		// Looks views up in trackInfoView, so it must only run after onPrepareDialog has checked
		// that view is non-null.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// The request code is the menu type 1, 2 or 3, and type 3 is turned into tone type
				// 4, so that every code reaching setTrackAs is one that getRingtoneTypeName accepts.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = PendingPermissionTypeNone;
		pendingPermissionTrack = PendingPermissionTrackNone;
	}

	/**
	 * Binds the audio service with a START intent for player type 3 unless it is bound or a bind
	 * is already in flight, binds the cache service, and registers the three receivers whose
	 * fields are null. updatePlaybackUi runs last so the controls match a service already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			AudioServiceReceiver aServiceReceiver = new AudioServiceReceiver();
			this.audioServiceReceiver = aServiceReceiver;
			if (aServiceReceiver != null) {
				registerReceiver(aServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			SetRingtoneReceiver rRingtoneReceiver = new SetRingtoneReceiver();
			this.setRingtoneReceiver = rRingtoneReceiver;
			if (rRingtoneReceiver != null) {
				registerReceiver(rRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManagerReceiver pManagerReceiver = new PlaylistManagerReceiver();
			this.playlistManagerReceiver = pManagerReceiver;
			if (pManagerReceiver != null) {
				registerReceiver(pManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache walk, unbinds both services, unregisters every receiver, and nulls cached views so
	 * they are looked up again. Stopping the refresh animation also drops any deferred request.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio28416_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.serviceBound) {
			unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			unbindService(cacheServiceConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, with -1 (none visible) turned into 0, plus this list's
	 * player state and current index, using a synchronous commit.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * An expandable list is reloaded according to the manager's status: EXPANDED expands it again,
	 * SAVED loads it with a 24-hour maximum age, and any other status leaves it as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus state = Radio28416_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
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

	/**
	 * The write-settings grant exists only from API 23 (M); below that it is treated as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio28416.this);
		}
		return true;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no manager the
	 * device counts as having a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasService = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				hasService = false;
			}
		}
		return hasService;
	}

	/**
	 * Stores type and position, then asks to open the system write-settings screen for this
	 * package; OK starts it with REQUEST_WRITE_SETTINGS, while Cancel or dismissing clears the
	 * pending values.
	 */
	private void requestWriteSettingsPermission(int type, final int trackIndex) {
		final int useType = type;
		final int useItem = trackIndex;
		pendingPermissionType = useType;
		pendingPermissionTrack = useItem;
		showConfirmDialog(getString(com.mivorio.dev137436.app221868.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btnId) {
				switch (btnId) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = PendingPermissionTypeNone;
						pendingPermissionTrack = PendingPermissionTrackNone;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = PendingPermissionTypeNone;
				pendingPermissionTrack = PendingPermissionTrackNone;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The grant is read from canWriteSettings rather than resultCode. When granted and a request
	 * is waiting, the flow continues to the storage permission step; otherwise the waiting request
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != PendingPermissionTypeNone && pendingPermissionTrack != PendingPermissionTrackNone) {
					checkStoragePermissionAndSave(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = PendingPermissionTypeNone;
				pendingPermissionTrack = PendingPermissionTrackNone;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is read from the live view only while the info dialog shows;
	 * otherwise the last stored value is kept and not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(STATE_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev137436.app221868.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Cancels a running fetch and stops the blinker so neither touches this activity after
	 * destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
	}

	/**
	 * A swatch of -1 keeps the controls background; the title colour is passed on, where -1 again
	 * means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev137436.app221868.R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColors(titleColor);
	}

	/**
	 * Null and empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			getAutoPlayInServiceEnabled();
		}
	}

	/**
	 * Walks the playlist on a background thread and returns a Boolean saying whether any cache
	 * entry changed. Inputs are captured once in onPreExecute, and onPostExecute redraws the rows
	 * only when the walk changed something and was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio28416 radio;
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * With delete-on-low-space on, a completed entry whose cached file is gone loses its
		 * completed mark; with it off, files count as present. Queued entries start downloading
		 * when auto-download is on. Entries marked playing or streaming that are not the service's
		 * current item revert to STOPPED, and the current item is marked STREAMING, PLAYING or
		 * PAUSED from the service. isCancelled is checked before each item so cancel stops the
		 * walk early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (playlist != null && audioCacheService != null) {
				boolean autoDelete = CacheSettings.isDeleteOnLowSpace();
				boolean autoDownload = CacheSettings.isDownloadEnabled();
				if (audioService != null) {
					boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
					// When another list is playing, AudioItem.empty() stands for the current item,
					// so no row in this list matches it.
					AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					for (int count = 0; count < size && !isCancelled(); count++) {
						AudioItem item = playlist.getItem(count);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.completed) {
									boolean fileExists = !autoDelete || (audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists());
									if (!fileExists) {
										audioCacheService.setCompleted(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisList && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the missing-file check runs, and playback
					// marks are left alone.
					int size = playlist.size();
					changed = false;
					for (int count = 0; count < size && !isCancelled(); count++) {
						AudioItem item = playlist.getItem(count);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).completed) {
								boolean fileExists = !autoDelete || (audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists());
								if (!fileExists) {
									audioCacheService.setCompleted(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cacheService = audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this screen's list. State changes set the
	 * title, buttons, blinking and progress: Preparing and Playing show pause, Paused blinks the
	 * time, and Stopped resets progress and clears the title unless it reads no_track. Position
	 * broadcasts update the time and seek bar, now-playing text sets the title, and errors show
	 * their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playbackState = parsePlaybackState(stateString);
					// An unknown or missing state name ends handling without redrawing the rows.
					if (playbackState == null) {
						return;
					}
					switch (playbackState) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(com.mivorio.dev137436.app221868.R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							getShowRefreshOption();
							keepScreenLockedOffEnabled();
							// updatePlaybackUi restarts progressUpdater, which had stopped
							// reposting when playback paused or stopped.
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Rows are redrawn after every recognised state so their playing marks follow
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(formatTime(seekPosition));
					} else {
						keepScreenLockedOffEnabled();
						int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						setTimeText(formatTime(seekPosition));
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					saveSoundRetriesEnabled();
					String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Non-empty text is blanked when the
					// service is stopped and the title does not read no_track, so a stopped player
					// does not show a fresh now-playing line.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(com.mivorio.dev137436.app221868.R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(com.mivorio.dev137436.app221868.R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if (!"com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
					String msgText = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
					if (msgText != null) {
						setTrackTitle(msgText);
					}
				}
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's list with the default repeat
	 * mode and the current playlist mode, sync it to the service, show it, and, for a load, save
	 * it again. PLAYLIST_NOT_LOADED falls back to expanding, and an ERROR status of
	 * ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the list is replaced, so it compares the service's list with the
				// old one; a null service also rules out the setPlaylist call below.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// Read before the field is replaced, so the new list keeps the mode of the old
				// list, or the service's mode when there was none.
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist fromMgr = Radio28416_PlaylistManager.getCurrentPlaylist();
				if (fromMgr != null) {
					playlist = fromMgr;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					getShowRefreshOption();
					keepScreenLockedOffEnabled();
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					getAutoPlayInServiceEnabled();
				}
			} else if ("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist fromMgr = Radio28416_PlaylistManager.getCurrentPlaylist();
				if (fromMgr != null) {
					playlist = fromMgr;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					getAutoPlayInServiceEnabled();
				}
				// Runs even when the manager returned no list, so the animation ends on every
				// expansion result.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app221868.Radio28416.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
				PlaylistStatus state = parsePlaylistStatus(status);
				if (state != null) {
					switch (state) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
