/*
 * Activity that lists a radio playlist, drives playback through a bound AudioService and tracks
 * download and play marks through a bound AudioCacheService. The playlist is either built straight
 * from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio28407_PlaylistManager. The manager's results arrive as broadcasts in
 * PlaylistManagerReceiver and are handed to the service by syncServicePlaylist. Services are bound
 * and receivers registered in onStart, and both are released in onStop. Track info runs from the
 * context menu through progress dialog 3, a background task and showTrackInfo to dialog 2, and its
 * fields survive recreation through the saved state. Setting a track as a sound chains
 * write-settings access, storage permission and SetRingtoneService.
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

// Main activity for Radio
public class Radio28407
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent is reachable, passing
     * the "material" argument.
     */
    private static MivorioActivity.ActivityParentChecker parentChecker = new MivorioActivity.ActivityParentChecker();
    /**
     * Last swatch color received in onToolbarSwatchReady and used as the control strip background.
     * It stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved as StatusText, and before a stop clears the
     * title it is compared with the no_track string.
     */
    private String statusText;

    /**
     * Set when the binder connects and cleared only in onDestroy. It can still be non-null after
     * onStop has unbound, so almost every playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null. When it is null, the download and delete requests fall back to
     * AudioCacheService intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one walk is referenced. startCacheStatusTask cancels the previous walk before
     * starting another, and onStop cancels it and sets the field to null.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Null until dialog 2 is first created, and replaced each time that dialog is created again.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the info dialog's scroll view. onPrepareDialog applies it with a posted
     * scrollTo, and every new result sets it to zero.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 shows. The title falls back to track_has_no_title, and
     * every other section is hidden when its string is null or empty. All six are saved and
     * restored through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to pick the lookup
     * task, and a non-null value is saved so onCreate knows a request was in flight.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it; showTrackInfo clears it.
     */
    Cancelable infoTask;
    /**
     * Volatile so that a value written on another thread is seen by shouldFetch. A live URI equal
     * to it is not fetched again, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager. It
     * selects loading or expanding in onCreate, a reload in onRestart and a save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view serves as the progress indicator. It is null before the
     * menu exists and whenever needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a spinner request made before the menu existed;
     * needRefreshAction keeps the refresh item in the menu. Both flags are saved across
     * recreation.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True while dialog 2 should show info. Each result path sets it, and the dialog's OK and
     * cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. onServiceConnected may swap it for the service's own object of the same
     * playlist, and each manager result replaces it with a new object.
     */
    private Playlist playlist;

    private PlaylistCache cacheInfo;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the color has not been resolved yet, and onCreate then reads it from ColorUtils.
     * The share fallback text uses its label.
     */
    int themeColor = -1;
    /**
     * A sound request kept across the permission dialogs and the settings screen. -1 in either
     * field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reread from PodcastPreferences at every start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    /**
     * The initial value is used only until applyToolbarTheme sets the toolbar text color, and
     * highlightColor starts from the same value.
     */
    private int textColor = 0xDFFFFFFF;
    private int highlightColor = textColor;
    /**
     * serviceBound follows the connection callbacks; serviceBinding marks a bind request sent but
     * not yet answered. onStop clears both together.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Feature switches for the context menu entries and the share menu action. Each entry is
     * added, and each handler acts, only while its switch is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Visibility the blink timer applies on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * The handler belongs to the thread that builds the activity, so runnables posted from lookup
     * callbacks run there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Builds the controls and the list, and restores the track-info and menu flags from the
     * bundle. It then either asks the manager to load the playlist, builds the list directly from
     * resources, or waits for a manager job that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio28407_activity_title);

        // The stub receives the radio_controls layout before the button lookups below, which
        // search the whole view tree by id.
        ViewStub playControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playControlsStub != null) {
            playControlsStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of NO_ID keeps the stub's layout under the ids it already declares.
            playControlsStub.setInflatedId(View.NO_ID);

            View playControlsView = playControlsStub.inflate();
            if ( playControlsView == null ) {
                playControlsStub.setVisibility(View.GONE);
            }
        }

        // Each lookup runs only while its field is still null, and updateControls repeats the same
        // pattern for play and pause.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if ( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used here and in playTrack
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( themeColor == -1 ) {
            themeColor = ColorUtils.getColor(this);
        }

        boolean resuming = false;
        if ( savedInstanceState != null ) {
            // The track-info fields are restored even when no dialog was showing. Missing keys
            // give null strings, false flags and 0 for the scroll offset.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info request that was in flight when the activity was destroyed counts as a
            // resume, which also forces the playlist to load with a zero maximum age.
            resuming = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle also caches the title view, so updatePlayback will
            // not overwrite this text with the service's now-playing text.
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // While the playlist manager is still loading, no new load or build is started here; the
        // result arrives later through PlaylistManagerReceiver.
        if ( !Radio28407_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio28407_track_types, R.array.Radio28407_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // A zero maximum age makes the loader ignore any cached copy; 1440 * 60 * 1000 =
                // 86,400,000 ms, which is 24 hours. A fresh load is forced only while the
                // track-info dialog is showing or a track-info request is being restored.
                long maxAgeMills = (showingTrackInfo || resuming) ? 0 : 1440 * 60 * 1000;
                loadPlaylist(maxAgeMills);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown without involving the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name and owner must match what expandPlaylist builds so that isSameAs treats
                // both as one playlist.
                builder.name = "Radio28407/radio_playlist_221868_137436_28407";
                builder = builder.addTracks(this, R.array.Radio28407_track_files, R.array.Radio28407_track_titles,
                        R.array.Radio28407_track_descriptions, R.array.Radio28407_track_types);
                // Repeat always starts OFF here. The mode comes from getPlaylistMode, which falls
                // back to SEQUENTIAL before any list or service exists.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.owner = getClass().getName();
                playlist = builder.build();
                // updateList attaches the adapter, scrolls back to the saved row and starts a
                // cache status walk.
                updateList();
            }
        }
        else {
            // Expandability is worked out again only on a cold start, because after a
            // configuration change the saved flags from the bundle are already in place.
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio28407_track_types,
                        R.array.Radio28407_track_files);
            }
            // The refresh spinner is shown again if an expand request is still running from before
            // the restart.
            if ( Radio28407_PlaylistManager.isExpanding(this) ) {
                startProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        // getDefaultDisplay can return null, which leaves lastRotation at -1.
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // This runs after the controls are inflated, so the icons and texts it tints already
        // exist.
        applyToolbarTheme(-1);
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
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no toolbar color, and the control strip keeps its background.
        if ( swatchColor != -1 ) {
            toolbarColor = swatchColor;
            LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
            if ( playControls != null ) {
                playControls.setBackgroundColor(toolbarColor);
            }
        }
        // The text color is applied whether or not a swatch arrived; a textColor of -1 makes
        // applyToolbarTheme read the theme instead.
        applyToolbarTheme(textColor);
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queuing.
     */
    private void showToast(String msg) {
        // A null or empty message is dropped without showing anything.
        if ( msg != null && msg.length() > 0 ) {
            // The toast is created once with empty text, and afterwards only its text changes.
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument. A back
     * press or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The mode is set on both the activity's list and the service's list, since the two can be
     * different objects, and it is committed to preferences.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if ( playlist != null ) {
            playlist.playlistMode = playlistMode;
        }

        Playlist servicePlaylist = null;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }

        if ( servicePlaylist != null ) {
            servicePlaylist.playlistMode = playlistMode;
        }

        // This preference file name is shared with setRepeatMode; commit writes synchronously on
        // the calling thread.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // A null or empty message, as the options menu passes, changes the mode without a toast.
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the activity's list directly, then
     * to the shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app221868.AudioActivity", MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * -1 means the text color comes from the toolbar theme attribute; any other value is used as
     * the color itself.
     */
    private void applyToolbarTheme(int color) {
        if ( color == -1 ) {
            // A theme id of 0 means the attribute did not resolve, which leaves textColor as it
            // was.
            int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarThemeId));
            }
        }
        else {
            textColor = color;
        }

        highlightColor = textColor;
        // The highlight color falls back to the text color when no toolbar theme resolves.
        int toolbarThemeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            highlightColor = ThemeUtils.getHighlightColor(ThemeUtils.loadTheme(this, toolbarThemeId), textColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color, so the play, pause and stop icons
        // take the text color, as do the title and time texts.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if ( iv != null ) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if ( iv != null ) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if ( tv != null ) {
            tv.setTextColor(textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if ( tv != null ) {
            tv.setTextColor(textColor);
        }

        iv = (ImageView)findViewById(R.id.stop);
        if ( iv != null ) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the lower-case name radio_event from the fixed activity type.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio28407_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        String soundName = null;
        switch ( soundType ) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundName;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so access is always reported as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * The request code and item index are kept in fields because the answer comes back in
     * onActivityResult, not in this call.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // The dialog only asks. The access itself is granted by the user on the system settings
        // screen opened below.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app itself rather than
                        // a general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app221868"));
                        // Request code 50 is the one onActivityResult checks for the return from
                        // the system settings screen.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        {
                            // Any button other than the positive one drops the pending request,
                            // the same as cancelling the dialog.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d){
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * On API 23 and above the ringtone path needs write-settings access first and storage
     * permission second; this is the second step.
     */
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        // The fields are set before any branch, so a later permission result or dialog button can
        // still read the request.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Without the permission, the user is asked, after a rationale dialog when the system says
        // one should be shown. The answer returns to onRequestPermissionsResult under the same
        // request code.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is pressed; it equals
                                // requestCode unless another request replaced it in the meantime.
                                ActivityCompat.requestPermissions(Radio28407.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the system prompt appears at once.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 match the context-menu groups for ringtone, notification and alarm.
            switch(requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // With the permission already held, the request is finished here, so both pending
            // fields are cleared at once.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by requestWriteSettings.
        // resultCode is ignored, and canWriteSettings is asked for the current state instead.
        if ( requestCode == 50 ) {
            // The storage step resumes only if write-settings access was granted and both the code
            // and index are still pending.
            if ( canWriteSettings() ) {
                if ( pendingRequestCode != -1 && pendingItemIndex != -1 ) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The sound is set only when the first result is a grant; the pending fields are cleared
        // after every result, granted or not.
        switch (requestCode) {
            case 1:
                {
                    // An empty result array means the request was interrupted and is treated as a
                    // denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // pendingItemIndex is read here, so it must still hold the index stored by
                        // requestStoragePermission.
                        setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
            case 2:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
            case 3:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
            // Codes other than 1 to 3 are passed to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Every failed precondition ends in a long toast and no service start: no mounted storage, no
     * playlist, an index outside the list, a live item, or a ringtone without phone service.
     */
    private void setAsSound(int itemIndex, int soundType) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // and nothing is started.
        if ( "mounted".equals(Environment.getExternalStorageState()) ) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    // Live streams cannot become a sound, and a ringtone is refused on devices
                    // with no phone radio.
                    if ( selectedItem.type.isLive() ) {
                        // getSoundName names the type in the message, so soundType must be one of
                        // the three RingtoneManager types here or it throws.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to read Radio28407_playlist.json with maxAge as the maximum age in
     * milliseconds. The outcome arrives in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.action.LOAD", null, this,
                Radio28407_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28407_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio28407_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio28407/radio_playlist_221868_137436_28407";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.owner = getClass().getName();
        // The empty builder goes through a static field because the manager reads it from there,
        // not from the intent; the resource ids in the extras fill it.
        Radio28407_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28407_track_files);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28407_track_titles);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28407_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28407_track_types);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28407_playlist.json");
        // The expanded list is saved to the same file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts as soon as the request is sent and stops on PLAYLIST_EXPANDED or on
        // an ERROR_EXPANDING status.
        startProgress();
    }

    /**
     * Hands the current list to the manager to be written to Radio28407_playlist.json, the file
     * loadPlaylist reads. Completion arrives as PLAYLIST_SAVED, which the receiver does not act
     * on.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.action.SAVE", null, this,
                Radio28407_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.FILENAME", "Radio28407_playlist.json");
        // The save also goes through the manager's static field, so the current playlist must be
        // set before the service starts.
        Radio28407_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Used both to leave out the ringtone menu entry and to refuse a ringtone request on a device
     * that reports no phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so only a known
        // PHONE_TYPE_NONE hides the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, so a click that cannot be resolved to a row does nothing.
        if ( index >= 0 ) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onContextMenuCreated(ContextMenu menu, int listIndex) {
        // No entries at all are added for an index outside the list.
        if ( playlist != null && playlist.isValidIndex(listIndex) ) {
            AudioItem item = playlist.getItem(listIndex);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info, and groups 1 to 4 match the cases in
                // onContextItemSelected; the item id carries the list index.
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries under a generic title, but no
                // track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, unlike the notification and alarm
            // entries.
            if ( ringtoneEnabled && hasPhoneService() ) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareContextEnabled ) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if ( view != null ) {
            int id = view.getId();
            // Play hands the activity's list to the service and starts it at the list's current
            // index, or at 0 when there is no list. The player type is set both on the service and
            // in the extra.
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause ) {
                // Pause and stop go out as service intents to the bound service's class and do
                // nothing while no service is bound.
                if ( audioService != null ) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if ( id == R.id.prev ) {
                // While the service holds this list it moves between tracks itself. Otherwise only
                // the list's current index moves and the rows are redrawn, without starting
                // playback.
                if ( isPlaylistPlaying() ) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if ( playlist != null ) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if ( a != null ) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next ) {
                if ( isPlaylistPlaying() ) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if ( playlist != null ) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if ( a != null ) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.indicator_shuffle ) {
                // Any mode other than SEQUENTIAL, including a null one, switches to SEQUENTIAL.
                if ( getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( id == R.id.indicator_repeat ) {
                // The switch starts from the playlist's current mode, so each press moves to the next one.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast for each.
                switch ( repeatMode ) {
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

    /**
     * Returns true for every known group, whether or not it acted, and leaves unknown groups to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        boolean consumed = true;
        int index = mi.getItemId();
        // The item id is the list index; -1 and unknown groups go to the superclass.
        if ( index != -1 ) {
            switch (mi.getGroupId()) {
                // Group 18 resets an item's saved play position to 0 in the cache service, and
                // redraws the rows only when a reset happened.
                case 18:
                    {
                        if ( audioService != null && playlist != null ) {
                            boolean updated = false;
                            // Resetting progress on the track the service is playing first
                            // releases the player and turns off auto start so it does not begin
                            // again.
                            if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.release();
                                if ( cacheService != null ) {
                                    cacheService.setProgress(playlist.getItemUri(index), 0);
                                }
                                updated = true;
                            }
                            else if ( cacheService != null ) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                updated = true;
                            }

                            if ( updated ) {
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if ( a != null ) {
                                    a.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                // Group 16 pauses, but only when the chosen row is the service's current track on
                // this playlist; any other row is ignored.
                case 16:
                    {
                        if ( audioService != null && playlist != null ) {
                            if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                // Group 17 applies the same rule to stop.
                case 17:
                    {
                        if ( audioService != null && playlist != null ) {
                            if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                // Groups 15 and 14 both just play the chosen row.
                case 15:
                    {
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                case 14:
                    {
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                // Group 19 deletes the cached file, directly through the bound cache service or
                // through a DELETE intent when none is bound.
                case 19:
                    {
                        if ( playlist != null ) {
                            AudioItem item = playlist.getItem(index);
                            if ( item != null ) {
                                if ( cacheService != null ) {
                                    cacheService.deleteCachedFile(item.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", item.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                // Group 13 cancels a download only through a bound cache service; without one,
                // nothing happens.
                case 13:
                    {
                        if ( playlist != null && cacheService != null ) {
                            AudioItem item = playlist.getItem(index);
                            if ( item != null ) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    }
                // Group 12 downloads without playing; group 11 below sends the same request with
                // autoplay.
                case 12:
                    {
                        if ( playlist != null ) {
                            AudioItem item = playlist.getItem(index);
                            // Only downloadable non-live items are downloaded; without a bound
                            // cache service the request goes out as a service intent.
                            if ( item != null && item.isDownloadable() && !item.type.isLive() ) {
                                if ( cacheService != null ) {
                                    cacheService.download(item.uri, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                case 11:
                    {
                        if ( playlist != null ) {
                            AudioItem item = playlist.getItem(index);
                            if ( item != null && item.isDownloadable() && !item.type.isLive() ) {
                                if ( cacheService != null ) {
                                    // The third argument is true here and false for group 12,
                                    // matching the AUTOPLAY extra in the intent fallback.
                                    cacheService.download(item.uri, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev137436.app221868.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app221868.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev137436.app221868.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    }
                // Group 6 starts the track-info flow. showDialog(3) leads to onPrepareDialog,
                // which reads pendingItem and starts the lookup.
                case 6:
                    if ( playlist != null ) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if ( selectedItem != null ) {
                            selectedItem.type.isLive();
                            // The item is kept so dialog 3 can start the matching info task when
                            // it is prepared.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 4 shares the chosen row's now-playing text as plain text, and only while
                // context sharing is enabled.
                case 4:
                    {
                        if ( shareContextEnabled ) {
                            Intent sendIntent = null;
                            if ( playlist != null ) {
                                AudioItem selectedItem = playlist.getItem(index);
                                if ( selectedItem != null ) {
                                    String nowPlayingText = getNowPlayingText(selectedItem);
                                    // getNowPlayingText always returns text through the
                                    // listening_to format, so this fallback applies only if that
                                    // format yields an empty string.
                                    if ( nowPlayingText.length() == 0 ) {
                                        nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                                    }

                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if ( sendIntent != null ) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    }
                // Groups 3, 2 and 1 request a sound setting. The request code equals the group
                // number, and requestStoragePermission and onRequestPermissionsResult map it back
                // to alarm, notification and ringtone.
                case 3:
                    {
                        if ( alarmEnabled ) {
                            // Write-settings access comes first. Without it the settings screen is
                            // requested, and the storage step resumes from onActivityResult.
                            if (canWriteSettings()) {
                                requestStoragePermission(3, index);
                            } else {
                                requestWriteSettings(3, index);
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        if ( notificationEnabled ) {
                            if ( canWriteSettings() ) {
                                requestStoragePermission(2, index);
                            }
                            else {
                                requestWriteSettings(2, index);
                            }
                        }
                        break;
                    }
                case 1:
                    {
                        if ( ringtoneEnabled ) {
                            if ( canWriteSettings() ) {
                                requestStoragePermission(1, index);
                            }
                            else {
                                requestWriteSettings(1, index);
                            }
                        }
                        break;
                    }
                default:
                    consumed = super.onContextItemSelected(mi);
                    break;
            }
        }
        else {
            consumed = super.onContextItemSelected(mi);
        }
        return consumed;
    }

    /**
     * Attaches or refreshes the adapter for the current playlist, scrolls to the saved row and
     * restarts the cache status walk; without a recycler view it does nothing.
     */
    private void updateList() {
        if ( recyclerView != null ) {
            if (recyclerView.getAdapter() == null) {
                // The activity serves as context, item click listener and context menu listener
                // for the adapter.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio28407));
            } else {
                // An existing adapter is kept and only its playlist swapped, so the view is not
                // given a new adapter.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own preference file, separate from the
            // AudioActivity file that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The list returns to the first fully visible row stored by savePosition, or to
                // row 0 when nothing was stored.
                int lastScrollIndex = prefs.getInt("listIndex", 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(lastScrollIndex);
                }
            }

            // Each update restarts the walk so that the cache marks match the list now shown.
            startCacheStatusTask();

            if ( autoPlayPending && playlist != null && audioService != null ) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto play starts track 0 only when the service is stopped, or paused on a
                // different playlist, so it does not interrupt this playlist.
                if ( audioService.isStopped() || (audioService.isPaused() && !sameList) ) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * If the options menu has not been built yet there is no refresh item to animate, so the
     * request is remembered and replayed in onCreateOptionsMenu.
     */
    private void startProgress() {
        if ( refreshItem != null ) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if there is one and drops any waiting request, so a later
     * onCreateOptionsMenu does not replay it.
     */
    private void stopProgress() {
        if ( refreshItem != null ) {
            refreshItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing enabled, the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if ( shareEnabled ) {
            MenuItem mi = menu.findItem(R.id.share);
            if ( mi != null ) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( mi != null ) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh action; otherwise the item is removed and the
        // reference is cleared so startProgress only records the request.
        if ( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh);
            // The progress wanted before the menu existed is started here, now that the refresh
            // item is known.
            if ( startProgressWhenReady ) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows exactly one of the play and pause buttons, looking either button up again while its
     * field is still null.
     */
    private void updateControls(boolean playing) {
        // The pause button appears only when the service is playing this screen's playlist;
        // playback of another list shows the play button.
        boolean showingPauseButton = playing && this.isPlaylistPlaying();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if ( playButton != null ) {
            if ( showingPauseButton ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if ( pauseButton != null ) {
            if ( showingPauseButton ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle items and for repeat items without a list, so those
        // still reach the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // Go to current track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is stored first so the list returns to it when the
                    // refreshed playlist arrives.
                    savePosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.share:
                {
                    // Example: with the service's now-playing text "Song" and a URL item, the text
                    // is listening_to filled with "Song", then a space, then the item's URI.
                    String nowPlayingText = "";
                    // An active service supplies the now-playing text plus the URL of a URL item;
                    // otherwise the activity's current item is used.
                    if ( audioService != null && audioService.isActive() ) {
                        String trackName = audioService.getNowPlayingText();
                        // The no-track placeholder is not shared as a track name.
                        if ( trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackName);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null && currentItem.isUrl() ) {
                            if ( nowPlayingText.length() > 0 ) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                    else if ( playlist != null ){
                        // Without an active service, a current index of -1 leaves the text empty,
                        // and the fallback below then uses the theme color label.
                        if (playlist.getCurrentIndex() != -1) {
                            nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }

                    if ( nowPlayingText.length() == 0 ) {
                        nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                    startActivity(sendIntent);

                    handled = true;
                    break;
                }
            case R.id.stop:
                // Stop sends the stop action and counts as handled even when no service is bound.
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds dialog 2, the track info dialog, and dialog 3, the indeterminate progress dialog
        // shown during a lookup; other ids go to the superclass.
        Dialog dialog = null;
        switch ( id ) {
            case 2:
                // The view is inflated again for every created dialog and kept in trackInfoView,
                // which onPrepareDialog fills and onSaveInstanceState reads.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int viewId) {
                                // OK and cancel both clear the flag. That stops onPrepareDialog
                                // from refilling the view and stops onCreate from forcing a fresh
                                // playlist load.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops the running task; if no task is recorded the
                        // dialog stays until showTrackInfo removes it.
                        if ( infoTask != null ) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Entry point for a finished Shoutcast lookup. The request references are cleared at once on
     * the calling thread, and the dialogs are swapped later on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the task and item here means a later cancel of the progress dialog does
        // nothing.
        infoTask = null;
        pendingItem = null;

        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The work runs on the handler because the callback may come from a background
                    // task; the progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    // The empty info object is compared by reference, so only the shared empty
                    // instance counts as no info.
                    if ( info != null && info != ShoutcastInfo.empty() ) {
                        // A blank line separates the station title from the current song title.
                        String lineSep = System.getProperty("line.separator");
                        if ( info.getSongTitle().length() > 0 ) {
                            // Example: a title "Station" and a song "Tune" give "Station", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is reported as offline and any other value as online.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info result always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // The result is not used; the call has no effect on state.
                    shouldFetch(item.uri);
                }
            });
        }
    }

    // Steps the track-info helpers take on the way to dialog 2, as showTrackInfo takes them: the
    // finished request's task is dropped, the pending item is cleared, the scroll offset is reset.
    void clearInfoTask() {
        infoTask = null;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and the view exists; otherwise it
        // keeps whatever text it last had.
        if ( dialogId == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( tv != null ) {
                    // A null or empty title shows the track_has_no_title string instead of hiding
                    // the title.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, Shoutcast and description each follow one rule: heading,
                // divider and text are all visible when the string has text, and all gone
                // otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( heading != null ) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Only the description section applies trackInfoScrollY, so the stored
                        // offset is not used when there is no description.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( sv != null ) {
                            // The scroll is posted so it runs after the text is laid out;
                            // trackInfoScrollY restores the position saved across rotation.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if ( heading != null ) {
                        heading.setVisibility(View.GONE);
                    }
                    if ( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if ( dialogId == 3 ) {
            // onPrepareDialog runs on every showDialog(3), so each call starts one new lookup for
            // the current pendingItem.
            final AudioItem selectedItem = pendingItem;
            if ( selectedItem != null ) {
                // Live items are looked up with a MetadataTask on the stream URI. Other items use
                // an asset or HTTP task that shares one TrackInfoListener.
                if ( selectedItem.type.isLive() ) {
                    // A live URI equal to the last bad HTML address is not fetched again and shows
                    // empty info instead.
                    if (shouldFetch(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        MetadataTask task = new MetadataTask(new Radio28407_MetadataResultListener(this, selectedItem));
                        infoTask = task;
                        task.execute(selectedItem.uri);
                    } else {
                        // A skipped URI goes straight to showTrackInfo with the shared empty info,
                        // so only the title and description appear.
                        showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = selectedItem;
                    final TrackInfoListener callback = new Radio28407_TrackInfoCallback(this, selectedItem);

                    // Asset items are read through a file descriptor from the app's assets. Any
                    // other non-live item is handed to HttpMetadataTask with its URI.
                    if ( selectedItem.isAsset() ) {
                        AssetInfoTask aTask = new AssetInfoTask(callback);
                        infoTask = aTask;

                        try {
                            String assetPath = selectedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset items are opened under the playlist folder when one is set; an
                            // empty folder leaves the URI as the path.
                            if ( folder != null && !"".equals(folder) ) {
                                assetPath = folder + "/" + selectedItem.uri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            aTask.execute(fd);
                        }
                        catch(IOException exc) {
                            // The task never runs on failure, so both references are dropped here
                            // and the item is posted to ShowTrackInfoFallback on the handler.
                            exc.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if ( handler != null ) {
                                handler.post(new ShowTrackInfoFallback(this, selectedItem));
                            }
                        }
                    }
                    else {
                        HttpMetadataTask http = new HttpMetadataTask(callback);
                        infoTask = http;
                        http.execute(selectedItem.uri);
                    }
                }
            }
            else {
                // With no pending item, for example after a restore without one,
                // Radio28407_TrackInfoErrorRunnable is posted instead of a lookup.
                if ( handler != null ) {
                    handler.post(new Radio28407_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Example: with lastBadHtml equal to URI A, A returns false and any other URI B returns true;
     * a null URI always returns false.
     */
    private boolean shouldFetch(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * On return to the activity an expanded list is expanded again, while a saved one is reloaded
     * from the file if it is older than 24 hours (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdHelper.refresh();
            // Statuses other than EXPANDED and SAVED start nothing here.
            PlaylistStatus status = Radio28407_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(1440 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The serviceBinding flag stops a second bind while the first connection has not yet been
        // reported.
        if ( !this.serviceBound && !this.serviceBinding ) {
            this.serviceBinding = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
            // the result arrives in serviceConnection.
            Intent playerIntent = new Intent("com.mivorio.dev137436.app221868.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if ( !this.cacheBound ) {
            // The cache service is bound with a plain intent; cacheConnection then selects its
            // file and starts the status walk.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null ) {
            // State, now-playing text, position, track change and error broadcasts from the
            // service all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app221868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app221868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null ) {
        // Load, not-loaded, save, expand and error broadcasts from the manager go to
        // PlaylistManagerReceiver while the activity is started.
        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
        }
    }

        // If the service is already connected the controls are brought up to date at once;
        // otherwise onServiceConnected does it.
        updatePlayback();
    }

    /**
     * Brings the title, the time and the play/pause buttons up to date from the service, but only
     * when it holds this screen's playlist.
     */
    private void updatePlayback() {
        if ( audioService != null ) {
            // The controls are updated only for this screen's playlist, so a different list
            // playing in the service leaves them unchanged.
            if ( isPlaylistPlaying() ) {
                if (audioService.isActive()) {
                    // The title is written only when no title view is cached, so a title set by a
                    // broadcast is not overwritten.
                    if ( trackTitleView == null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 is shown as 0:00.
                    int pos = audioService.getPosition();
                    if ( pos != -1 ) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // The one-second updater is scheduled only while playing, and it stops
                    // scheduling itself once playback ends.
                    if ( audioService.isPlaying() && timeCurrentView != null ) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // An inactive service on this playlist shows a zero time while the buttons are
                    // still updated below.
                    setTimeText("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist index is set before the adapter lookup, and the service receives the whole list
     * together with the index so it starts from that track.
     */
    private void playTrack(int index) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        // The adapter's item decides whether playback starts. An index it cannot resolve stops
        // here, after the list's current index has already been moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            selectedItem = adapter.getItem(index);
        }

        if ( selectedItem != null ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto start is switched off, and the play intent below starts the chosen track
                // instead.
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app221868.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is cleared so updatePlayback writes the service's now-playing
                // text again.
                trackTitleView = null;
                // When the service is not bound yet the same play intent is used to bind, and the
                // UI is refreshed once the connection arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayback();
                }
            }
        }
    }

    // Walks the list against the bound cache service, replacing a walk still running.
    private void startCacheStatusTask() {
        if ( cacheStatusTask != null ) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.radio = this;
        cacheStatusTask.execute();
    }

    /**
     * Called on pause and before a refresh. The stored row is what updateList scrolls back to, and
     * the state and track keys are written only here.
     */
    private void savePosition() {
        if ( layoutManager != null ) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION ) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", index);

                    // Playback state and current track are stored only when a playlist exists; the
                    // list position is stored in every case.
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        // retainingConfig is cleared on each pause and set again when the instance is retained
        // across a configuration change.
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when one exists, and onCreate treats its presence as a
        // request to resume.
        if ( pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // lastBadHtml is saved even when null, so a skipped address stays skipped after
        // recreation.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollview != null ) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All track-info strings are saved every time; a null string is stored as null and
        // restored as null.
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Records the text in statusText before any view lookup, so it is saved even when the title
     * view is missing.
     */
    private void setTrackTitle(String trackName) {
        statusText = trackName;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(trackName);
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Keeps the service's playlist and its current track in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or without a new list.
        if ( audioService != null && newPlaylist != null ) {
            Playlist serviceList = audioService.getPlaylist();
            if ( serviceList != null ) {
                Playlist.verify();
                // The index is repaired only when the service's list differs from the activity's
                // current list but is the same playlist as the new one, so a reload keeps the
                // track the service is on.
                if ( !serviceList.matches(playlist) ) {
                    // A service playing some other playlist is left alone, and this method returns
                    // before handing over the new list.
                    if ( !serviceList.isSameAs(newPlaylist) ) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's saved index is trusted only while it still points at the item
                    // the service is playing; otherwise the current item is looked up again in the
                    // new list.
                    if ( currentIndex == -1 || !AudioItem.areSame(
                            serviceList.getItem(currentIndex), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            // The item is matched as a whole first and by URI second, so an item
                            // whose other fields changed on reload can still be found.
                            currentIndex = newPlaylist.indexOfItem(currentItem);
                            // Example: if the service's item is at index 5 in the new list,
                            // indexOfItem returns 5 and that index is applied below; only when
                            // that whole-item match fails does the URI lookup run.
                            if ( currentIndex == -1 ) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one past the end of the new list leaves the new list's own
                    // current index as it was.
                    if ( newPlaylist.isValidIndex(currentIndex) ) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state in every case where the service
                // has a list, including when the early match check passes.
                newPlaylist.state = audioService.getState();
            }

            // The hand-over happens even when the service had no list, so a freshly bound service
            // receives the loaded list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The updater posts itself again every 1000 ms while the service is playing; a position of -1
     * is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    // With a seek bar, the bar and the time text move together; a position of -1
                    // is passed to the bar unchanged.
                    int pos = audioService.getPosition();
                    if ( pos != -1 ) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if ( pos != -1 ) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        // This branch posts through timeCurrentView, which setTimeText has just
                        // looked up; the lookup can return null if the view is missing from the
                        // layout.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called on the main thread after bindService succeeds, whether the bind came from onStart or
     * from playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference that can be cleared, so
            // audioService may still be null after this line and is checked below.
            audioService = (AudioService) binder.reference.get();
            // serviceBinding is not cleared here; onStop clears it together with serviceBound.
            serviceBound = true;

            // updatePlayback runs before the playlist swap below, so it compares the activity's
            // own list with the service's.
            updatePlayback();

            if ( audioService != null ) {
                if ( isPlaylistPlaying() ) {
                    if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                        // A service paused on this playlist starts the blink so the paused state
                        // shows at once.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if ( playlist != null ) {
                if ( audioService != null ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service list of the same playlist replaces the activity's list,
                    // so the play position and state come from the service; an empty or missing
                    // service list receives the activity's list instead.
                    if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                        if ( playlist.isSameAs(servicePlaylist) ) {
                            // From here the activity and the service share one Playlist object, so
                            // index and mode changes made here reach the service directly.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // Example: a freshly started service with an empty list receives this
                        // screen's list with auto start off.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // Auto play waits for the connection because playTrack needs audioService.
                    if ( autoPlayPending ) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is left set on disconnect; only onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            // The cache service is pointed at this screen's cache file as soon as it is bound.
            if ( cacheService != null ) {
                cacheService.selectFile("Radio28407_cache.dat");
            }
            // The walk starts even if the reference gave null; it then does no work because it
            // sees no cache service.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cached cache info is dropped with the binding so it is not read from a service that
            // has gone.
            cacheInfo = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible, which makes it blink while
     * playback is paused.
     */
    private PeriodicTimer blinkTimer = new PeriodicTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing flips until the time view has been looked up by setTimeText.
            if ( timeCurrentView != null ) {
                if ( blinkVisible ) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Caches the time view on first use; updatePlayback and the progress updater post through this
     * cached view.
     */
    private void setTimeText(String text) {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is saved on stop unless a save is already running, which avoids two
        // writes to the same file.
        if ( playlistExpandable ) {
            if( !Radio28407_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylistFile();
            }
        }

        if ( cacheStatusTask != null ) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The binding flags are cleared together so that onStart binds again on the next start.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Every receiver registered in onStart is unregistered here and its field set to null,
        // which lets onStart register it again without a duplicate.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that setTrackTitle and the progress updater look them up
        // again after restart.
        trackTitleView = null;
        // seekBar is cleared along with the title view; the blink timer is stopped only in
        // onDestroy.
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled, and both track-info references are dropped.
        if ( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if ( blinkTimer != null ) {
            blinkTimer.stop();
        }
        // audioService is dropped only here, after onStop has already unbound the service.
        audioService = null;
    }

    /**
     * Runs on the main thread for each broadcast registered in onStart, updating the title, time,
     * seek bar, buttons and blink state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are acted on only while the service is playing this screen's playlist.
            if ( isPlaylistPlaying() ) {
                if ("com.mivorio.dev137436.app221868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String npText = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text is shown as the no-track string. Once playback has
                    // stopped, a real status text is cleared instead.
                    if ( npText == null || npText.length() == 0 ) {
                        npText = getString(R.string.no_track);
                    }
                    else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        npText = "";
                    }
                    setTrackTitle(npText);
                }
                else if ("com.mivorio.dev137436.app221868.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev137436.app221868.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app221868.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, since this is
                    // Enum.valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    String trackTitle;
                    switch (state) {
                        // Stopped resets the bar and time to zero, shows play, ends blinking and
                        // clears a real title.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            // The time text is made visible again when blinking stops, so it is
                            // not left hidden.
                            if ( blinkTimer != null && timeCurrentView != null ) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is cleared only if it does not already show the
                            // no-track string.
                            if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes everything through updatePlayback, which also posts
                        // the one-second updater again.
                        case Playing:
                            updatePlayback();
                            updateControls(true);
                            if ( blinkTimer != null && timeCurrentView != null ) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts blinking, leaving the time view's
                        // visibility to the timer.
                        case Paused:
                            updateControls(false);
                            if ( blinkTimer != null ) {
                                blinkTimer.start();
                            }
                            break;
                        // Preparing shows the new track's title at once, resets the bar and time,
                        // and shows pause.
                        case Preparing:
                            if (audioService != null) {
                                trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updateControls(true);
                            if ( blinkTimer != null && timeCurrentView != null ) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so that row indicators follow
                    // playback.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app221868.broadcast.POSITION_CHANGED".equals(action)) {
                    if ( seekBar != null ) {
                        // The seek position defaults to 0 when the extra is absent.
                        int pos = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        int pos = intent.getIntExtra("com.mivorio.dev137436.app221868.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ( "com.mivorio.dev137436.app221868.broadcast.ERROR".equals(action) ) {
                    String errMsg = intent.getStringExtra("com.mivorio.dev137436.app221868.extra.ERROR_MESSAGE");

                    // A null error message leaves the title as it was.
                    if ( errMsg != null ) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist against the cache service and returns TRUE when any cache entry changed;
     * the list is redrawn only in that case. The radio field must be set before execute.
     */
    final class CacheStatusTask extends
            AsyncTask<Object, Void, Object> {

        Radio28407 radio;
        /**
         * These snapshots are taken on the main thread in onPreExecute, so later reassignment of
         * the activity's fields does not affect a running walk.
         */
        Playlist playlist;
        AudioCacheService cacheService;
        AudioService audioService;

        @Override
        protected final void onPreExecute() {
            // The walk works on the list and services as they are when it starts.
            playlist = radio.playlist;
            cacheService = radio.cacheService;
            audioService = radio.audioService;
        }

        @Override
        protected final Object doInBackground(Object... args) {
            boolean changed = false;

            if ( playlist != null && cacheService != null ) {
                // The two cache settings are read once per walk, not once per item.
                boolean deleteOnLowSpace = CacheSettings.isDeleteOnLowSpace();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                if ( audioService != null ) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // For another playlist an empty item is used, so no row matches the current
                    // item.
                    AudioItem currentItem = !currentPlaylist ? AudioItem.empty() :
                            audioService.getCurrentItem();

                    // Each row is checked for a completed entry whose file is gone, for a queued
                    // download and for a stale play mark, before the current item's mark is set.
                    int n = playlist.size();
                    for ( int i = 0 ; i < n; ++i ) {
                        // Cancellation is checked once per item, so onStop's cancel ends the walk
                        // at the next item.
                        if ( isCancelled() ) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if ( audioItem != null ) {
                            String uri = audioItem.uri;
                            boolean currentItemAtThisIndex = audioItem.isSameAs(currentItem);

                            // Only URIs already known to the cache service get the completed and
                            // state checks.
                            if ( cacheService.hasItem(uri) ) {
                                CacheItem item = cacheService.getItem(uri);
                                if ( item.completed ) {
                                    boolean demoteToDownloaded = false;
                                    // With delete-on-low-space on, a completed entry is demoted
                                    // only when its file is gone; with it off, no completed
                                    // entry is demoted.
                                    if ( deleteOnLowSpace ) {
                                        File f = cacheService != null && uri != null && uri.length() > 0 ?
                                                new File(cacheService.getFilePath(uri)) : null;
                                        demoteToDownloaded = f == null || !f.exists();
                                    }

                                    if ( demoteToDownloaded ) {
                                        cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading only when downloads are enabled,
                                // and never for live streams or items that cannot be downloaded.
                                if ( downloadEnabled && state == CacheItem.CacheState.QUEUED ) {
                                    if ( audioItem.isDownloadable() && !audioItem.type.isLive() ) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark is cleared from every row except
                                    // the item the service is really playing.
                                    if ( !currentPlaylist || !currentItemAtThisIndex ) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row for the current item then gets the live status: streaming,
                            // playing or paused.
                            if ( currentPlaylist && currentItemAtThisIndex ) {

                                // A current item that is neither playing nor paused keeps whatever
                                // mark it already had.
                                if ( audioService.isPlaying() ) {
                                    if ( audioService.isStreaming() ) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if ( audioService.isPaused() ) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the completed-file check runs; no download starts and
                    // no play mark changes.
                    int n = playlist.size();
                    for ( int i = 0 ; i < n; ++i ) {
                        if ( isCancelled() ) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if ( audioItem != null ) {
                            String uri = audioItem.uri;

                            if ( cacheService.hasItem(uri) ) {
                                CacheItem item = cacheService.getItem(uri);

                                if ( item.completed ) {
                                    boolean demoteToDownloaded = false;
                                    if ( deleteOnLowSpace ) {
                                        File f = cacheService != null && uri != null && uri.length() > 0 ?
                                                new File(cacheService.getFilePath(uri)) : null;
                                        demoteToDownloaded = f == null || !f.exists();
                                    }

                                    if ( demoteToDownloaded ) {
                                        cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed for the Object result type, and onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;

            // A cancelled task never touches the list, even if it already finished its work.
            if ( !isCancelled() && b.booleanValue() ) {
                if ( radio.recyclerView != null ) {
                    RecyclerView.Adapter a = radio.recyclerView.getAdapter();
                    if ( a != null ) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives cache broadcasts but takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Both ringtone results are received without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ( "com.mivorio.dev137436.app221868.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if ( "com.mivorio.dev137436.app221868.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Applies the manager's results: a new list gets repeat OFF and the current mode, is synced to
     * the service and shown, and after a load it is also saved back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ( "com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // The activity's list counts as current when the service has no list yet or holds
                // the same playlist; this is worked out before the field is replaced by the new
                // list.
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playMode = getPlaylistMode();

                // The new list is read from the manager's static field, not from the intent.
                Playlist newPlaylist = Radio28407_PlaylistManager.getPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    // Repeat is forced to OFF on every load, whatever the list or the service held
                    // before.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playMode;

                    // syncServicePlaylist hands the list over unless the service is on another
                    // playlist; the currentPlaylist step below repeats the hand-over when the
                    // service held the old list or none.
                    syncServicePlaylist(playlist);

                    updateList();

                    // A list that has just been loaded is written back to the playlist file
                    // straight away.
                    savePlaylistFile();

                    if ( currentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls and the blink state are refreshed the same way as when the
                    // service connects.
                    updatePlayback();
                    if ( audioService != null ) {
                        if ( isPlaylistPlaying() ) {
                            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                                if ( blinkTimer != null ) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // When no saved playlist could be loaded, the list is built again from the
                // resource arrays.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Expand follows the load path without the save, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playMode = getPlaylistMode();
                Playlist newPlaylist = Radio28407_PlaylistManager.getPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    if ( currentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped even when the manager returns no playlist, so a failed
                // expand does not leave it running.
                stopProgress();
            }
            else if ( "com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            }
            else if ( "com.mivorio.dev137436.app221868.Radio28407.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String code = intent.getStringExtra("com.mivorio.dev137436.app221868.PlaylistManager.extra.STATUS");
                if ( code != null ) {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(code);
                    switch (playlistStatus) {
                        // Only an expand error changes the UI; other error statuses are ignored
                        // here.
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The mode comes from the activity's playlist, then from the service, and falls back to
     * SEQUENTIAL when neither is available.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        if ( playlistMode == null ) {
            if ( playlist != null ) {
                // A list whose mode is null returns null here instead of falling back to the
                // service.
                playlistMode = playlist.playlistMode;
            }
            else if ( audioService != null ) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Builds the share text for one item and always wraps it in the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if ( item != null ) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Extra fields go in parentheses in the order album, artist, year, separated by
                // commas; for example "Song (Album, Artist, 2001)".
                if ( hasAlbum || hasArtist || hasYear ) {
                    text += " (";
                    if ( hasAlbum ) {
                        text += album;
                        if ( hasArtist ) {
                            text += ", " + artist;
                        }
                        if ( hasYear ) {
                            text += ", " + year;
                        }
                    }
                    else if ( hasArtist ) {
                        text += artist;
                        if ( hasYear ) {
                            text += ", " + year;
                        }
                    }
                    else if ( hasYear ) {
                        text += year;
                    }

                    text += ")";
                }

                // URL items add their address after the title, separated by a space.
                if ( item.isUrl() ) {
                    if ( text.length() > 0 ) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // An item without a title falls back to its URI.
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    text = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor URI, gives listening_to filled with an empty
        // string.
        if ( text == null || text.length() == 0 ) {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

}
