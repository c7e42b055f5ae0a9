package com.obvavik.sayyedmetwali;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * Acts as the click listener for every transport button wired in onCreate, and as the adapter's
 * item-click and context-menu listener, so list rows and controls both route back into playTrack
 * and the service intents built here.
 */
public class Audio605680 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
     * matched in onActivityResult. It stays apart from the codes 1 to 3, which
     * onRequestPermissionsResult uses for the storage permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before it widens to
     * long. It is sent as the saved playlist file's maximum age when loading; onCreate sends 0
     * instead when the track-info dialog was showing or pending.
     */
    private static final long REFRESH_AFTER_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
     * refills the info dialog or starts the lookup behind the progress dialog every time
     * showDialog runs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * File name handed to the playlist manager for load, save and expand, and to the load intent
     * attached to cache-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio605680_playlist.json";
    /**
     * Keys in this activity's own getPreferences file, written by savePosition; setupAdapter reads
     * the list index back to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_PLAYER_STATE_TRACK_INDEX = "currentTrack";
    /**
     * Keys in the shared file from getPrefs. Each holds an enum constant's name and is read back
     * with valueOf, so a stored name that no longer matches a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * -1 until onCreate resolves it through AppUtils; used to build the fallback share text from
     * the app name.
     */
    int appNameId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * The list shown on screen and sent to the service. It stays null until an expandable playlist
     * arrives from the manager, so callers check it. It can be replaced by the service's own copy
     * in onServiceConnected, or by the manager's last playlist on a loaded or expanded broadcast.
     */
    private Playlist currentPlaylist;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached lookups. updateControls finds them lazily and shows exactly one of the two, depending
     * on whether this playlist is playing.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Cancelled and dropped in onStop, so a sync pass does not outlive the visible activity.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * The refresh action item, kept only when needRefreshAction is true. While it is null,
     * startRefreshProgress cannot show the spinner and records startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set while the activity is retaining a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog is up. It is saved with the instance state and cleared by
     * the dialog's OK button and by cancelling it; onPrepareDialog reads it to decide whether to
     * fill the views.
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated track-info layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The lookup currently feeding the progress dialog, or null when none is running. Cancelling
     * the dialog or destroying the activity cancels it.
     */
    MetadataLoader metadataTask;
    /**
     * Volatile, so a value written on another thread is seen by the UI thread. A live stream whose
     * uri equals it counts as not new in isNewStreamUrl, and it survives recreation under its
     * instance-state key.
     */
    volatile String lastBadStreamUrl;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu honours
     * it once the item is found, and stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * One Toast reused by showToast, so repeated mode changes replace the text on screen instead
     * of queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Display rotation captured in onCreate; it stays -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Initial tints, replaced by applyThemeColors in onCreate and again when the toolbar swatch
     * arrives. activeColor marks enabled controls and modes that are on; inactiveColor marks modes
     * that are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Background colour taken from the toolbar swatch and also painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Set when the bound service connects and cleared only in onDestroy; onServiceDisconnected and
     * onStop leave it in place. Callers test it for null, directly or through
     * isCurrentPlaylistPlaying, before use.
     */
    private AudioService audioService;
    /**
     * Receives the bound AudioService. On connect it reconciles the activity's playlist with the
     * one the service already holds, then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each step below checks audioService again instead of assuming this cast produced a
            // service.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed first, so the seek bar, times and title reflect whatever the
            // service is already doing.
            refreshPlaybackUi();

            // A paused track from this playlist makes the current time blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null &&
                    isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (currentPlaylist != null) {
                if (audioService != null) {
                    // When the service already holds the same playlist, its object replaces the
                    // activity's, so the list and the service share one current index and state. A
                    // service with no playlist, or an empty one, is given the activity's playlist
                    // instead. A service playing some other playlist keeps it, and the list stays
                    // as it is.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                            currentPlaylist = servicePlaylist;
                            // Resets the service's next-track state and turns auto-resume off, as
                            // playTrack also does before starting a track.
                            audioService.nextTrackState = 0;
                            audioService.setAutoResume(false);

                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.nextTrackState = 0;
                        audioService.setAutoResume(false);
                    }

                    // A specific autoplay index wins over autoPlayPending, which starts track 0.
                    // Both are cleared here so the launch request is acted on only once.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons follow the stored preference values, not the modes on whichever playlist was
            // just adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag drops; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * serviceBound turns true once the connection reports in. serviceBinding marks a bind that is
     * already requested, so onStart does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Item whose details are being looked up for the progress dialog. It is parcelled into the
     * saved state, and onCreate treats a restored non-null value like an open dialog when choosing
     * the playlist's maximum age.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Each is non-null only while registered with localBroadcastManager: created in onStart, then
     * unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Feature switches for the context menu and the share action. The ringtone, notification and
     * alarm entries are added only when their flag is set, and shareMenuEnabled decides whether
     * the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Lazily found views. onStop and playTrack null some of them, so the next setter looks them up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Phase of the pause blink, flipped on each blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Cache service state. The connection below fills audioCacheService; the sync task and the
     * cache context-menu actions use it when bound and fall back to service intents otherwise.
     */
    private CacheHelper cacheHelper;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the cache file for the service, then loads this activity's own cache file
            // into it for merging.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio605680_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Disconnecting drops cacheHelper together with the bound flag; audioCacheService
            // itself is left set.
            cacheHelper = null;
        }
    };

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted here run on the UI thread.
     */
    final private Handler handler = new Handler();
    /**
     * Text shown by the track-info dialog. showTrackInfo fills it and onPrepareDialog displays it.
     * It is saved and restored, so the dialog reappears with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The ringtone request waiting on a permission: type is the context-menu group (1 to 3) and
     * trackIndex is the row. -1 means none. They survive the confirmation dialog, the permission
     * prompt and the system settings screen, and are reset once the request is carried out or
     * refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved with
     * the instance state and compared with the no_track string to tell whether a real title is
     * showing.
     */
    private String statusText;
    /**
     * True when the track arrays need the playlist manager. It decides between loading through the
     * manager and building the playlist directly, and whether onStop and onRestart talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for the first track when no index was given; onCreate starts it false.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio605680_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event": "Audio".toLowerCase() is "audio", and the suffix is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    static private boolean defaultEnabled = true;

    /**
     * One checker shared by every instance, consulted with the "material" key in
     * isParentReachable.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // On return from the write-settings screen, resultCode is not consulted; canWriteSettings
        // is checked again. If access was granted, the stored ringtone request moves on to the
        // storage-permission step; if not, it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service first, then asks it to play the
            // list's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.nextTrackState = 0;

                    // Commands go through startService with the service's own action string and
                    // class, so they reach the already running instance that this activity is
                    // bound to.
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, moving back is the service's job.
                // Otherwise only the list's own current index moves, and the rows are redrawn to
                // show the new selection without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent playIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next mirrors previous; when the service is not on this playlist, the list
                // advances with reason MANUAL.
                if (isCurrentPlaylistPlaying()) {
                    Intent playIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, and the toast text names the new state.
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a tap
                // while ONE_TRACK is stored switches to ALL_TRACKS.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else, so the receivers registered in onStart have a manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio605680_activity_title);

        // Inflates the controls bar into the stub. NO_ID keeps the inflated root's own id instead
        // of replacing it, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout: a missing one is skipped, and clicks on all of
        // them land in onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // A vertical linear list. savePosition and setupAdapter also use layoutManager to save and
        // restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores the state written by onSaveInstanceState, so the keys must match there. A
        // restored pending lookup counts as an open dialog, so the reload below uses a maximum age
        // of 0.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" gives the index to start on a first start, and -1 means none (a
            // recreated activity has started it already). It is consumed by
            // setupAdapter or by onServiceConnected, whichever has both the playlist and the
            // service first.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only autoPlayTrackIndex can request autoplay at this point.
        autoPlayPending = false;

        // When the manager is not loading, a new load or a direct build starts here. Expandable
        // lists go through the manager with a one-day maximum age, or 0 when the track-info dialog
        // was up. Other lists are built now from the four resource arrays and shown at once.
        if (!Audio605680_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio605680_track_types, R.array.Audio605680_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ?
                        REFRESH_AFTER_MILLISECS : 0);
            } else {
                // Direct build: the name, tracks, modes and owning activity class are set before
                // build(). The modes come from preferences, so they match the icons.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio605680/playlist_839375_350134_605680";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio605680_track_files,
                        R.array.Audio605680_track_titles,
                        R.array.Audio605680_track_descriptions,
                        R.array.Audio605680_track_types);
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                currentPlaylist = playlistBuilder.build();
                setupAdapter();
            }
        } else {
            // A load is already in progress, so none is started; its result arrives through
            // PlaylistManagerReceiver. A first start still works out whether the refresh item is
            // needed, and an expansion in progress gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio605680_track_types,
                        R.array.Audio605680_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio605680_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch's text colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this runs once per id until removeDialog discards the instance, while
        // onPrepareDialog runs before every show.
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog owns the view. The reference is
                // kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // create the dialog object and return it
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so onSaveInstanceState
                                // stops recording the dialog as open and onPrepareDialog stops
                                // refilling it.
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

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog trackInfoProgressDialog =
                        new ProgressDialog(this);
                // Indeterminate, because the lookup reports no progress.
                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets the item so it is not saved for
                        // recreation, and removes the dialog so a later request builds a fresh
                        // one. With no task running, the dialog simply closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                return trackInfoProgressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu layout is inflated first; then the share and refresh items are kept or removed
        // according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with the share icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Stops any lookup still running and forgets its item before the activity goes away; the
        // service reference is dropped as well.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // Share text comes from the service when it holds a prepared track: its now-playing text,
        // unless that is empty or the no_track string, followed by a space and the uri when the
        // item has a shareable one. Otherwise the list's current item is described by
        // buildNowPlayingText. An empty result falls back to "listening to" the app name.
        if (id == R.id.share) {
            String shareString = "";

            boolean isPrepared = (audioService != null) ? audioService.hasCurrentTrack() : false;
            if (isPrepared) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null &&
                        nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareString = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += audioItem.uri;
                }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                shareString = buildNowPlayingText(currentPlaylist.getCurrentItem());
            }

            if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareString);

            // Launch the Activity.
            startActivity(intent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the playlist is expanded again, so setupAdapter
            // can restore it when the expanded list arrives.
            savePosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat choices count as handled only when a playlist exists; otherwise the base
            // class gets them.
            if (currentPlaylist != null) {
                Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Jumping to the current track only shows a toast here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        }

        // Unhandled items return the base class's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are written on every pause, so setupAdapter can
        // restore the scroll position next time.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refilled from the trackInfo fields on every show, and the progress
        // dialog starts a new lookup on every show.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Runs only while showingTrackInfo is set and the view exists, so a dialog that
                // was already closed is not filled.
                if (showingTrackInfo && trackInfoView != null) {

                    // An empty or missing title falls back to the track_has_no_title text.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section below (artist, album, year, shoutcast, description) has a
                    // heading, a divider line and a text view. All three appear when the section's
                    // field is non-empty and are removed with GONE otherwise, so no blank headings
                    // are left.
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

                            // The scroll is posted so it runs after layout has measured the new
                            // text. It restores trackInfoScrollY, which showTrackInfo resets to 0
                            // for a newly looked-up track.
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
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Starts the lookup for pendingTrackInfoItem. The result reaches the activity
                // through the callback objects, which are given this activity and the item.
                final AudioItem trackInfoItem = pendingTrackInfoItem;
                if (trackInfoItem != null) {
                    // Live streams go to MetadataFetchTask with their uri, assets go to
                    // FileMetadataTask with an opened descriptor, and everything else goes to
                    // AudioInfoTask with its uri.
                    if (trackInfoItem.type.isLiveStream()) {
                        // A stream whose uri equals lastBadStreamUrl skips the network lookup and shows
                        // the item's own details straight away.
                        if (isNewStreamUrl(trackInfoItem.uri)) {
                            pendingTrackInfoItem = trackInfoItem;
                            MetadataFetchTask metadataLoader =
                                    new MetadataFetchTask(new Audio605680_MetadataLoadCallback(this, trackInfoItem));
                            metadataTask = metadataLoader;
                            metadataLoader.execute(new String[]{trackInfoItem.uri});
                        } else {
                            showTrackInfo(trackInfoItem, PlaylistItemResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = trackInfoItem;
                        Audio605680_FileInfoCallback fileInfoCallback = new Audio605680_FileInfoCallback(this, trackInfoItem);

                        // Assets are opened here on the UI thread, and the descriptor is passed to
                        // the task.
                        if (trackInfoItem.isAsset()) {
                            FileMetadataTask fileMetadataTask =
                                    new FileMetadataTask(fileInfoCallback);
                            metadataTask = fileMetadataTask;
                            try {
                                AssetFileDescriptor assetDescriptor;
                                String uri = trackInfoItem.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                String filename;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" with uri "a.mp3" opens "audio/a.mp3", while a
                                // null or empty folder opens the uri as it is, as does a dialog
                                // restored while the playlist still loads.
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + uri;
                                } else {
                                    filename = uri;
                                }
                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed in the package, so both cases land in the
                                // catch.
                                assetDescriptor = getAssets().openFd(filename);
                                fileMetadataTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio605680_FileOpenFailedRunnable(this, trackInfoItem));
                                }
                            }
                        } else {
                            AudioInfoTask audioInfoTask =
                                    new AudioInfoTask(fileInfoCallback);
                            metadataTask = audioInfoTask;
                            audioInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up; the posted runnable handles the
                    // empty case after this method returns.
                    if (handler != null) {
                        handler.post(new Audio605680_NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the stored shuffle mode before the menu shows.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu modeSubMenu = modeMenu.getSubMenu();
            if (modeSubMenu != null) {
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                MenuItem menuItem = modeSubMenu.findItem(
                        (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();

                // OFF is the default check; the switch moves it for the two repeating modes.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatModeSubmenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types that setRingtoneWithPermission passed to
        // requestPermissions. Once storage access is granted, each maps to the matching
        // RingtoneManager type. An empty grantResults counts as refused.
        switch (requestCode) {
            case 1 : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case 2 : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the user returns to the activity, an expandable playlist is refreshed according to
        // the manager's status: EXPANDED expands again, SAVED loads the file with the one-day
        // maximum age, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio605680_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_AFTER_MILLISECS);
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
        // Marks that a configuration-change instance is being retained; the base class supplies
        // the object.
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when it is set; onCreate reads it back with
        // getParcelable and gets null otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is taken from the live view only while the dialog is open.
        // Otherwise no offset is written, and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode is re-read each time the activity becomes visible.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binds with BIND_AUTO_CREATE, which creates the service if needed. serviceBinding is set
        // first, so a second onStart before the connection arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.obvavik.sayyedmetwali.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Three local receivers cover service state and position, ringtone results, and playlist
        // manager results. Each is registered once here and unregistered in onStop, so broadcasts
        // reach the activity only while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.sayyedmetwali.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.sayyedmetwali.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.sayyedmetwali.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService survives onStop, so this refresh can run with the previous reference before
        // the new connection reports in.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved to its file unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio605680_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next setter looks them up again, and any spinner is stopped
        // along with its deferred request.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch gave no background colour, so only the text tint is applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    void showTrackInfo(final AudioItem audioItem, final PlaylistItemResult playlistItemResult) {
        // The task and item are cleared first, so a recreation after this point does not restart
        // the lookup. The UI work is posted to the handler's thread.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String newLine = System.getProperty("line.separator");

                    String shoutcastText;
                    // A result other than null and empty() adds server details. With a song title,
                    // the dialog title is the item's title, a blank line and the song: item
                    // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune". The
                    // shoutcast text is an online or offline line (a non-zero status means
                    // online), followed by the listener counts, peak, maximum and bitrate, one per
                    // line.
                    if (playlistItemResult != null && playlistItemResult != PlaylistItemResult.empty()) {

                        trackInfoTitle = (playlistItemResult.getSongTitle().length() > 0) ?
                                audioItem.title + newLine + newLine + playlistItemResult.getSongTitle() : audioItem.title;

                        shoutcastText = getString(playlistItemResult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcastText +=
                                newLine +
                                        getString(R.string.metadata_current_listeners,
                                                playlistItemResult.currentListeners, playlistItemResult.uniqueListeners) +
                                        newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                playlistItemResult.peakListeners) +
                                        newLine +
                                        getString(R.string.metadata_max_listeners,
                                                playlistItemResult.maxListeners) +
                                        newLine +
                                        getString(R.string.metadata_bitrate,
                                                playlistItemResult.bitrate);
                    } else {
                        // Without server data only the item's title shows, and the shoutcast
                        // section stays hidden.
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied, which hides their sections, and the
                    // scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the views.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewStreamUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called by the file-info callbacks once a lookup has answered: the finished task and its
     * pending item are dropped, as showTrackInfo does, so a rotation does not restart it.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Pushes the trackInfo fields into the track-info dialog's views when that dialog is on
     * screen; showDialog runs onPrepareDialog, which fills them.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null && trackInfoView.isShown()) {
            showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Readies the track-info dialog state: a freshly opened dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position;
        // onContextItemSelected decodes both. Rows outside the playlist get no entries.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Group 6 opens track info and is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 is not a row, so it goes to the base class. For other items, the group
        // id chooses the action and the item id is the track index.
        if (id != -1) {
            id = item.getGroupId();

            switch (id) {
                case 6: // track info
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked for onPrepareDialog, which starts the lookup when
                            // the progress dialog shows.
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 1: // ringtone
                    // Each sound entry checks its flag again, then either goes straight to the
                    // storage-permission step or first asks for write-settings access. The group
                    // number is passed on as the ringtone type.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(1, item.getItemId());
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(2, item.getItemId());
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(3, item.getItemId());
                        }
                    }
                    break;

                case 4: // share link
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String shareString;
                        int errorId = 0;
                        // Per-row share uses the item's own now-playing text, with the app-name
                        // fallback. A missing playlist or item shows an error toast instead.
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameId));
                                }
                                shareString = nowPlayingText;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain"); //MIME type
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else if (errorId != 0){
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 19: // delete cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                        if (audioItem != null) {
                            // Cache actions call the bound cache service directly; otherwise they
                            // start it with an action intent carrying the track uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case 11: // cache and play
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                        // Only downloadable, non-live items are cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. PendingIntent matching
                            // ignores extras, so reusing a code with the same action and component
                            // would hand back an earlier intent with its old extras.
                            int requestId = IdGenerator.next();

                            Playlist playlist = currentPlaylist;
                            final String audioTitle = audioItem.title;
                            // The play intent carries the track index, the playlist id, the
                            // manager's action prefix, a non-empty title and a pending intent that
                            // loads the saved playlist file.
                            Intent autoplayIntent = new Intent(
                                    "com.obvavik.sayyedmetwali.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);
                            autoplayIntent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", item.getItemId());
                            autoplayIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoplayIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio605680_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.obvavik.sayyedmetwali.extra.TITLE", audioTitle);
                            }

                            Intent loadIntent = Audio605680_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            autoplayIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoplayPendingIntent =
                                    PendingIntent.getService(this,
                                            requestId,
                                            autoplayIntent, 0);
                            // The cache service receives the play intent to fire later. A null
                            // PendingIntent shows an error and breaks out of the switch, skipping
                            // the analytics calls.
                            if (autoplayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            autoplayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                        // Plain caching uses the same eligibility check but no autoplay.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel cache
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(item.getItemId());
                        if (audioItem != null &&
                                audioCacheService != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // play
                // Play and pause-or-play both go through playTrack.
                case 15: // pause or play
                    playTrack(item.getItemId());

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    if (audioService != null) {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track. Otherwise the menu choice does nothing but still
                        // reports handled.
                        boolean playingThis = (currentPlaylist != null) ?
                                currentPlaylist.isSamePlaylist(audioService.getPlaylist()) : false;
                        if (playingThis && currentPlaylist.isCurrentIndex(item.getItemId())) {
                            audioService.nextTrackState = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            break;
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null) {
                        boolean playingThis = (currentPlaylist != null) ?
                                currentPlaylist.isSamePlaylist(audioService.getPlaylist()) : false;
                        if (playingThis && currentPlaylist.isCurrentIndex(item.getItemId())) {
                            audioService.nextTrackState = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                            break;
                        }
                    }
                    break;

                case 18: // restart
                    // Restart on the current track seeks to 0 and clears its saved progress. On
                    // other rows it only clears saved progress, which needs the bound cache
                    // service. The rows are redrawn when something changed.
                    if (audioService != null && currentPlaylist != null) {
                        boolean playingThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThis && currentPlaylist.isCurrentIndex(item.getItemId())) {
                            audioService.nextTrackState = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String key =
                                        currentPlaylist.getUri(item.getItemId());
                                audioCacheService.setProgress(key, 0);
                            }
                            playingThis = true;
                        } else {
                            if (audioCacheService != null) {
                                String key = currentPlaylist.getUri(item.getItemId());
                                audioCacheService.setProgress(key, 0);
                                playingThis = true;
                            } else {
                                playingThis = false;
                            }
                        }

                        if (playingThis) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class; every handled group returns true below.
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // The ternary binds after the &&, so the result is true only when both references are
        // non-null and the service's playlist is the same playlist as the activity's.
        return (audioService != null) && (currentPlaylist != null) ?
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    private boolean canWriteSettings() {
        // From API 23 (M), writing system settings needs the special grant checked by
        // Settings.System.canWrite. Earlier releases grant it at install, so the method returns
        // true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. The single toast is created lazily and its text is
        // replaced.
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


    private void applyThemeColors(int tintColor) {
        // A tintColor of -1 takes the toolbar theme's text colour; any other value is used as it
        // is. The inactive colour is derived from the active one through the theme, or equals it
        // when no theme attribute is set.
        if (tintColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = tintColor;
        }
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), activeColor);

        }

        // Transport buttons, the title and the times get the active colour. Shuffle and repeat
        // start inactive and are recoloured by updateShuffleIcon and updateRepeatIcon.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private void playTrack(int trackIndex) {
        // The list's current index moves first, even when playback cannot start yet.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Playback needs both the row's item from the adapter and a connected service; otherwise
        // nothing is sent.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            // The service gets the activity's playlist before the play intent, so the index refers
            // to that list.
            audioService.setPlaylist(currentPlaylist);
            audioService.nextTrackState = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // The title view is dropped so the next setTrackTitle finds it again.
            trackTitleView = null;
            // If the service is not yet bound, it is bound with the play intent itself; if it is
            // bound, the controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void updateControls(boolean isPlaying) {
        // Pause shows only while playing and while the service's playlist is this one; play shows
        // in every other case.
        boolean playingThis = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when no title view exists, so onSaveInstanceState and
        // refreshPlaybackUi see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void stopBlinking() {
        // Stops the blink and leaves the time visible, whichever phase the blink was in. This
        // needs the time view to have been found.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The request is stored before any prompt, because the permission callbacks receive only a
        // request code.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // If the storage permission is missing and a rationale is due, a confirmation dialog comes
        // first: its OK requests the permission with pendingRingtoneType as the request code, and
        // Cancel or dismissal drops the request. Without a rationale, the permission is requested
        // at once with type as the code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(Audio605680.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE :
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the matching RingtoneManager type is applied now
            // and the stored request is cleared, since no callback will follow.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long refreshAfterMillisecs) {
        // The manager receives the file name and refreshAfterMillisecs as the file's maximum age.
        // PlaylistManagerReceiver adopts the manager's playlist on PLAYLIST_LOADED and starts an
        // expansion on PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.action.LOAD", null, this,
                Audio605680_PlaylistManager.class);
        loadIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAfterMillisecs);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio605680_PlaylistManager.class);

        // A playlist with no tracks carries the name, modes and owning class to the manager
        // through its static slot, which is set before the intent is started. The intent adds the
        // resource array ids to expand from and asks for the result to be saved.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio605680/playlist_839375_350134_605680";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Playlist lastPlaylist = playlistBuilder.build();
        Audio605680_PlaylistManager.setLastPlaylist(lastPlaylist);

        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio605680_track_files);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio605680_track_titles);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio605680_track_descriptions);

        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio605680_track_types);

        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until an expanded or expansion-error broadcast stops it.
        startRefreshProgress();
    }

    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls keep the adapter and swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this,
                    this, this,
                    currentPlaylist, R.layout.audio_list_row_audio605680);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restores the scroll position saved by savePosition, or 0 when nothing was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits until both the playlist and the service exist. It starts only when the
        // service is stopped, or paused on another playlist, so a service that is playing, or
        // paused on this playlist, is left alone. autoPlayTrackIndex is cleared even when nothing
        // was started.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;

            } else if (autoPlayPending) {
                boolean playingThis = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, the method returns before touching autoPlayPending,
                // which is already false.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION).
            // commit writes synchronously on this thread.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisibleItem);

                    if (currentPlaylist != null) {
                        editor.putString(KEY_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(KEY_PLAYER_STATE_TRACK_INDEX, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A preferences file under a fixed name, so the stored modes outlast this activity
        // instance and every caller here reads the same values.
        return getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key defaults to SEQUENTIAL. The fallbacks below, to the playlist, the
            // service and then SEQUENTIAL, apply only when no preferences object is returned,
            // since valueOf either gives a constant or throws.
            shuffleMode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString(
                    PREF_SHUFFLE_MODE, Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(
            Playlist.PlaylistShuffleMode shuffleMode,
            String toastText) {
        if (currentPlaylist != null) {
            // The activity's playlist takes the mode and is reshuffled when shuffle turns on.
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                    // The service's playlist also takes the mode. It is shuffled again only when
                    // sharesOrderWith reports that its order differs from the activity's, or when
                    // there is no activity playlist.
                    boolean requiresShuffle = (currentPlaylist != null) ?
                            !playlist.sharesOrderWith(currentPlaylist) : true;
                    if (requiresShuffle) {
                        playlist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored by name, so getShuffleMode and the icons agree across restarts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.PlaylistRepeatMode.valueOf(prefs.getString(
                    PREF_REPEAT_MODE, Playlist.PlaylistRepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(
            Playlist.PlaylistRepeatMode repeatMode,
            String toastText) {
        // The repeat mode goes to the service through its setter and to the activity's playlist
        // directly, then to the icon and the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // OFF shows the plain icon in the inactive colour, ONE_TRACK the repeat-one icon in
            // the active colour, and ALL_TRACKS the plain icon in the active colour; the colour
            // filter is applied after the switch. Any other value gets the plain inactive icon and
            // returns early.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            // SHUFFLE keeps the current drawable and only switches to the active colour;
            // SEQUENTIAL resets the drawable and uses the inactive colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on devices
        // without a radio, gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int trackIndex, int type) {
        // External storage must be mounted. The row must then exist in the playlist and be a file
        // rather than a live stream, and a ringtone also needs a phone. Each failure is explained
        // in a toast.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ?
                        currentPlaylist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type. SetRingtoneReceiver is registered for its
                        // RINGTONE_SET and ERROR broadcasts.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);

                        ringtoneIntent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The controls are live only when the service is playing this playlist; otherwise
            // everything resets to an idle state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                boolean isPrepared = audioService.hasCurrentTrack();
                if (isPrepared) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the unit the service reports.
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);
                    // The service's text replaces the title only when the title view is not
                    // cached, no text is recorded, or the title still reads no_track. Other text
                    // set earlier, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service means no position and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    setTotalTime((duration != -1) ?
                            TimeFormat.format(duration) : "0:00");

                    // While playing, positionUpdater is scheduled one second later and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags seek, and only while this
                // playlist plays; programmatic setProgress calls report fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updateControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // toggles the current time view on each tick while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // blinkVisible starts false, so the first tick hides the time and flips the flag, the next
        // tick shows it again, and so on.
        public void run() {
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

    private Runnable positionUpdater = new Runnable() {
        public void run() {
            // Stops quietly once the service reference is gone. Rescheduling continues only while
            // the service reports playing and the seek bar exists.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 is passed to the bar as it is and shown as 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    private void startRefreshProgress() {
        // When the refresh item is present, the spinner layout replaces its icon; otherwise the
        // request waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Restores the normal icon and drops any deferred request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the text placed inside the listening_to string. A titled item adds artist, album
        // and year in brackets, separated by commas and skipping empty parts: title "Intro" with
        // artist "Band" and album "Live" gives "Intro (Band, Live)". A shareable uri follows after
        // a space. An untitled item uses its uri alone. A null item, or one with neither title nor
        // uri, leaves the inner text empty.
        String audioTitle = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            audioTitle = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                audioTitle += " (";
                if (hasArtist) {
                    audioTitle += artist;
                    if (hasAlbum) {
                        audioTitle += ", " + album;
                    }
                    if (hasYear) {
                        audioTitle += ", " + year;
                    }
                } else if (hasAlbum) {
                    audioTitle += album;
                    if (hasYear) {
                        audioTitle += ", " + year;
                    }
                } else if (hasYear) {
                    audioTitle += year;
                }
                audioTitle += ")";
            }

            if (audioItem.hasShareableUri()) {
                if (audioTitle.length() > 0) {
                    audioTitle += " ";
                }
                audioTitle += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null &&
                audioItem.uri.length() > 0) {
            audioTitle = audioItem.uri;
        }

        return getString(R.string.listening_to, audioTitle);
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
        // throws IllegalArgumentException.
        String typeName = "";
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        typeName = getString(resId);

        return typeName;
    }

    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stores the request, then explains it and, on OK, opens the system write-settings page
        // for this package with REQUEST_WRITE_SETTINGS_PERMISSION so that onActivityResult can
        // continue. Cancel or dismissal clears the request.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvavik.sayyedmetwali"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE :
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // dismissal goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * null never counts as new. Any other string is new when it differs from lastBadStreamUrl.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    private void syncAudioServicePlaylist(Playlist playlist) {
        // Hands playlist to the service, first carrying over where the service is. When the
        // service's playlist is not equal to the activity's but is the same playlist, the new
        // list's current index is set to the service's current item: the service's index when it
        // still points at that item, otherwise a search by item, then by uri. The player state is
        // copied over. If the service holds a different playlist, the method returns without
        // handing anything over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index 3 no longer holds its current item, the
                    // item is searched for in the new list; if it is found at 5, index 5 becomes
                    // current. If it is not found the index is -1, and it is set only when
                    // isValidIndex accepts it.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.nextTrackState = 0;
        }
    }

    private void onPlaylistEntriesChanged() {
        // The icons are re-read from preferences after a new playlist arrives.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void savePlaylistFile() {
        // The manager reads the playlist from its static slot, so setLastPlaylist is called before
        // the SAVE intent is started.
        Intent saveIntent = new Intent("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.action.SAVE", null, this,
                Audio605680_PlaylistManager.class);
        saveIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio605680_PlaylistManager.setLastPlaylist(currentPlaylist);

        startService(saveIntent);
    }

    /**
     * A background pass over the playlist that reconciles each track's cache record with the files
     * on disk and with the player, returning whether any record changed; onPostExecute then
     * redraws the rows. It reaches the activity through its activity field.
     */
    final class PlaylistCacheSyncTask
            extends AsyncTask<Object, Object, Boolean> {

        Audio605680 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean resultChanged = false;

            // The pass needs both a playlist and the bound cache service. The cache and queue
            // settings are read once for the whole pass.
            if (activity.currentPlaylist != null &&
                    activity.audioCacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadWhenWifi = CacheSettings.isQueueDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist =
                            activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, currentItem is AudioItem.empty() rather
                    // than the service's item, and the per-track current-item checks compare
                    // against that.
                    AudioItem currentItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    resultChanged = false;
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on each iteration, so the cancel in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String streamUrl = track.uri;
                            boolean isCurrentItem = (track.isSameTrack(currentItem));

                            String cacheFilename = null;
                            // A record marked downloaded loses its flag when its file is gone or
                            // caching is off. A record left in state DOWNLOADED without the flag
                            // is set to NONE when the file is missing and flagged otherwise. For
                            // example, with caching enabled and file "a.mp3" present, a flagged
                            // record stays as it is and nothing changes.
                            if (activity.audioCacheService.isDownloaded(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                                if (cacheItem.isDownloaded) {
                                    cacheFilename = cacheItem.fileName;
                                    boolean cancelledOrNotExists =
                                            !(cacheEnabled && activity.audioCacheService != null &&
                                                    cacheFilename != null &&
                                                    cacheFilename.length() > 0 &&
                                                    (new File(activity.audioCacheService.getFilePath(cacheFilename))).exists());
                                    if (cancelledOrNotExists) {
                                        activity.audioCacheService.setFlag(streamUrl, false);
                                        resultChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        cacheFilename = cacheItem.fileName;
                                        boolean cancelledOrNotExists =
                                                !(cacheEnabled && activity.audioCacheService != null &&
                                                        cacheFilename != null &&
                                                        cacheFilename.length() > 0 &&
                                                        (new File(activity.audioCacheService.getFilePath(cacheFilename))).exists());
                                        if (cancelledOrNotExists) {
                                            activity.audioCacheService.setStatus(
                                                    streamUrl, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setFlag(streamUrl, true);
                                        }
                                        resultChanged = true;
                                    }
                                }

                                // Queued records start downloading when queued downloads are
                                // enabled and the track can be cached. A PLAYING or STREAMING
                                // record on any track other than the current one is set to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                boolean isQueued = state == CacheItem.CacheState.QUEUED;
                                boolean isProcessing = (state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING);

                                if (downloadWhenWifi &&
                                        isQueued) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (isProcessing) {
                                    boolean isCachingCurrentItem =
                                            playingThisPlaylist && isCurrentItem;
                                    if (!isCachingCurrentItem) {
                                        activity.audioCacheService.setStatus(
                                                streamUrl, CacheItem.CacheState.STOPPED);
                                        resultChanged = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each of these updates sets
                            // resultChanged.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                streamUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                streamUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    resultChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            streamUrl, CacheItem.CacheState.PAUSED);
                                    resultChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file reconciliation runs.
                    resultChanged = false;
                    int trackCount = activity.currentPlaylist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.currentPlaylist.getItem(i);
                        if (track != null) {
                            String streamUrl = track.uri;

                            String cacheFilename = null;
                            if (activity.audioCacheService.isDownloaded(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                                if (cacheItem.isDownloaded) {
                                    cacheFilename = cacheItem.fileName;
                                    boolean cancelledOrNotExists =
                                            !(cacheEnabled && activity.audioCacheService != null &&
                                                    cacheFilename != null &&
                                                    cacheFilename.length() > 0 &&
                                                    (new File(activity.audioCacheService.getFilePath(cacheFilename))).exists());
                                    if (cancelledOrNotExists) {
                                        activity.audioCacheService.setFlag(streamUrl, false);
                                        resultChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        cacheFilename = cacheItem.fileName;
                                        boolean cancelledOrNotExists =
                                                !(cacheEnabled && activity.audioCacheService != null &&
                                                        cacheFilename != null &&
                                                        cacheFilename.length() > 0 &&
                                                        (new File(activity.audioCacheService.getFilePath(cacheFilename))).exists());
                                        if (cancelledOrNotExists) {
                                            activity.audioCacheService.setStatus(
                                                    streamUrl, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setFlag(streamUrl, true);
                                        }
                                        resultChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.currentPlaylist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(resultChanged);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean changed = result.booleanValue();
            // Redraws only for a pass that finished without being cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            String action = intent.getAction();

            boolean playingThisPlaylist = isCurrentPlaylistPlaying();
            if (!playingThisPlaylist) {
                return;
            }

            if ("com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.obvavik.sayyedmetwali.extra.STATE");

                intent.getIntExtra(
                        "com.obvavik.sayyedmetwali.extra.PLAYER_TYPE",
                        0);

                // The state arrives as an enum name. Each state sets the buttons, the blink and
                // the position, and the rows are redrawn afterwards.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updateControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // Playing does a full refresh, which also schedules positionUpdater.
                    case Playing:
                        refreshPlaybackUi();

                        updateControls(true);

                        stopBlinking();

                        break;

                    // Stopped resets the position and the buttons and blanks a real title; the
                    // no_track text is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updateControls(false);

                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText =
                        intent.getStringExtra("com.obvavik.sayyedmetwali.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track. Non-empty text that arrives while the
                // service is stopped and a title other than no_track is showing is blanked
                // instead.
                boolean noTrackPlaying =
                        (nowPlayingText == null) || (nowPlayingText.length() == 0);
                if (noTrackPlaying) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState audioServiceState = audioService.getState();
                        boolean receivedTextMatchesState =
                                audioServiceState == AudioService.PlayerState.Stopped &&
                                        (statusText != null &&
                                                !statusText.equals(getString(R.string.no_track)));
                        if (receivedTextMatchesState) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and the time only when the bar is cached.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.obvavik.sayyedmetwali.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }

            } else if ("com.obvavik.sayyedmetwali.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.obvavik.sayyedmetwali.extra.ERROR_MESSAGE");
                // A service error replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.sayyedmetwali.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's outcomes: it adopts loaded or expanded playlists, starts an
     * expansion when loading failed, and stops the spinner on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays this playlist, or has none, is decided before
                // currentPlaylist is replaced, because the test compares against the old playlist.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    playingThisPlaylist =
                            (audioService.getPlaylist() == null) ||
                                    audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                }

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Audio605680_PlaylistManager.getLastPlaylist();
                // The manager's playlist becomes current with the stored modes reapplied. It is
                // synced with the service, attached to the adapter and saved back to the file.
                if (lastPlaylist != null) {
                    currentPlaylist = lastPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncAudioServicePlaylist(currentPlaylist);
                    setupAdapter();
                    onPlaylistEntriesChanged();

                    savePlaylistFile();

                    // A service that was on this playlist, or on none, gets the new object.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.nextTrackState = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track from this playlist restarts the blink after the refresh.
                    boolean startBlinking = audioService != null && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlayerState.Paused);
                    if (startBlinking) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, without saving (the expansion already
                // asked for a save) or refreshing the controls; then the spinner stops.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    playingThisPlaylist =
                            (audioService.getPlaylist() == null) ||
                                    audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                }

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Audio605680_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    currentPlaylist = lastPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncAudioServicePlaylist(currentPlaylist);
                    setupAdapter();
                    onPlaylistEntriesChanged();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.nextTrackState = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Expansion errors stop the spinner; loading and saving errors change nothing
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
