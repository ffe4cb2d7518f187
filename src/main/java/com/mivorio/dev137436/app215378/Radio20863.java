/*
 * Runs a radio-station list screen: it gets a playlist either by asking Radio20863_PlaylistManager
 * to load or expand one, or by building one directly from resource arrays. It shows that playlist
 * in a RecyclerView and hands playback to a bound AudioService, mirroring the player's state in
 * play/pause buttons, a seek bar, a time label and a title line. Local broadcasts from the audio
 * service and the playlist manager reach inner receivers that onStart registers and onStop
 * removes, next to the bindings to the audio and cache services. The playlist field is the shared
 * state: syncPlaylist and onServiceConnected reconcile it with the service's playlist, and
 * isPlayingPlaylist gates most UI updates on that match. Context-menu actions either run a
 * permission chain (write settings, then storage) before asking SetRingtoneService to set a sound,
 * or start a track-info lookup shown through managed dialogs.
 */
package com.mivorio.dev137436.app215378;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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
import java.util.ArrayList;

/**
 * Receives its own control clicks, plus row taps and context-menu population from PlaylistAdapter,
 * which refreshPlaylist constructs with this activity as listener and menu creator.
 */
public class Radio20863 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * isNewTrack compares a live stream's URI with this value, and a match skips the network
     * lookup in favour of empty stream info. It is kept across recreation under LAST_BAD_HTML, and
     * being volatile, a write from one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Handles the outcome of LOAD and EXPAND requests sent to Radio20863_PlaylistManager. The
     * manager passes the resulting playlist through its static getCurrentPlaylist rather than
     * through the intent, so the branches read it from there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is computed before this.playlist is replaced, so the match is tested
                // against the old playlist. It is true when the service has no playlist yet or
                // already plays this one, and in that case the new instance is handed to the
                // service below.
                boolean playing = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playing = true;
                }
                // Repeat mode is reset to OFF and play order taken from the saved preference, so
                // whatever modes the loaded file carried are overwritten.
                Playlist.RepeatMode repeatMode = Radio20863.defaultRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist loaded = Radio20863_PlaylistManager.getCurrentPlaylist();
                
                if (loaded != null) {
                    Radio20863.this.playlist = loaded;
                    Radio20863.this.playlist.repeatMode = repeatMode;
                    Radio20863.this.playlist.playOrder = playOrder;
                    // syncPlaylist carries the service's current index and player state into the
                    // loaded playlist and installs it in the service; refreshPlaylist then rebinds
                    // the adapter, and savePlaylist writes the playlist back to PLAYLIST_FILE.
                    syncPlaylist(Radio20863.this, Radio20863.this.playlist);
                    refreshPlaylist();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(Radio20863.this.playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    
                    // Now that we have a playlist, refresh playing info display
                    syncPlayerState();
                    
                    // A paused player keeps its time label blinking once the reloaded list takes
                    // over the display.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startTimeBlink(Radio20863.this);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from resources; that
                // request answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch, but skips savePlaylist because expandPlaylist asked
                // the manager to save after expanding, and skips syncPlayerState.
                boolean playing = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    playing = true;
                }
                Playlist.RepeatMode repeatMode = Radio20863.defaultRepeatMode();
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist expanded = Radio20863_PlaylistManager.getCurrentPlaylist();
                
                if (expanded != null) {
                    Radio20863.this.playlist = expanded;
                    Radio20863.this.playlist.repeatMode = repeatMode;
                    Radio20863.this.playlist.playOrder = playOrder;
                    syncPlaylist(Radio20863.this, Radio20863.this.playlist);
                    refreshPlaylist();
                    if (playing) {
                        audioService.setPlaylist(Radio20863.this.playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                
                // The refresh spinner started by expandPlaylist is collapsed here even when no
                // playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name the enum lacks. Of the statuses,
                // ERROR_EXPANDING alone changes the UI, by collapsing the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        
                        default:
                            break;
                    }
                }
            }
        }
        
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; both
     * actions are accepted and produce no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app215378.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev137436.app215378.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }
    
    /**
     * Turns player broadcasts into UI changes: state changes drive the buttons, blink and seek
     * bar, position updates drive the time label, and text or error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // We only do this stuff if the current playlist owns the player service
            if (!isPlayingPlaylist()) return;
            
            // The STATE extra carries an AudioService.PlayerState name. Preparing shows the
            // service's current title, the pause button and a steady label reading 0:00 with the
            // seek bar at zero.
            if ("com.mivorio.dev137436.app215378.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.STATE");
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink(Radio20863.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Stopping resets the seek bar and shows play. The title is blanked unless it
                    // already reads the no_track string, so that placeholder stays visible.
                    case Stopped: {
                        resetSeekBar(Radio20863.this);
                        updatePlayPauseButtons(false);
                        resetTimeBlink(Radio20863.this);
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // syncPlayerState refreshes the time text and schedules progressUpdater while
                    // the service reports playing.
                    case Playing: {
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        resetTimeBlink(Radio20863.this);
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink(Radio20863.this);
                        break;
                    }

                    default:
                        // do nothing
                }
                
                // Rows are redrawn after a state change so the adapter can show the new state.
                // playlistView is assigned in onCreate before receivers are registered in onStart.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app215378.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar present it follows the reported position; the time label is
                // updated in both branches, with 0 used when the extra is absent.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app215378.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(formatPosition(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app215378.extra.SEEK_POSITION", 0);
                    setTimeText(formatPosition(pos));
                }
            }
            else if ("com.mivorio.dev137436.app215378.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. While stopped, a real title
                // is blanked unless the label already shows no_track; for example, label "Song A"
                // and broadcast "Song B" while Stopped give an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev137436.app215378.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev137436.app215378.broadcast.ERROR".equals(action)) {
                // The error message from the service replaces the title line; a missing message
                // leaves the title as it was.
                String msg = intent.getStringExtra("com.mivorio.dev137436.app215378.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
        
    }
    
    /**
     * Accepts broadcasts and does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Do nothing
        }
        
    }
    
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each receiver field is null while unregistered: onStart creates and registers it, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True when a saved playlist file exists. It decides whether onRestart reloads or re-expands,
     * and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Requests that playback start at track 0 once both the playlist and the service are
     * available; onCreate clears it, and refreshPlaylist or onServiceConnected consume it.
     */
    private boolean resumePending;
        
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onSaveInstanceState reads its scroll
     * view's offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; showTrackInfo resets it to 0 and onPrepareDialog posts a
     * scroll to it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, saved and restored with the instance
     * state, and rendered by onPrepareDialog, which hides a section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;        
    private boolean configChanging;
    
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Present only when the menu was built with refreshNeeded set. progressWhenReady records a
     * spinner request made before the menu existed, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;    

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most callers test it for
     * null first.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. It can be replaced by the instance from the service when both
     * describe the same playlist, after which index changes are visible to both sides.
     */
    private Playlist playlist;
    
    /**
     * Bound in onStart through cacheConnection; its cache state is reconciled with storage by
     * RadioCacheSyncTask.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cachedAdapter;
    
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A single toast is reused, so quick taps on the shuffle or repeat toggles replace the message
     * text instead of queueing new toasts.
     */
    private Toast toast = null;
    
    private StreamType streamType = StreamType.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and the share actions use it for
     * fallback text.
     */
    int defaultArtId = -1;
    
    /**
     * -1 means no request is pending. Otherwise it holds 1, 2 or 3 for ringtone, notification or
     * alarm, and the position holds the playlist row, both kept while a settings screen or
     * permission prompt is open.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;    
    
    /**
     * Initial ARGB colors; applyToolbarColor replaces both once the theme or toolbar swatch is
     * known.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * SharedPreferences file that holds the play order and repeat mode; package-visible, separate
     * from the activity's own getPreferences file.
     */
    static final String AUDIO_PREFS = "com.mivorio.dev137436.app215378.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    
    // Player type passed to the audio service for radio playback
    private static final int PLAYER_TYPE = 3;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. loadPlaylist passes it to the
     * manager as the maximum age of the saved file.
     */
    private static final long MAX_AGE_ONE_DAY = 86400000L;
    /**
     * File name the manager reads and writes for this playlist, used by load, save, expand and the
     * autoplay load intent.
     */
    private static final String PLAYLIST_FILE = "Radio20863_playlist.json";
    
    /**
     * Repeat mode applied whenever a playlist is loaded or expanded.
     */
    static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    
    private static final String STATUS_TEXT = "StatusText";

    /**
     * pendingTrackItem is the row whose info is being fetched; it is parcelled under
     * GETTING_TRACK_INFO so recreation can force a fresh load. pendingTask is the running lookup,
     * cancelled by the progress dialog's cancel or by onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    
    /**
     * These switches gate the matching context-menu entries and their handling; all start false.
     */
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none; it is cleared
     * after one attempt to play it.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives, so onStart and playTrack do not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private int displayRotation = -1;
    
    private static final String LAST_BAD_HTML = "LastBad7Html";
    
    /**
     * True for a non-null URI that differs from lastBadHtml; false sends the info dialog straight
     * to empty stream info.
     */
    private boolean isNewTrack(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel clear it, and
     * it is saved in the instance state.
     */
    boolean showingTrackInfo;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STARTED_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Copy of the text last given to setTrackTitle, kept so it can be saved and compared with the
     * no_track string.
     */
    private String statusText;
    /**
     * Ids for managed dialogs passed to showDialog and removeDialog, handled in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Only MEDIA_MOUNTED counts, so read-only storage blocks setting a sound here, while
     * RadioCacheSyncTask accepts read-only storage.
     */
    private static boolean isExternalStorageMounted(){
        // return true if external storage is mounted
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private boolean isPhoneDevice() {
        // return false only if telephony reports no phone radio
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone, so only a PHONE_TYPE_NONE report
        // rules out ringtones.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; a type outside the three handled
     * ones throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }

    /**
     * Builds share text. Example: title "Jazz", artist "A", no album, year "1999" gives "Jazz (A,
     * 1999)"; a visible URI is appended after a space, and the whole is formatted with
     * listening_to. An item without title falls back to its URI, and a null item gives an empty
     * title.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isUriVisible()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }
    
    private static final int REQUEST_CHECK_SETTINGS = 50;
    
    private boolean canWriteSettings() {
        // The WRITE_SETTINGS permission is normally granted automatically on pre-Marshmallow devices,
        // but for Marshmallow and later must be explicitly granted via a system settings activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        else {
            return Settings.System.canWrite(this);
        }
    }
    
    /**
     * First step of the ringtone flow on devices that need it: records the pending request, then
     * asks for confirmation. OK opens the system write-settings page for this package, and
     * onActivityResult with REQUEST_CHECK_SETTINGS continues to checkStoragePermission; declining
     * or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry
                        // rather than a list of apps.
                        permissionsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app215378"));
                        startActivityForResult(permissionsIntent, REQUEST_CHECK_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    /**
     * Second step of the ringtone flow. requestCode picks the sound type (1 ringtone, 2
     * notification, 3 alarm) and position is the playlist row. With permission already granted,
     * the sound is set at once and the pending state cleared. Otherwise the pending state survives
     * until onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionPosition = position;
        // Check to see if we have storage permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog's OK requests the permission with
            // pendingPermissionRequest as the request code, so the answer reaches
            // onRequestPermissionsResult as 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio20863.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener rationaleCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        rationaleListener, rationaleCancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Execute the desired task immediately
            switch (requestCode) {
                // Request codes match the context-menu group ids: 1 sets a ringtone, 2 a
                // notification sound, 3 an alarm sound; other codes do nothing.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here means a later permission result cannot reuse this row.
            this.pendingPermissionRequest = -1;            
            this.pendingPermissionPosition = -1;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The stored position, not anything in the result, says which track to use, so
        // pendingPermissionPosition must still hold the value set in checkStoragePermission. An empty
        // results array, as after an interrupted request, sets nothing.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // Cleared after every result, including codes passed to the superclass, so a stale row is
        // not reused by a later request.
        this.pendingPermissionRequest = -1;            
        this.pendingPermissionPosition = -1;
    }

    static void fillTrackInfo(Radio20863 activity, AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Fills the trackInfo fields read by onPrepareDialog. The test against
        // ShoutcastInfo.empty() compares references, so only that instance counts as empty.
        String infoString;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With a stream name the title becomes the item title, a blank line, then the name;
            // for example "News" and "City FM" give "News\n\nCity FM" with the platform line
            // separator.
            activity.trackInfoTitle = shoutcastInfo.getStreamName().length() > 0
                    ? item.title + newline + newline + shoutcastInfo.getStreamName() : item.title;
            // Builds a block of status, current listeners out of the limit, peak listeners,
            // maximum listeners and bitrate, each on its own line.
            infoString = activity.getString(
                    shoutcastInfo.online != 0 ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                + newline + activity.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.listenerLimit)
                + newline + activity.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                + newline + activity.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                + newline + activity.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            activity.trackInfoTitle = item.title;
            infoString = "";
        }
        activity.trackInfoShoutcast = infoString;
        // Stream info has no artist, album or year, so those sections are emptied and
        // onPrepareDialog hides them.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }
    
    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler created with
     * the activity, so it runs on that thread whoever calls. The posted code removes the progress
     * dialog, fills the fields, resets scrolling and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() { 
                @Override
                public void run() {
                    removeDialog(Radio20863.DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(Radio20863.this, item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Radio20863.DIALOG_TRACK_INFO);
                }
            });
        }
    }
    
    /**
     * Static entry point for callbacks that hold the activity reference.
     */
    static void showTrackInfo(Radio20863 activity, AudioItem item, ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }
    
    private boolean isPlayingPlaylist() {
        // This code attempts to determine whether this playlist is the one currently playing in the AudioService
        return 
            audioService != null 
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks for
     * the file in the cache directory.
     */
    static boolean isCachedFilePresent(Radio20863 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Installs newPlaylist in the service, first copying the service's current track index and
     * player state into it. If the service's playlist is a different playlist altogether, the
     * method returns without installing anything.
     */
    static void syncPlaylist(Radio20863 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = activity.playlist;
                boolean same = true;
                // Distinct instances are compared field by field; a null current playlist counts
                // as different.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!CompareUtils.equal(servicePlaylist.title, current.title)
                                || !CompareUtils.equal(servicePlaylist.playlistId, current.playlistId)
                                || !CompareUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !CompareUtils.equal(servicePlaylist.folder, current.folder)
                                || !CompareUtils.equal(servicePlaylist.playOrder, current.playOrder)
                                || !CompareUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !CompareUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !CompareUtils.equal(servicePlaylist.sourceInfo, current.sourceInfo)
                                || !CompareUtils.equal(servicePlaylist.items, current.items)
                                || !CompareUtils.equal(servicePlaylist.key, current.key)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // When the service plays some other playlist, installing this one would
                    // replace it, so the method stops here.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index still -1 leaves newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = activity.audioService.getPlayerState();
            }
            // Reached also when the service had no playlist, which installs newPlaylist directly.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Both buttons deliver to the same click listener, which tells them apart by its which
     * argument; back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positive)
            .setNegativeButton(android.R.string.cancel, positive)
            .setOnCancelListener(cancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the layout once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * The pause button shows only when startState holds and this playlist owns the player;
     * otherwise play shows. Buttons are looked up again if their cached reference is null.
     */
    private void updatePlayPauseButtons(boolean startState) {
        boolean isStarting = startState && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isStarting) {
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
            if (isStarting) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless this playlist owns the player. The title is pushed only when
     * trackTitleView is null, as after onStop or playTrack; a position of -1 shows 0:00, and
     * progressUpdater is scheduled one second out while playing.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * The playlist is handed over through the manager's static setter before the SAVE service
     * starts, so the manager writes that instance to PLAYLIST_FILE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.action.SAVE", null, this,
                Radio20863_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio20863_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemSelected(int adapterPosition) {
        if (adapterPosition < 0) return;
        playTrack(adapterPosition);
    }
    
    /**
     * Sets the current row, installs the playlist in the service and starts it with TRACK_INDEX.
     * Clearing trackTitleView makes the next syncPlayerState set the title. If the service is not
     * bound yet, it binds and returns, leaving the sync to onServiceConnected.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app215378.extra.TRACK_INDEX", pos);
            startService(intent);
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerState();
        }
    }
    
    /**
     * Asks the manager to rebuild the playlist from resource arrays and save it to PLAYLIST_FILE.
     * The skeleton built here carries key, modes and id; the manager reads it back through the
     * static setter. The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // Expand and save the playlist
        Intent intent = new Intent("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio20863_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio20863/radio_playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = this.getClass().getName();
        Playlist expanderPlaylist = expander.build();
        Radio20863_PlaylistManager.setCurrentPlaylist(expanderPlaylist);
        intent.putExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.FILES_RES_ID", R.array.Radio20863_track_files);
        intent.putExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio20863_track_titles);
        intent.putExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio20863_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio20863_track_types);
        intent.putExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position before trying a pending autoplay.
     */
    private void refreshPlaylist() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // If there is a track the user asked to play OR playback was suspended
        // before the playlist was reloaded, play now
        if (playlist != null && audioService != null) {
            // The requested row is played only while the service is buffering, or paused on
            // another playlist; the request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (resumePending) {
                boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isBuffering() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            }
            else return;
            // Reached only after one of the two branches ran, so a resume request is consumed once
            // the playlist and service are present.
            resumePending = false;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Share is promoted to an always-shown action with its icon when shareAsAction is set,
     * otherwise removed. Refresh stays only when refreshNeeded; a spinner requested earlier is
     * shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio20863_activity_title);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Uses the stored PLAYLIST_MODE name when present; otherwise falls back to the playlist's
     * order, then the service's, then SEQUENTIAL. For example, with no preference and no playlist
     * but a bound service, the service's order is returned. An unknown stored name makes valueOf
     * throw.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        String stored = getPrefs().getString(PLAYLIST_MODE, null);
        Playlist.PlayOrder mode = stored != null ? Playlist.PlayOrder.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Applies the order to both the local playlist and the service's playlist, which can be
     * separate instances, then persists it with commit so the value is on disk before returning.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String toastText) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist pendingPlaylist = null;
        if (audioService != null) {
            pendingPlaylist = audioService.getPlaylist();
        }
        if (pendingPlaylist != null) {
            pendingPlaylist.playOrder = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Pushes the repeat mode to the service and the local playlist, then stores it under
     * REPEAT_MODE with commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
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
    
    /**
     * The view is looked up lazily because onStop does not keep it cached for every path; a
     * missing view makes the call a no-op.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Formats a position as reported by the service; -1 is handled by callers before this point.
     */
    static String formatPosition(int pos) {
        return TimeFormatter.format(pos);
    }
    
    /**
     * Looks the seek bar up again after onStop cleared it, zeroes it and shows 0:00.
     */
    static void resetSeekBar(Radio20863 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setTimeText("0:00");
    }
    
    /**
     * Cancels the pending blink, marks the controller idle and forces the label visible, so it
     * cannot be left hidden mid-blink. Nothing happens while the time view is not yet looked up.
     */
    static void resetTimeBlink(Radio20863 activity) {
        if (activity.blinkController != null && activity.currentTimeView != null) {
            BlinkController controller = activity.blinkController;
            controller.handler.removeCallbacks(controller.task);
            controller.running = false;
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    static void startTimeBlink(Radio20863 activity) {
        if (activity.blinkController != null) {
            BlinkController controller = activity.blinkController;
            // The running flag prevents a second scheduling of the task; the first toggle comes
            // after the controller's interval.
            if (!controller.running) {
                controller.handler.postDelayed(controller.task, controller.interval);
                controller.running = true;
            }
        }
    }
    
    /**
     * statusText is recorded even when the view is missing, so the saved state still carries the
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Old per-activity cache file, merged into the shared cache when the cache service binds.
     */
    private static final String CACHED_FILENAME = "Radio20863_cache.dat";

    private int toolbarColor;

    /**
     * Keys in the activity's own getPreferences file, which is separate from AUDIO_PREFS.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_INDEX = "currentTrack";
    
    /**
     * Scrolls to the saved first row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, as with an empty list, row 0 is saved instead of
            // NO_POSITION.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        // The player state name and current index are stored with the list
                        // position.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PLAYLIST_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
    }
    
    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, the request
     * is recorded in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    
    /**
     * Clears the deferred flag as well, so a later menu rebuild does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
    
    /**
     * Connection to AudioService: on connect it syncs the UI, links the service's playlist with
     * the local one and runs a pending autoplay or resume.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service reference comes from the binder's serviceRef and is read through get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            syncPlayerState();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startTimeBlink(Radio20863.this);
                }
            }
            
            // If there's already an active playlist, and it's the one we're using,
            // hook to that playlist
            if (playlist == null || audioService == null) return;
            Playlist serviceList = audioService.getPlaylist();
            
            // An empty service gets this playlist installed. A matching service playlist is
            // adopted as the local instance so both sides share one index and state, and the
            // adapter is pointed at it.
            if (serviceList == null || serviceList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setPlayOnLoad(false);
            }
            else if (playlist.matches(serviceList)) {
                // Copy the service playlist state to the local playlist
                playlist = serviceList;
                audioService.playerType = PLAYER_TYPE;
                audioService.setPlayOnLoad(false);
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
            
            // An explicit row takes precedence over resuming, and both flags are cleared once
            // playback starts.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                resumePending = false;
            }
            // If we're recreating this activity and the playlist was previously playing,
            // start it up
            else if (resumePending) {
                playTrack(0);
                resumePending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Connection to AudioCacheService: it moves the service to the shared cache file, merges this
     * activity's old file, then starts RadioCacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            // Switch the cache service over to the shared cache file
            if (AUDIO_CACHE_FILENAME.length() > 0) {
                // A cache already on another file is saved under its own name, dropped, then
                // reloaded from AUDIO_CACHE_FILENAME; a cache without a file name is loaded with
                // the true flag; no cache at all loads the shared file with false.
                if (audioCacheService.cache != null) {
                    if (!AUDIO_CACHE_FILENAME.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.loadCache(AUDIO_CACHE_FILENAME, true);
                        }
                        else {
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.cache = null;
                            audioCacheService.loadCache(AUDIO_CACHE_FILENAME, false);
                        }
                    }
                }
                else {
                    audioCacheService.loadCache(AUDIO_CACHE_FILENAME, false);
                }
            }
            
            // Merge this activity's old cache file unless it is known to be missing
            if (CACHED_FILENAME.length() > 0) {
                // The merge is skipped when the cache service's preferences mark the old file as
                // not found under "notfound_" plus its name, or when it is already the current
                // file.
                boolean notFound = false;
                SharedPreferences cachePrefs = audioCacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (cachePrefs != null) {
                    notFound = cachePrefs.getBoolean("notfound_" + CACHED_FILENAME, false);
                }
                if (!notFound && !CACHED_FILENAME.equals(audioCacheService.currentFileName)) {
                    Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev137436.app215378.extra.FILENAME", CACHED_FILENAME);
                    loadIntent.putExtra("com.mivorio.dev137436.app215378.extra.MERGE_AND_DELETE", true);
                    audioCacheService.startService(loadIntent);
                }
            }
            // The sync task is started here because it needs the bound cache service; onStop
            // cancels it.
            syncTask = new RadioCacheSyncTask();
            syncTask.activity = Radio20863.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears cacheBound so onStart binds again.
            cacheBound = false;
            cachedAdapter = null;
        }
    };
    
    private boolean cacheBound;
    
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run flips visibility; timeBlinkVisible starts false, so the first run hides
                // the label and the next shows it.
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = ! timeBlinkVisible;
            }
        }
        
    });

    private RadioCacheSyncTask syncTask;

    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    
    private boolean timeBlinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted work runs there.
     */
    private final Handler handler = new Handler();
    
    /**
     * Refreshes the seek bar and time label from the service once a second while it reports
     * playing; when playback stops it does not reschedule. Without a seek bar it posts on the time
     * view instead. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(formatPosition(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(formatPosition(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    private void applyToolbarColor(int customTextColor) {
        // -1 means no custom color, so the text color comes from the toolbar theme's accent when
        // that theme resolves.
        if (customTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getAccentFromTheme(ThemeUtils.getThemeResource(this, toolbarThemeId));
            }
        }
        else {
            textColor = customTextColor;
        }
        accentColor = textColor;
        // accentColor starts equal to the text color and is replaced by a contrast color from the
        // toolbar theme when one resolves.
        int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, toolbarThemeId), textColor);
        }
        
        // Adjust colors of player controls
        ImageView view = (ImageView) findViewById(R.id.play);
        // Play, pause and stop icons are tinted with SRC_IN so their shape keeps and only the
        // color changes; title and time text use the same color.
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null){
            textView.setTextColor(textColor);
        }
        
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background color, which leaves the controls background
        // unchanged; the text color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // Change the background of the playback controls layout
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved state, then loads, expands or builds the
        // playlist, unless the manager is already busy with one.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio20863_activity_title);

        // Set up the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced with the radio controls layout; NO_ID keeps the inflated root's own
        // id.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate(); 
            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Prev, next and the two indicators route to onClick as well.
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View control = findViewById(id);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }
            
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (defaultArtId == -1) {
            defaultArtId = ArtResolver.resolve(this);
        }

        // Process the saved instance state so we can tell what the previous state of
        // this activity was.
        boolean showingTrackInfo = false;
        // The local showingTrackInfo also becomes true when a lookup was pending, and it later
        // forces a fresh load with maxAge 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STARTED_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra(AutoPlayTrackKey, -1);
        }
        resumePending = false;

        // Find the saved playlist, creating it if necessary
        
        // If the playlist is loading or expanding already, don't try to start it again.
        if (! Radio20863_PlaylistManager.isLoadingOrExpanding(this)) {
            // With a saved file, the manager loads it: maxAge 0 when the info dialog is returning,
            // one day otherwise; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                if (showingTrackInfo) {
                    // Set max age to zero in order to force load
                    maxAge = 0;
                }
                else {
                    // Set max age to 1 day
                    maxAge = MAX_AGE_ONE_DAY;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Without a saved file, the playlist is built here from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio20863/radio_playlist_1";
                // Expand the playlist from resources
                String[] files = getResources().getStringArray(R.array.Radio20863_track_files);
                String[] titles = getResources().getStringArray(R.array.Radio20863_track_titles);
                String[] descriptions = getResources().getStringArray(R.array.Radio20863_track_descriptions);
                String[] trackTypes = getResources().getStringArray(R.array.Radio20863_track_types);

                expander.items = null;
                expander.status = Playlist.PlaylistExpander.ExpansionState.RUNNING;
                boolean cancelled = false;
                // The four arrays must be non-null and of equal length; otherwise items stays
                // null. For example three files and two titles give no items.
                if (files != null && titles != null && descriptions != null && trackTypes != null &&
                    files.length == titles.length && files.length == descriptions.length &&
                    files.length == trackTypes.length)
                {
                    expander.items = new ArrayList<AudioItem>(files.length);
                    for (int i = 0, n = files.length; i < n; i++) {
                        // The loop stops early if the expander's status reads CANCELLED.
                        if (expander.status == Playlist.PlaylistExpander.ExpansionState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String file = files[i];
                        // Type names must match AudioItem.MediaType constants, or valueOf throws.
                        AudioItem.MediaType type = AudioItem.MediaType.valueOf(trackTypes[i]);
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = file;
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        builder.mediaType = type;
                        AudioItem item = builder.build();
                        expander.items.add(item);
                    }
                }
                // The timestamp and DONE status are set only when the loop was not cancelled.
                if (!cancelled) {
                    expander.timestamp = System.currentTimeMillis();
                    expander.status = Playlist.PlaylistExpander.ExpansionState.DONE;
                }
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playlistMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylist();
            }
        }
        else {
            // The manager is already busy: flags are computed only on a fresh launch, since a
            // saved state restored them above, and the spinner shows while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                refreshNeeded = playlistExpandable;
            }
            if (Radio20863_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load the content ad
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        
        // Remember the display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is kept in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        applyToolbarColor(-1);
        
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the screen re-expands when the manager reports EXPANDED, or reloads with a
        // one-day limit when it reports SAVED.
        if (playlistExpandable) {
            AdManager.restart();
            PlaylistStatus status = Radio20863_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_ONE_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        // Cancels a running track-info lookup and drops the service reference before the
        // superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    private static final String AutoPlayTrackKey = "AutoPlayTrack";
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
        
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback index are saved on each pause so restoreListPosition
        // finds them.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && ! Radio20863_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Background work, bindings and receivers are released in the reverse of the order onStart
        // sets them up.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Cached views are dropped so they are looked up again on return, and syncPlayerState sets
        // the title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the stream type preference and binds the audio and cache services if not bound,
        // then registers the three local receivers and syncs the player display.
        streamType = PodcastPreferences.getStreamType(this);
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE ride on the bind intent.
            Intent intent = new Intent("com.mivorio.dev137436.app215378.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app215378.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215378.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app215378.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app215378.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app215378.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app215378.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215378.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app215378.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlayerState();
    }

    /**
     * Saves the pending lookup item, dialog state, trackInfo text and fields, spinner and refresh
     * flags, and the title so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog view when the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STARTED_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app215378.Radio20863.PlaylistManager.action.LOAD", null, this,
                Radio20863_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev137436.app215378.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resourceHandled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }
        
        // Shuffle and repeat items leave resourceHandled false or set it so the superclass also
        // sees them; the method returns true when this code handled the item, otherwise whatever
        // the superclass returns.
        case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
            resourceHandled = false;
            break;
        }
        
        case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
            resourceHandled = false;
            break;
        }
        
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                resourceHandled = false;
            }
            break;
        }
        
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                resourceHandled = false;
            }
            break;
        }
        
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                resourceHandled = false;
            }
            break;
        }
        
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            break;
        }
        
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }

        case R.id.share: {
            // While the service is active the text comes from the service's title and visible URI.
            // Otherwise the current playlist row is described, and empty text falls back to a
            // message built from the resolved art.
            String shareText = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getCurrentTitle();
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUriVisible()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ArtResolver.resolve(this, defaultArtId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            break;
        }

        default: {
            resourceHandled = false;
        }
        }
        
        return resourceHandled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Play starts the service at the playlist's current index, or 0 without a playlist. Prev and
     * next go to the service when this playlist owns it; otherwise they only move the local index
     * and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    
                    Intent intent = new Intent(audioService.getStartAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app215378.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app215378.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.back();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
            }
        }
    }

    /**
     * Context-menu items use the group id as the action code and the item id as the playlist
     * position, which onContextItemSelected decodes. The track-info entry is added only for a
     * non-null item; the other entries depend on the feature switches, and ringtone also on a
     * phone device.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position travels as the item id; -1 hands the item to the superclass.
        final int playlistPosition = item.getItemId();
        
        if (playlistPosition == -1) return super.onContextItemSelected(item);
        
        switch (item.getGroupId()) {
        // Groups 1 to 3 start the ringtone flow: write-settings permission first when needed, then
        // storage permission, then setRingtone.
        case 1: {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(1, playlistPosition);
                }
                else {
                    requestWriteSettingsPermission(1, playlistPosition);
                }
            }
            break;
        }
        case 2: {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(2, playlistPosition);
                }
                else {
                    requestWriteSettingsPermission(2, playlistPosition);
                }
            }
            break;
        }
        case 3: {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkStoragePermission(3, playlistPosition);
                }
                else {
                    requestWriteSettingsPermission(3, playlistPosition);
                }
            }
            break;
        }
        // Sharing builds text from the chosen row; a missing playlist or row shows an error toast
        // instead.
        case 4: {
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(playlistPosition);
                    if (trackItem != null) {
                        String shareText = describeItem(trackItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, ArtResolver.resolve(this, defaultArtId));
                        }
                        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) startActivity(intent);
            }
            break;
        }
        
        case 6: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(playlistPosition);
                if (trackItem != null) {
                    // showDialog triggers onPrepareDialog, which starts the lookup for
                    // pendingTrackItem.
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        }
        
        case 11: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(playlistPosition);
                if (trackItem != null && trackItem.isDownloadable() && ! trackItem.mediaType.isLiveStream()) {
                    // Downloads a non-live, downloadable track and plays it when done. Two
                    // RequestCodes.next values give the PLAY and LOAD PendingIntents different
                    // request codes, so they stay distinct. Without a bound cache service, the
                    // download goes through a DOWNLOAD intent.
                    int actionId = RequestCodes.next();
                    String title = trackItem.title;
                    Intent autoPlayIntent = new Intent("com.mivorio.dev137436.app215378.audio.action.PLAY", null, this,
                            AudioService.class);
                    autoPlayIntent.putExtra("com.mivorio.dev137436.app215378.extra.TRACK_INDEX", playlistPosition);
                    autoPlayIntent.putExtra("com.mivorio.dev137436.app215378.extra.PLAYER_TYPE", PLAYER_TYPE);
                    autoPlayIntent.putExtra("com.mivorio.dev137436.app215378.extra.PLAYLIST_ID", playlist.playlistId);
                    autoPlayIntent.putExtra("com.mivorio.dev137436.app215378.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio20863_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        autoPlayIntent.putExtra("com.mivorio.dev137436.app215378.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio20863_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    autoPlayIntent.putExtra("com.mivorio.dev137436.app215378.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, actionId, autoPlayIntent, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app215378.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215378.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215378.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215378.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                    }
                    else {
                       Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        
        // Downloads the track without autoplay, directly or through a DOWNLOAD intent.
        case 12: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(playlistPosition);
                if (trackItem != null && trackItem.isDownloadable() && ! trackItem.mediaType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadItem(trackItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev137436.app215378.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app215378.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev137436.app215378.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        
        case 13: {
            if (playlist != null && audioCacheService != null) {
                AudioItem trackItem = playlist.getItem(playlistPosition);
                if (trackItem != null) {
                    // Cancel the download if it is queued or in progress
                    String uri = trackItem.uri;
                    // A CANCEL is sent only for a QUEUED or DOWNLOADING item, with the current
                    // cache file name and a timestamp.
                    if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                        CacheItem.Status status = audioCacheService.cache.getStatus(uri);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            Intent cancelIntent = new Intent("com.mivorio.dev137436.app215378.FileDownloader.action.CANCEL",
                                    null, audioCacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.mivorio.dev137436.app215378.extra.FROM_URI", uri);
                            cancelIntent.putExtra("com.mivorio.dev137436.app215378.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.mivorio.dev137436.app215378.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheService.currentFileName);
                            audioCacheService.startService(cancelIntent);
                        }
                    }
                }
            }
            break;
        }
        
        // Both groups play the chosen row.
        case 14:
        case 15: {
            playTrack(playlistPosition);
            break;
        }
        
        // Pause and stop are sent only when this playlist owns the player and the row can be
        // played.
        case 16: {
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(playlistPosition)) {
                audioService.playerType = PLAYER_TYPE;
                audioService.setPlayOnLoad(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        
        case 17: {
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(playlistPosition)) {
                audioService.playerType = PLAYER_TYPE;
                audioService.setPlayOnLoad(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        }
        
        case 18: {
            if (audioService != null && playlist != null) {
                // Resets the row's saved progress to 0, resetting playback first when this
                // playlist owns the player; the list is redrawn only after a change was made.
                boolean updated = false;
                
                // If this item is playing, reset playback and the item progress
                if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(playlistPosition)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setPlayOnLoad(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(playlistPosition), 0);
                    }
                    updated = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(playlistPosition), 0);
                    updated = true;
                }
                
                if (updated) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        
        // Deletes the cached copy, directly or through a DELETE intent when the cache service is
        // unbound.
        case 19: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(playlistPosition);
                if (trackItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(trackItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev137436.app215378.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app215378.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        
        default: return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Refuses with a toast when external storage is not mounted, the row is a live stream, or
        // a ringtone is asked for on a device without phone radio; otherwise passes the item,
        // folder and type to SetRingtoneService.
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // We can only set a ringtone if there's a playlist
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.mediaType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (isPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app215378.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev137436.app215378.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev137436.app215378.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The info dialog view is inflated when the managed dialog is created; onPrepareDialog
            // fills it before each showing.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
        
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup and removes the dialog, so
            // the next request creates a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(Radio20863.DIALOG_GETTING_TRACK_INFO);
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
    
    @Override
    protected void onPrepareDialog(int id, Dialog loadedDialog) {
        super.onPrepareDialog(id, loadedDialog);
        
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The title falls back to track_has_no_title. Artist, album, year, stream and
            // description sections are shown with heading and divider when their text is
            // non-empty, and hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            
        case DIALOG_GETTING_TRACK_INFO: {
            // Starts the lookup for pendingTrackItem. A live stream with a new URI goes to
            // TrackLookupTask; a repeat URI shows empty stream info. Other items use
            // AssetTrackInfoTask for assets or StreamInfoTask otherwise.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.mediaType.isLiveStream()) {
                    if (isNewTrack(item.uri)) {
                        pendingTrackItem = item;
                        RadioTrackLookupCallback callback = new RadioTrackLookupCallback(this, item);
                        TrackLookupTask task = new TrackLookupTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    RadioTrackInfoCallback callback = new RadioTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingTask = task;
                        try {
                            String uri;
                            // An asset path gets the playlist folder as prefix when one is set;
                            // for example folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            String folder = playlist.folder;
                            if (folder == null || "".equals(folder)) {
                                uri = item.uri;
                            }
                            else uri = folder + "/" + item.uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        }
                        catch (IOException e) {
                            // A missing asset clears the pending lookup and posts
                            // RadioTrackFailedRunnable.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new RadioTrackFailedRunnable(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                
            }
            else {
                // No pending item posts RadioNoTrackRunnable.
                if (handler != null) {
                    handler.post(new RadioNoTrackRunnable(this));
                }
            }
            break;
        }
        
        default:
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // After the write-settings screen returns, the flow continues to the storage step if
            // the permission was granted and a request is still pending; otherwise the pending
            // state is cleared.
            if (canWriteSettings() == false) {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionPosition = -1;
            }
            else if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                checkStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles cache entries for the playlist's rows with the files on storage and with the
     * player, and redraws the list if anything changed.
     */
    final class RadioCacheSyncTask extends AsyncTask {
        Radio20863 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts as readable here, since files only need to exist.
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With a service bound, the row matching the service's current item is found
                    // by comparing normalized URIs without case; an inactive playlist compares
                    // against AudioItem.empty().
                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isActive) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem trackItem = activity.playlist.getItem(n);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem;
                            if (playingItem != null && trackItem.uri != null && playingItem.uri != null) {
                                isPlayingItem = AudioItem.normalizeUri(trackItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            } else {
                                isPlayingItem = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry whose file is gone, or storage that cannot be
                                // read, loses its keep flag.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && isCachedFilePresent(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // An entry marked DOWNLOADED but not flagged as downloaded
                                    // becomes kept if its file exists, otherwise its status is
                                    // reset to NONE.
                                    if (storageReadable && isCachedFilePresent(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads resume when downloads are allowed; a PLAYING or
                                // STREAMING mark on a row the service is not playing becomes
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.mediaType.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isActive || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isActive && isPlayingItem) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the storage checks run; rows whose state
                    // already matches storage are skipped.
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem trackItem = activity.playlist.getItem(n);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && isCachedFilePresent(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && isCachedFilePresent(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemKeep(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task finished uncancelled, changed something and
            // the list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
