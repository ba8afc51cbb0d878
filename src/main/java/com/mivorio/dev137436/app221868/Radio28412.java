/*
 * Shows a list of radio tracks and drives playback through a bound AudioService, with an
 * AudioCacheService tracking downloads and play states for each row. onCreate either builds the
 * playlist from resource arrays or asks Radio28412_PlaylistManager to load or expand it, and that
 * service answers through broadcasts caught by PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them, so the
 * playlist, audioService and audioCacheService fields are only dependable between those two calls.
 * Buttons, row taps and context menu choices become intents started on the audio service, while
 * AudioServiceReceiver pushes state, position and title changes back into the controls and the
 * list. Track info dialog fields and the ringtone permission flow (pendingPermissionCode and
 * pendingTrackIndex) carry state across dialogs, system screens and instance saves.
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
 * Acts as its own click listener for the control buttons and as the adapter's row click and
 * context menu listener, so PlaylistAdapter calls back into onItemClick and onContextMenuCreated
 * here.
 */
public class Radio28412 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	// Permission requests
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Each of these codes is stored in pendingPermissionCode and reused as the requestCode of
	 * requestPermissions, so onRequestPermissionsResult can switch on it; 50 goes only to
	 * startActivityForResult for the write-settings screen, so onActivityResult can tell it apart
	 * from 1 to 3.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// Dialogs
	private static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog and onPrepareDialog
	 * fills it or starts the metadata fetch each time it is shown.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	private static boolean firstLaunch = true;
	/**
	 * A single static checker shared by every instance, consulted by isParentReachable with the
	 * "material" key.
	 */
	private static MivorioActivity.ActivityParentChecker helper = new MivorioActivity.ActivityParentChecker();
	/**
	 * -1 means not resolved yet; onCreate fills it once from ColorUtils.getColor, and the share
	 * fallback text uses it to look up a label.
	 */
	int accentColor = -1;
	/**
	 * -1 in either pending field means no ringtone request is in flight;
	 * requestWriteSettingsPermission and requestStoragePermissionFor set both, and every result,
	 * cancel or refusal path sets both back to -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart by PodcastPreferences.getDefaultPlayMode, so the STREAM default only
	 * holds until the activity first starts.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	private int themeColor = 0xdfffffff;
	private int themeColorAccent = 0xdfffffff;
	private int toolbarColor;
	/**
	 * cacheBound and serviceBound are set in the service connections and cleared in onStop;
	 * serviceBinding marks a bindService call still waiting for onServiceConnected so onStart does
	 * not issue a second bind.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These four flags gate both the context menu entries added in onContextMenuCreated and the
	 * matching actions in onContextItemSelected, so an entry and its action stay off together.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	private View trackInfoView;
	/**
	 * Visibility phase of the time text; flipped on every blinker tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it from showTrackInfo
	 * and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null when the menu has not been built yet or the refresh item was removed; showRefreshAction
	 * and hideRefreshAction check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then replays the
	 * spinner, and the flag is saved in the instance bundle so a rotation keeps it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be visible; OK and cancel clear it, and onCreate
	 * uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Reset in onCreate; when true, refreshList and onServiceConnected start track 0 and then
	 * clear it.
	 */
	private boolean needsScrollToCurrent;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	private CacheStatusTask cacheStatusTask;
	private TextView trackTitleView, currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistCache cacheState;
	/**
	 * Mirror of the text put in the title view, kept even when the view is missing so
	 * onSaveInstanceState can restore it.
	 */
	private String statusText;
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * Saved scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog was up, so onCreate
	 * restores it after a rotation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch; kept so the progress dialog's cancel and onDestroy can stop it,
	 * and cleared by showTrackInfo when a result arrives.
	 */
	Cancelable trackInfoTask;
	/**
	 * Compared by isNewHtml against a live item's uri; when they match, onPrepareDialog skips the
	 * network fetch and shows empty metadata. Volatile because metadata listeners may write it
	 * from another thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Each tick flips the time view between visible and invisible, so the time blinks while
	 * paused; the receiver starts it on Paused and stops it on Preparing, Playing and Stopped, and
	 * onDestroy stops it.
	 */
	private PeriodicTimer blinker = new PeriodicTimer(() -> {
        if (currentTimeView != null) {
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
        }
    });

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key to decide whether the parent
		// activity can be reached.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio28412_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Handles the return from the system write-settings screen. If the permission is now granted
	 * and a request is pending, the flow resumes with the storage permission step using the saved
	 * code and row; for example choosing Ringtone on row 4 stores 1 and 4, and on return
	 * requestStoragePermissionFor(1, 4) runs. A refusal clears both pending values.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionFor(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

		// Other request codes still reach the base class, since this method only reacts to code
		// 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		// A null view is ignored, since the id lookup below needs it.
		if (v == null) {
			return;
		}

		final int id = v.getId();
		// Play, pause and stop do nothing until the audio service is bound, because each intent is
		// addressed by the service's own action strings and class.
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist and player type 3 before the intent so it
				// plays from this list; the index falls back to 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent intent = new Intent(audioService.getPlayAction(), null, Radio28412.this, audioService.getClass());
				final int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Radio28412.this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio28412.this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service already holds this playlist the service moves to the previous
			// track; otherwise only the local cursor moves and the list is redrawn so the
			// highlight follows; with no playlist a toast explains why nothing happened.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, Radio28412.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio28412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Mirrors the previous-track branch, advancing with AdvanceType.MANUAL when the
			// service is not on this playlist.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, Radio28412.this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceType.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio28412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button acts as a
			// two-state toggle.
			final Playlist.PlaylistMode mode = getPlaylistMode();
			if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// mode is the playlist's current repeat mode, or OFF when there is no playlist.
			final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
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
		}
	}

	/**
	 * Runs the action picked from a row's context menu; the row comes from the item id and the
	 * action from the group id, and groups not handled here go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result = true;
		// The menu item id holds the playlist position, set in onContextMenuCreated through
		// menu.add(group, position, ...). The group id selects the action.
		final int position = item.getItemId();
		// NO_POSITION means the item did not come from a row, so it is handed to the base class.
		if (position != RecyclerView.NO_POSITION) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				// Setting a sound is a three-step flow: the write-settings permission (only
				// checked on Android M and later), then the storage permission, then
				// setAsRingtone; each step stores the code and row so a step that leaves the
				// activity can resume.
				case 1: // Ringtone
					if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(PERMISSION_REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                        }
					}
					break;
				case 2: // Notification sound
					if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                        }
					}
					break;
				case 3: // Wake up sound
					if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(PERMISSION_REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                        }
					}
					break;
				// Share sends plain text built from the row's title, album, artist, year and uri;
				// an empty result is replaced by the listening text with the accent color's label.
				case 4: { // Share
					Intent shareIntent = null;
					if (shareEnabled) {
						if (playlist != null) {
							final AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								String listeningText = buildListeningText(item2);

								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to, ColorUtils.getLabel(Radio28412.this, accentColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");

								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast.makeText(Radio28412.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Radio28412.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					// The chooser starts only when every check above succeeded and an intent was
					// built.
					if (shareIntent != null) {
						startActivity(shareIntent);
					}

					break;
				}
				// The item is parked in pendingTrackInfoItem before showDialog, because
				// onPrepareDialog for the progress dialog reads it to start the metadata fetch.
				case 6: // Show track info
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							item2.type.isLive();
							pendingTrackInfoItem = item2;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				// Downloads are limited to downloadable, non-live items. A bound cache service is
				// called directly; otherwise the cache service is started with a DOWNLOAD intent
				// carrying the uri and AUTOPLAY true, which matches the third argument of the
				// direct call.
				case 11: // Download
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(position);
						if ((item2 != null) && item2.isDownloadable() && !(item2.type.isLive())) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true);
							} else {
								final Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Same as the download action but with autoplay false in both the direct call and
				// the intent extra.
				case 12: // Download without playing
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(position);
						if ((item2 != null) && item2.isDownloadable() && !(item2.type.isLive())) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, false);
							} else {
								final Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; with none bound nothing happens.
				case 13: // Cancel download
					if (playlist != null && audioCacheService != null) {
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;
				// Groups 14 and 15 both start the chosen row.
				case 14: // Play
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // Play
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause acts only when the service holds this playlist and the row is its current
				// track, so pausing a different row does nothing; auto start is turned off first.
				case 16: { // Pause
					if (audioService != null && playlist != null) {
						final boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, Radio28412.this, audioService.getClass()));
						}
					}
					break;
				}
				// Stop follows the same current-row check as pause.
				case 17: { // Stop
					if (audioService != null && playlist != null) {
						final boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, Radio28412.this, audioService.getClass()));
						}
					}
					break;
				}
				// For the row the service is playing, the player is released and the cached
				// progress zeroed when the cache is bound; for any other row only the cached
				// progress is zeroed, and only with a bound cache. The list is redrawn only when
				// one of these changed something.
				case 18: { // Reset playback position
					boolean playbackChanged = false;
					if (audioService != null && playlist != null) {
						final boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingPlaylist) {
							playbackChanged = true;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.release();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							playbackChanged = true;
						}
					}
					if (playbackChanged) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deleting uses the bound cache service, or starts it with a DELETE intent
				// carrying the uri when it is not bound.
				case 19: // Delete from disk
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item2.uri);
							} else {
								final Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;
				// Groups with no case here are left to the base class.
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the controls, wires the list, restores saved state, then either builds the playlist
	 * from resources or asks the playlist manager for it, and finally applies the toolbar theme
	 * colors.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get views
		setToolbarTitle(R.string.Radio28412_activity_title);

		// The stub is replaced by the radio_controls layout; setInflatedId(View.NO_ID) lets the
		// inflated root keep the id from its own layout, and a failed inflate hides the stub.
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			final View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if the field is still null, and listeners are attached
		// only to buttons the layout actually has.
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

		// The list view is used without a null check from here on, so the audio_main layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if changes in content do not change the layout size of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ColorUtils.getColor(this);
		}

		// Restore saved state
		boolean restoreTrackInfo = false;
		// restoreTrackInfo becomes true when the info dialog was showing or a fetch was pending,
		// and later forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoreTrackInfo = showingTrackInfo;
			if (pendingTrackInfoItem != null) {
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title text is put back before any service state arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Initialize playlist
		needsScrollToCurrent = false;
		// When the playlist manager is idle, an expandable playlist is requested from it and a
		// fixed one is built right here from the four resource arrays and shown.
		if (!Radio28412_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio28412_track_types, R.array.Radio28412_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs = 86400000; // 24 hours
				// A max age of 0 instead of 24 hours is passed when track info is being restored.
				if (showingTrackInfo || restoreTrackInfo) {
					maxAgeMillisecs = 0;
				}

				loadPlaylist(maxAgeMillisecs);
			} else {
				// The fixed playlist gets the same id, source, owner and repeat mode OFF that
				// expandPlaylist uses, so isSameAs comparisons with the service's playlist can
				// match across both paths.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio28412/radio_playlist_221868_137436_28412";
				Playlist.PlaylistBuilder builder2 = builder;
				builder2 = builder2.addTracks(this,
						R.array.Radio28412_track_files,
						R.array.Radio28412_track_titles,
						R.array.Radio28412_track_descriptions,
						R.array.Radio28412_track_types);
				builder2.source = Playlist.PlaylistSource.AUTOMATIC;
				builder2.playlistMode = getPlaylistMode();
				builder2.repeatMode = Playlist.RepeatMode.OFF;
				builder2.owner = getClass().getName();
				playlist = builder2.build();

				refreshList();
			}
		} else {
			// The manager is busy loading or expanding: expandability is recomputed only on a
			// fresh start, since otherwise it came from the bundle, and the refresh spinner is
			// shown again if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio28412_track_types, R.array.Radio28412_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio28412_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Control audio volume with hardware buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is loaded into the ad bar of the layout.
		final LinearLayout adBar = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adBar);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		// The rotation is recorded only when a default display is available.
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two dialogs on first use; the platform caches them until removeDialog is called.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				// OK and cancel both clear showingTrackInfo, so a later rotation does not reopen a
				// dismissed dialog.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, forgets the pending item and
				// removes the dialog so the next request builds a fresh one; with no task running,
				// cancelling only closes it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is shown as an icon only when shareMenuVisible, otherwise removed; the
	 * refresh item stays only when needRefreshAction holds.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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
			// The refresh item is kept so showRefreshAction can expand its action view, and a
			// spinner requested before the menu existed is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class receives the inflater and false as well as the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blinker, cancels any metadata fetch and drops the service reference, since the
	 * activity will not receive their results.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinker != null) {
			blinker.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles toolbar actions; branches that set result to true stop the item here, while the
	 * others also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		final int id = item.getItemId();
		if (id == R.id.share) {
			String listeningText = "";
			// While the service is active the text comes from its now-playing title, skipped when
			// it equals the no-track text, plus the item's uri for URL items; for example title
			// "News" with a URL item gives listening_to("News") followed by a space and the uri.
			if (audioService != null && audioService.isActive()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, title);
					}
				}

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrl()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += currentItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
			}

			// Nothing usable found, so the listening text names the accent color's label instead.
			if (listeningText.length() == 0) {
				listeningText = getString(R.string.listening_to, ColorUtils.getLabel(Radio28412.this, accentColor));
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

			startActivity(shareIntent);

			result = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio28412.this, audioService.getClass()));
			}
			result = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before expanding so refreshList can scroll back once
			// the new list arrives.
			savePlaybackPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			// Repeat changes from the menu need a playlist; without one the item falls through to
			// the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
		}
		// Items this method did not consume are offered to the base class.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the list position, player state and current index so the next refreshList can scroll
	 * back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog this fills the text sections from the saved fields; for the progress
	 * dialog it starts the fetch that later fills them.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if ((id == TRACK_INFO_DIALOG_ID)) {
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			// A missing or empty title shows the no-title string instead of a blank line.
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					title.setText(trackInfoTitle);
				} else {
					title.setText(getString(R.string.track_has_no_title));
				}
			}

			// The artist, album, year, stream and description sections share one rule: a non-empty
			// value shows its heading, divider and text, and an empty or null value hides all
			// three.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoArtist);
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

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoAlbum);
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

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoYear);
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

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoShoutcast);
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

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					// Scroll to the last scroll position
					final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after layout has measured the text;
					// scrolling right away would be cut short on a view not yet sized.
					if (scrollview != null) {
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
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
		} else if ((id == GETTING_TRACK_INFO_DIALOG_ID)) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
                if (item.type.isLive()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingTrackInfoItem = item;

                        final MetadataTask.ResultListener taskListener = new Radio28412_TrackInfoResultListener(this, item);

                        trackInfoTask = new MetadataTask(taskListener);
                        ((MetadataTask)trackInfoTask).execute(item.uri);
                    }
                } else {
                    pendingTrackInfoItem = item;

                    final TrackInfoListener taskListener = new Radio28412_TrackInfoLoadedListener(this, item);

                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(taskListener);
                        try {
                            String uri = item.uri;
                            // Assets sit under the playlist folder when it is set; for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            String folder = ((playlist != null) && (playlist.folder != null) && !("".equals(playlist.folder)))
                                    ? (playlist.folder + "/")
                                    : "";
                            AssetFileDescriptor fd = getAssets().openFd(folder + uri);
                            ((AssetInfoTask)trackInfoTask).execute(fd);
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and the
                            // info dialog is shown from what the item itself holds.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio28412_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new HttpMetadataTask(taskListener);
                        ((HttpMetadataTask)trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // The progress dialog was shown with no pending item, so an error runnable is
                // posted instead of a fetch.
                if (handler != null) {
                    handler.post(new Radio28412_TrackInfoErrorRunnable(this));
                }
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request; the row comes from pendingTrackIndex because the
	 * result carries only the code. Both pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				// Only the first result is checked, since each request asks for one permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back to an expandable list refreshes the ad and catches up with the manager: an
	 * already expanded list is expanded again, and a saved one is reloaded when no more than 24
	 * hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Radio28412_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// 24 hours
				final long maxAgeMillisecs = 86400000;
				loadPlaylist(maxAgeMillisecs);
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

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch item, the track info text, the menu flags and the title so onCreate
	 * can rebuild the same screen.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the last stored
		// value is written.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	/**
	 * Binds both services and registers the receivers, each only if not already done, then syncs
	 * the controls with whatever the service is doing.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The preference value overwrites playerType each time the activity becomes visible.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Start and bind to service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
			// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
			// the service when it is not running.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register service receiver
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves the playlist if the manager is not already saving or expanding, stops the cache walk,
	 * unbinds, unregisters, drops cached views and closes the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && (!Radio28412_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		// Nulling the title view also lets updatePlaybackUi set the title again on the next start,
		// since it only writes the title when this field is null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the controls background alone; the text color goes to
	 * applyThemeColors, where -1 again means the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public void onItemClick(int position) {
	    if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

	/**
	 * Builds a row's context menu: the item id holds the row position and the group id the action,
	 * which onContextItemSelected decodes. The track info entry is added only for a real item, and
	 * the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onContextMenuCreated(final ContextMenu menu, final int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Builds share text as the title, then album, artist and year in brackets, then the uri for
	 * URL items. For example title "Song", album "A", no artist, year "1999" gives "Song (A,
	 * 1999)"; an item with no title uses its uri alone, and the result is wrapped in the
	 * listening_to string.
	 */
	private String buildListeningText(final AudioItem item) {
		String result = "";
		if (item != null) {
			result = item.title;

			if (result != null && result.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					// The bracket is added only when at least one field exists, and commas go only
					// between fields present.
					result += " (";
					if (hasAlbum) {
						result += album;

						if (hasArtist) {
							result += ", " + artist;
						}

						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;

						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}

				if (item.isUrl()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			} else {
				// Fall back to the URL
				if (item.uri != null && item.uri.length() > 0) {
					result = item.uri;
				} else {
					result = "";
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode result = null;
		// The mode comes from the playlist, then the service, and is SEQUENTIAL when neither
		// exists.
		if (result == null) {
			if (playlist != null) {
				result = playlist.playlistMode;
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Reports telephony unless the device says PHONE_TYPE_NONE; with no TelephonyManager it
	 * assumes a phone.
	 */
	private boolean hasTelephony() {
		boolean result = true;

		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			final int phoneType = tm.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * statusText is updated even when the title view is missing, so the text survives into the
	 * saved state.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The pause button replaces play only while playing and the service holds this playlist; in
	 * every other case play is shown.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (showPause) {
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whether or not it is playing
	 * right now.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Syncs title, time and buttons with the service, but only when it holds this playlist.
	 */
	private void updatePlaybackUi() {
		final boolean playingPlaylist = (audioService != null) && isPlayingPlaylist();
		if (playingPlaylist) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 shows "0:00", and while playing the progress updater is started
				// with a one second delay.
				final int time = audioService.getPosition();
				if (time != -1) {
					setTimeText(TimeFormatter.format(time));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * The time view is looked up on first use and then cached until onStop.
	 */
	private void setTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Moves the cursor to the row, then, when the adapter has an item there and the service is
	 * bound, hands the playlist to the service and starts a play intent for that index.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		final AudioItem selectedItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, Radio28412.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the view lets updatePlaybackUi write the new track's title.
			trackTitleView = null;

			// When the service is not bound yet, the play intent is also used to bind;
			// onServiceConnected then updates the UI instead of this call.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Resolves the text color from the argument or the toolbar theme, derives a highlight from it,
	 * then tints the play, pause and stop icons and colors the title and time.
	 */
	private void applyThemeColors(final int primaryColor) {
		// -1 means take the text color from the toolbar theme; with no theme resolved the previous
		// themeColor is kept.
		if (primaryColor == -1) {
			final int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarThemeId));
			}
		} else {
			themeColor = primaryColor;
		}

		// The accent starts equal to themeColor and is replaced by the theme's highlight when a
		// toolbar theme exists.
		themeColorAccent = themeColor;
		final int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			themeColorAccent = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, toolbarThemeId), themeColor);
		}

		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(themeColor);
		}

		final TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}

		final ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * For caching
	 */
    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

	/**
	 * Audio player receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds this playlist, so events from
		 * another screen's list do not change these controls.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);

					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other string, including null.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					switch (playbackState) {
						// Preparing shows the new title, switches to the pause button, stops
						// blinking, and resets the seek bar and time to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						// Stopped resets progress and buttons and clears the title, unless the
						// title already shows the no-track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						// Playing refreshes the whole control state, which also restarts the
						// progress updater.
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						// Paused starts blinking the time instead of hiding it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}

					// Every state change redraws the list so row play indicators follow the
					// service.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text shows the no-track string; while the service is
					// stopped, a real title is blanked unless the view already shows the no-track
					// text.
					String text = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Progress bar updater
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// A position of -1 still goes to the seek bar, which clamps it to its
						// minimum, while the time text shows "0:00".
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * One Toast is reused so a quick series of messages replaces the text instead of queueing
	 * several toasts; empty messages are skipped.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio28412.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, then stores its name under
	 * REPEAT_MODE; commit writes synchronously.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save pref
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode is written to both this playlist and the service's playlist object, since the two
	 * can be different objects, then stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(final Playlist.PlaylistMode mode, final String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
		}

		// Save pref
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Called by the metadata listeners, possibly off the UI thread: the fetch state is cleared at
     * once, while the dialog swap and field updates are posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    final String lineEnding = System.getProperty("line.separator");
                    // The null or empty result is tested by reference against
                    // ShoutcastInfo.empty(), the same object onPrepareDialog passes for a known
                    // bad uri.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // A current song title is appended after a blank line; for example
                            // "Station" and "Tune" give "Station", two line separators, then
                            // "Tune".
                            trackInfoTitle = item.title + lineEnding + lineEnding + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online, followed
                        // by listener counts, peak, maximum and bitrate on separate lines.
                        trackInfoShoutcast = (shoutcastInfo.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineEnding
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + lineEnding + getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + lineEnding + getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + lineEnding + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean isNewHtml(final String html) {
        return html != null && (!html.equals(lastBadHtml));
    }

	/**
	 * Reacts to the playlist manager: LOADED and EXPANDED replace the playlist and sync it with
	 * the service, NOT_LOADED starts an expansion, and an expansion error closes the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// switchTracks is computed before the playlist field is replaced, so it compares
				// the service's playlist with the old list; true when the service has none or
				// holds the same list.
				final boolean switchTracks = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.PlaylistMode playlistMode = getPlaylistMode();
				// A new playlist comes back with repeat OFF and keeps the shuffle mode already in
				// use.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist newPlaylist = Radio28412_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					// A freshly loaded playlist is saved back through the manager.
					savePlaylist();

					if (switchTracks) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null) {
						// Blink the time while paused
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as LOADED, except the result is not saved here, since expandPlaylist
				// already asked the manager to save after expanding, and the refresh spinner is
				// closed.
				final boolean switchTracks = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.PlaylistMode playlistMode = getPlaylistMode();
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist newPlaylist = Radio28412_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncWithServicePlaylist(playlist);

					refreshList();

					if (switchTracks) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusStr = intent
						.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the UI.
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		String result = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Sends the row's item, the playlist folder and the sound type to SetRingtoneService after
	 * checking that external storage is mounted, the row exists and the item is not a live stream.
	 * A phone radio is required only for TYPE_RINGTONE, so notification and alarm sounds work
	 * without one.
	 */
	private void setAsRingtone(final int position, final int ringtoneType) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null) {
					if (!selectedItem.type.isLive()) {
						if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							final Intent intent = new Intent(Radio28412.this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio28412.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio28412.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio28412.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio28412.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                Radio28412.this,
                getString(R.string.unable_to_set_no_external_storage,
                				getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Walks every row against the cache service in the background, fixing cached flags and play
	 * states, and redraws the list when anything changed.
	 */
	final class CacheStatusTask extends AsyncTask {
		Radio28412 activity;
		Playlist playlist;
		AudioCacheService audioCacheService;
		AudioService audioService;

		@Override
		protected final void onPreExecute() {
			// The walk works on the list and services as they are when it starts.
			playlist = activity.playlist;
			// The references are copied on the UI thread so the background walk keeps working on
			// them even if the activity fields change meanwhile.
			audioCacheService = activity.audioCacheService;
			audioService = activity.audioService;
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			// The walk stops early when the task is cancelled and returns whether any cache entry
			// was changed.
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				// Both settings are read once per walk, so a setting changed during the walk
				// applies to the next one.
				final boolean deleteOnLowSpace = CacheSettings.isDeleteOnLowSpace();
				final boolean downloadEnabled = CacheSettings.isDownloadEnabled();

				if (audioService != null) {
					boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// currentTrack checks below also require isPlayingPlaylist, so another
					// screen's current item never drives a row's state here.
					AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int numberOfTracks = playlist.size();
					for (int position = 0; position < numberOfTracks && !(isCancelled()); ++position) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							final String url = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.completed) {
									// Item is cached
									final boolean fileExists = !deleteOnLowSpace || (audioCacheService != null)
											&& (url != null)
											&& (url.length() > 0)
											&& (new File(audioCacheService.getFilePath(url))).exists();
									if (!fileExists) {
										audioCacheService.setCompleted(url, false);
										changed = true;
									}
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are resumed only when downloads are enabled and
								// the item can be downloaded and is not live.
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !(item.type.isLive())) {
										// Resume the queued download
										audioCacheService.download(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingPlaylist || !currentTrack) {
										audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current row's state is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged when
							// stopped.
							if (isPlayingPlaylist && currentTrack) {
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
					// With no audio service bound, only the file presence check runs.
					final int numberOfTracks = playlist.size();
					for (int position = 0; position < numberOfTracks && !(isCancelled()); ++position) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							final String url = item.uri;
							if (audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.completed) {
									// Item is cached
									final boolean fileExists = !deleteOnLowSpace || (audioCacheService != null)
											&& (url != null)
											&& (url.length() > 0)
											&& (new File(audioCacheService.getFilePath(url))).exists();
									if (!fileExists) {
										audioCacheService.setCompleted(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			boolean changed = false;
			// A cancelled walk does not redraw, and neither does one that changed nothing.
			if (result != null && (result instanceof Boolean)) {
				changed = ((Boolean) result).booleanValue();
			}
			if (!(isCancelled())) {
				if (changed && (activity.recyclerView != null)) {
					final RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's id, mode and owner, then
	 * sends the resource ids and file name with an EXPAND request that saves afterwards. The
	 * result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		final Intent playlistIntent = new Intent(
				"com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio28412_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.id = "Radio28412/radio_playlist_221868_137436_28412";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.owner = getClass().getName();
		Radio28412_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent
				.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio28412_track_files);
		playlistIntent
				.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio28412_track_titles);
		playlistIntent
				.putExtra(
						"com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio28412_track_descriptions);
		playlistIntent
				.putExtra(
						"com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio28412_track_types);
		playlistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME",
				"Radio28412_playlist.json");
		playlistIntent.putExtra(
				"com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		showRefreshAction();
	}

	// Walks the list against the bound cache service, replacing a walk still running.
	private void startCacheStatusTask() {
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}

	/**
	 * Binds the playlist to the list, creating the adapter on first use, scrolls to the saved row
	 * and starts a cache walk.
	 */
	private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Radio28412.this,
							Radio28412.this, Radio28412.this, playlist,
					R.layout.audio_list_row_radio28412));
        } else {
            final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Get list position
            final int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
        }
		startCacheStatusTask();

		// When requested, track 0 starts only if the service is stopped or is paused on a
		// different list; the flag clears only when both playlist and service exist.
		if (needsScrollToCurrent) {
			if (playlist != null && audioService != null) {
				boolean isPlaybackFor = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || ((audioService.isPaused() && !isPlaybackFor))) {
					playTrack(0);
				}

				needsScrollToCurrent = false;
			}
		}
	}

	// Keeps the service's current track when the service already plays this playlist
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// A service playlist that is the very same object needs no index transfer. A
				// different object counts only if isSameAs says it is the same list; any
				// other service playlist makes this method return early, so the service keeps its
				// own playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only when it points at the item it is
					// playing; otherwise that item is looked up in the new list, first as an item
					// and then by uri. For example an index of 3 whose item differs from the
					// playing one is replaced by that item's position in the new list, and -1
					// leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so rows show the same play
				// state.
				newPlaylist.state = audioService.getState();
			}
			// The early return above skips this hand-off, so the service gets the new list when it
			// had none or held the same list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * The manager reads the list to save from its static current playlist, so that field is set
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        final Intent playlistIntent = new Intent(
                "com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.action.SAVE", null,
                Radio28412.this, Radio28412_PlaylistManager.class);

        playlistIntent.putExtra(
                "com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME",
                "Radio28412_playlist.json");

        Radio28412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * WRITE_SETTINGS is only asked for on Android M and later; earlier versions report it as
     * granted.
     */
    @SuppressWarnings("deprecation")
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the code and row, then asks for confirmation; OK opens the system write-settings
     * screen for this package with code 50, whose return onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int permission, final int position) {
        pendingPermissionCode = permission;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // The negative button falls through to default on purpose, so refusing and
                        // any other button both clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system settings screen
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No thanks
                            default:
                                // Cancelled
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the code and row, then either asks for WRITE_EXTERNAL_STORAGE, after a rationale
     * dialog when the platform suggests one, or sets the sound at once when it is already granted.
     */
    private void requestStoragePermissionFor(final int permission, final int position) {
        pendingPermissionCode = permission;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the permission
                                        ActivityCompat.requestPermissions(Radio28412.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No thanks
                                    default:
                                        // Cancelled
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
        } else {
            // Already granted, so the sound is set now and the pending values are cleared, since
            // no result callback will arrive.
            switch (permission) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With no menu item yet, the request is remembered and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is dropped as well, so a menu built later shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's state and current
	 * index, in this activity's preferences.
	 */
	private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisibleInListview = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleInListview == RecyclerView.NO_POSITION) {
                firstVisibleInListview = 0;
            }

            // Save last scroll position
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleInListview);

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
	 * Asks the manager to read the saved playlist file; the age limit is passed through, and the
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		final Intent playlistIntent = new Intent(
				"com.mivorio.dev137436.app221868.Radio28412.PlaylistManager.action.LOAD", null, this,
				Radio28412_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME",
				"Radio28412_playlist.json");
		playlistIntent.putExtra(
				"com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(playlistIntent);
	}

    /**
     * The service reference comes from the binder's reference. get() may return null, which
     * the checks below allow for.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName arg0, final IBinder arg1) {
            // serviceBound is set even when the reference is gone, which keeps onStop's unbind
            // paired with this bind.
            audioService = (AudioService) ((ServiceBinder) arg1).reference.get();

            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null)) {
                // A service already paused on this list restarts the blinking time.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist; a service holding the same list lends its
                // object to this screen and the adapter so both share one cursor and state; a
                // service on another list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A deferred start of track 0 runs now that the service can take it.
                if (needsScrollToCurrent) {
                    playTrack(0);
                    needsScrollToCurrent = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName arg0, final IBinder arg1) {
            // The cache is pointed at this screen's cache file before the walk, so the walk reads
            // the right entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) arg1).reference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectFile("Radio28412_cache.dat");
            }
            // The walk starts even when the reference is null; it then finds no cache service and
            // changes nothing.
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Clears the bound flag and the cached state object; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheState = null;
        }
    };
}
