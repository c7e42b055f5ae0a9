/*
 * Shows a playlist of audio tracks with transport, shuffle, repeat and seek controls, and drives a
 * bound player service by sending it intents. The playlist is either built directly from resource
 * arrays or, when it can be expanded, loaded or expanded by a playlist manager service that
 * replies through local broadcasts handled by PlaylistManagerReceiver. Player changes arrive both
 * through the binder in playerConnection and as broadcasts to AudioServiceReceiver, and each path
 * redraws the seek bar, the time labels, the title and the list rows. Binding and receiver
 * registration happen in onStart and are undone in onStop, so broadcasts are only handled while
 * the activity is started. Shuffle and repeat modes live in a shared preferences file, while the
 * list scroll position and the player state live in the activity's own preferences. Long-pressing
 * a row opens actions for track info, ringtone, notification and alarm sounds, sharing and
 * caching, several of which go through permission prompts first.
 */
package com.obvavik.sayyedmetwali;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so one instance handles every user action on the screen.
 */
public class Audio605681 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;
    /**
     * Stays -1 until onCreate resolves it through AppUtils; it is then used to fill the app name
     * into share text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Static and therefore shared by every instance of the activity; isParentReachable hands it
     * this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist and both services through this reference and dereferences it
         * without a null check, so it has to be assigned before execute is called.
         */
        Audio605681 activity;

        /**
         * Reconciles each playlist entry the cache service knows about and returns a boxed flag
         * that is true when any cache state or flag was changed, so that onPostExecute can skip
         * redrawing when nothing moved. There are two passes: one while the player service is
         * bound, which also marks the current track as playing, streaming or paused, and a reduced
         * one that only fixes the downloaded flags.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // If either the playlist or the cache service is missing, nothing is inspected and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made mid-run takes effect only
                // on the next run.
                boolean enableDownloadAll = CacheSettings.isCacheEnabled();
                boolean enableQueueDownload = CacheSettings.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this same playlist, not that audio is
                    // actually sounding; when it is false, an empty item stands in for the current
                    // track so that no row can match it.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The cancellation check sits in the loop condition, so cancelling the task
                    // from onStop ends the scan at the next row.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesNowPlaying = item.isSameTrack(nowPlaying);
                            // Only entries the cache service reports as downloaded are touched;
                            // every other row is left exactly as it is.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A set downloaded flag survives only while caching is enabled and
                                // the cached file still exists on disk; otherwise the flag is
                                // cleared.
                                if (cacheItem.isDownloaded) {
                                    if (!(enableDownloadAll && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableDownloadAll && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are only handed to the downloader when queued
                                // downloads are enabled, and never for items that cannot be
                                // downloaded or are live streams.
                                if (enableQueueDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !matchesNowPlaying)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its live state. If the player is
                            // neither playing nor paused, continue skips the row without raising
                            // the changed flag.
                            if (isPlaying && matchesNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.isDownloaded) {
                                    if (enableDownloadAll && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableDownloadAll && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The result is boxed because the task is declared with raw Object types.
            return new Boolean(changed);
        }

        /**
         * Cancelling leaves the list untouched; onPostExecute would also skip the redraw because
         * of its isCancelled check.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            boolean changed = (Boolean) o;
            // The whole list is redrawn, but only when the run finished uncancelled, changed
            // something and the list view exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // playlist loading state
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's results: replaces the shown playlist when a load or
         * expansion succeeds, starts an expansion when nothing could be loaded, and stops the
         * refresh spinner when an expansion ends or fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and becomes false when there is no service, or when the service holds a
            // non-null playlist that is a different one. A service with no playlist at all still
            // counts as using this one.
            boolean isServiceUsing = true;
            if ("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServiceUsing = false;
                }
                // The modes come from preferences before the playlist is replaced, so the loaded
                // list carries the user's current shuffle and repeat choices rather than the ones
                // it was saved with.
                Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist = Audio605681_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the list is redrawn so the service, when it holds this playlist,
                    // gets the new object with its current index pointing at the track it is
                    // playing.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // The loaded playlist, now carrying the current modes, is written straight
                    // back through the manager.
                    savePlaylist();
                    // isServiceUsing can only be true when audioService is non-null, so this
                    // dereference is covered by the check at the top.
                    if (isServiceUsing) {
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackState = 0;
                    }
                    refreshPlaybackUi();
                    // A player paused on this playlist makes the current-time label blink,
                    // matching what the Paused broadcast does.
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable could be loaded, so the playlist is rebuilt from resources; the
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServiceUsing = false;
                }
                Playlist.PlaylistRepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = currentShuffleMode();
                Playlist savedPlaylist = Audio605681_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (isServiceUsing) {
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackState = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion does not leave it turning.
                hideRefreshAction();
            } else if ("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is looked up by enum name; a name that matches no constant makes
                // valueOf throw IllegalArgumentException.
                String statusString = intent.getStringExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    // Only expansion errors end the spinner; load and save errors leave the screen
                    // as it is.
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

    /**
     * Mirrors the player's broadcasts onto the seek bar, time labels, title, play/pause buttons
     * and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from a service that is playing some other playlist are ignored
            // completely, so this screen only follows its own list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED".equals(action)) {
                // state change
                String stateString = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.STATE");
                intent.getIntExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                // A track is starting: the title comes from the service, the pause button is
                // shown, blinking stops and the position resets to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // onStop clears the seekBar field, so it is looked up again before being reset.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked on stop unless it already shows the "no track"
                    // placeholder, which is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // refreshPlaybackUi reloads the duration and position from the service and
                // restarts the one-second ticker.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Pausing shows the play button and starts the time label blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so their play indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar's maximum, which
                // refreshPlaybackUi sets from getDuration; TimeFormat turns it into the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvavik.sayyedmetwali.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. Non-empty text is blanked when the
                // player is stopped and the title already shows something other than the
                // placeholder; for example, a stopped player sending a track name over a previous
                // track name leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.obvavik.sayyedmetwali.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvavik.sayyedmetwali.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvavik.sayyedmetwali.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the player service through a local binder and then aligns it with this screen's
     * playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service comes out of a reference held by the binder, and the result is
            // null-checked below before any use beyond the redraw.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // The redraw runs before the playlist is aligned, so for a moment it reflects whatever
            // list the service already had.
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this one with auto-resume
                // turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.nextTrackState = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When both hold the same playlist, the activity adopts the service's
                    // instance, and so does the adapter, so that the current index and player
                    // state are shared rather than copied. A service on a different non-empty
                    // playlist is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.nextTrackState = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index from the launching intent is played once and then cleared;
                // otherwise a pending autoplay starts the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference, and onStart binds
            // again when this flag is false.
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service and hands it two file names, one through setCurrentFile and one
     * through loadForMerge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio605681_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The cacheHelper field is dropped and the flag cleared, while the audioCacheService
            // reference is kept.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    public Audio605681() {
    }

    /**
     * Supplies the layout to the base activity, which calls this when it builds the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires up the views, restores track-info and refresh state after recreation, and then gets a
     * playlist: either by asking the manager to load or expand it, or by building it straight from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio605681_activity_title);
        // The stub is replaced by the music controls layout; NO_ID keeps the ids from that layout,
        // so the findViewById calls below locate the buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id declared in their own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout is expected to contain this view; later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // Reads back the keys written by onSaveInstanceState, under the same names, including the
        // odd "LastBad7Html" key.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a fetch was running when the activity went away; it
            // counts as track-info restoration so the refresh below uses a zero age.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is only honoured on a fresh launch; after recreation it is forced to -1 so
            // rotating the screen does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the resource arrays decide whether the list is expandable.
        // Expandable lists are requested from the manager; others are built here at once.
        if (!Audio605681_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio605681_track_types, R.array.Audio605681_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long refreshTime;
                // The value is passed as MAX_AGE_MILLISECS to the manager's LOAD action: zero
                // while a track-info dialog is shown or being restored, one day otherwise.
                if (showingTrackInfo || restoringTrackInfo) {
                    refreshTime = 0;
                } else {
                    // The playlist expires in a day
                    refreshTime = DateUtils.DAY_IN_MILLIS;
                }
                scheduleRefresh(refreshTime);
            } else {
                // The static list takes its tracks from four parallel resource arrays and its
                // modes from preferences; the activity class name is stored in the playlist as
                // well.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio605681/playlist_839375_350134_605681";
                Playlist.Builder builderWithResources = builder.addTracks(this, R.array.Audio605681_track_files, R.array.Audio605681_track_titles, R.array.Audio605681_track_descriptions, R.array.Audio605681_track_types);
                builderWithResources.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builderWithResources.shuffleMode = currentShuffleMode();
                builderWithResources.repeatMode = currentRepeatMode();
                builderWithResources.activityClassName = this.getClass().getName();
                playlist = builderWithResources.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start works out the flags again, but a recreated
            // activity keeps the flags restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio605681_track_types, R.array.Audio605681_track_files);
            }
            // An expansion that is already running gets its spinner back, or the spinner is
            // deferred until the menu exists.
            if (Audio605681_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to derive the accent from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real colour.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running metadata fetch so its callback cannot open dialogs on a destroyed
     * activity, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes everything onCreate reads back. The track-info scroll offset is taken from the live
     * dialog only while it is showing; otherwise the last stored value is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The base call is all that happens here; the custom state is read in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player once, registers the three local receivers if they are not yet registered,
     * and draws the playback controls in their current state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // serviceBindRequested blocks a second bind between bindService and the connection
        // callback, and onStop resets it together with serviceBound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.obvavik.sayyedmetwali.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field doubles as its registered marker: non-null means registered, and
        // onStop unregisters it and sets it back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED");
            filter.addAction("com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvavik.sayyedmetwali.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvavik.sayyedmetwali.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvavik.sayyedmetwali.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this draws the idle "no track" state; onServiceConnected
        // redraws once the service is known.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and player state every time the screen leaves the foreground, and
     * clears the retain flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Set when a configuration change retains state; it stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tears down in reverse of onStart. An expandable playlist is saved unless a save is already
     * running, the sync task is cancelled, the player is unbound and every receiver is
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio605681_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views makes the next redraw look them up again; a null
        // trackTitleView also makes refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * For expandable lists, refreshes ads and acts on the manager's last status: EXPANDED starts a
     * new expansion, SAVED asks for a load no older than a day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio605681_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                scheduleRefresh(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Share is pinned to the toolbar when visible and removed otherwise. The refresh item is kept
     * only for expandable lists, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The item is stored so that showRefreshAction can later swap in its progress view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload, passing the inflater and menu along.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * -1 means the swatch gave no dark colour, and then the controls' background keeps its current
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int accent) {
        if (primaryDark != -1) {
            toolbarColor = primaryDark;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio605681_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event"; the callers in this class call it without using the result.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only the first grant result is checked, and for the three sound codes a denial simply does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound request code (1 to 3) that setSoundWithPermission passed
        // on, and pendingTrackIndex holds the track index. The codes differ from the sound types:
        // alarm is request 3 but sound type 4.
        switch (requestCode) {
        case RINGTONE_REQUEST_CODE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
            }
            break;
        }
        case NOTIFICATION_REQUEST_CODE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
            }
            break;
        }
        case ALARM_REQUEST_CODE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSound(pendingTrackIndex, SOUND_TYPE_ALARM);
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the system write-settings screen the permission is checked again rather than
     * trusting resultCode. If it is now granted and a request is pending, the storage-permission
     * step continues; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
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

    /**
     * Builds the two managed dialogs. The track-info dialog inflates its view once and keeps it in
     * trackInfoView for onPrepareDialog; the progress dialog cancels the fetch when the user backs
     * out.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ID_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so a later save no longer
                        // records the dialog as open.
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
        case DIALOG_ID_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // removeDialog runs only when a task existed, so the next showDialog builds a
                    // fresh progress dialog and onPrepareDialog starts a new fetch.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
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

    /**
     * Runs on every showDialog call. For the info dialog it fills each labelled section from the
     * trackInfo fields; for the progress dialog it starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_ID_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string, while
                    // the other sections are hidden when their value is empty.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of artist, album, year, stream stats and description follows the same rule:
                // heading, divider line and text are all hidden when the value is null or empty,
                // and shown with the text otherwise.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text; scrolling before layout would have nothing to scroll.
                            Runnable scroller = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scroller);
                        }
                    }
                }
            }
            break;
        case DIALOG_ID_TRACK_INFO_PROGRESS:
            // The progress dialog starts the fetch itself. For live streams the network fetch is
            // skipped when the URI equals lastBadStreamUrl, and empty stream info is shown at once.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStreamUrl(item.uri)) {
                        pendingTrackItem = item;
                        // For a live stream the fetch task calls back with stream metadata, which
                        // showStreamTrackInfo puts into the dialog.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(PlaylistItemResult metadata) {
                                showStreamTrackInfo(item, metadata);
                            }
                        });
                        // Keeping the task in trackInfoTask lets cancelling the progress dialog
                        // and onDestroy stop it.
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{ item.uri });
                    } else {
                        showStreamTrackInfo(item, PlaylistItemResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Shared callback for asset files and other URIs: it closes the progress
                    // dialog and clears the pending state before filling the fields and opening
                    // the info dialog.
                    final TrackInfoCallback target = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The metadata title wins only when it is non-empty; a null result
                            // keeps the item's own title and leaves album, artist and year empty.
                            trackInfoTitle = (metadata != null && metadata.title != null && metadata.title.length() > 0) ? metadata.title : item.title;
                            trackInfoAlbum = (metadata != null) ? metadata.album : "";
                            trackInfoArtist = (metadata != null) ? metadata.artist : "";
                            trackInfoYear = (metadata != null) ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_ID_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        FileMetadataTask fileTask = new FileMetadataTask(target);
                        trackInfoTask = fileTask;
                        try {
                            String assetsPath = item.uri;
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when present; for example, folder
                            // "audio" and item "a.mp3" open "audio/a.mp3", while an empty folder
                            // opens "a.mp3" as it is.
                            if (assetsFolder != null && !"".equals(assetsFolder)) {
                                assetsPath = assetsFolder + "/" + assetsPath;
                            }
                            // openFd throws IOException when the asset cannot be opened, and the
                            // catch below then clears the task state and reports the error.
                            fileTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetsPath) });
                        } catch (IOException e) {
                            // error getting asset file descriptor
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                Runnable showToast = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The toast names the track by its title, or by its URI
                                        // when there is no title.
                                        String msg = item.title;
                                        if (msg == null || msg.length() <= 0) {
                                            msg = item.uri;
                                        }
                                        Toast.makeText(Audio605681.this, getString(R.string.error_getting_file_metadata, msg), Toast.LENGTH_SHORT).show();
                                    }
                                };
                                handler.post(showToast);
                            }
                        }
                    } else {
                        AudioInfoTask infoTask = new AudioInfoTask(target);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // Without a pending item no fetch starts, and a toast with an empty name is posted
                // instead.
                if (handler != null) {
                    Runnable showToast = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio605681.this, getString(R.string.error_getting_file_metadata, ""), Toast.LENGTH_SHORT).show();
                        }
                    };
                    handler.post(showToast);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Ticks the radio entries from the stored modes: any shuffle mode other than SEQUENTIAL ticks
     * "on", and repeat modes other than ONE_TRACK and ALL_TRACKS tick "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistRepeatMode mode = currentRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the toolbar and overflow items. The shuffle items report not-handled so that the
     * base class also receives them, and the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean oiReturn = false;
        switch (item.getItemId()) {
        case R.id.stop:
            oiReturn = true;
            if (audioService != null) {
                // Stop is sent as an intent to the service's own stop action rather than as a
                // direct method call.
                Intent intent = new Intent(audioService.getStopAction(), null, Audio605681.this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.refresh:
            oiReturn = true;
            // The scroll position is saved before the list is rebuilt, so refreshList can scroll
            // back to it afterwards.
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            oiReturn = true;
            String shareString = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String s = audioService.getNowPlayingText();
                if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                    shareString = getString(R.string.listening_to, s);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += audioItem.uri;
                }
            } else {
                // Without a service track, the playlist's current item is described through
                // buildNowPlayingText, and index -1 leaves the text empty.
                int trackIndex = (playlist == null) ? -1 : playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareString = buildNowPlayingText(audioItem);
                }
            }
            // Empty share text falls back to "listening to" with the app's name.
            if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
            startActivity(shareIntent);
            break;
        case R.id.goto_current_track:
            oiReturn = true;
            // This item only shows a fixed "no current track" toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_on:
            oiReturn = false;
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            oiReturn = false;
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                oiReturn = true;
                setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                oiReturn = true;
                setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                oiReturn = true;
                setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
            }
            break;
        default:
            oiReturn = false;
            break;
        }
        // Items not handled here are passed to the base class, and its answer is returned as is.
        if (!oiReturn) {
            oiReturn = super.onOptionsItemSelected(item);
            if (oiReturn) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Handles taps on the transport controls. Play and pause go to the service as intents;
     * previous and next go to the service when it is playing this list, and otherwise only move
     * the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before play, so pressing play switches
                    // it away from any other list it was holding.
                    audioService.setPlaylist(playlist);
                    audioService.nextTrackState = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                    intent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlayingPlaylist guarantees audioService is non-null here.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // With the service elsewhere, previous and next just move the highlighted
                        // row without starting playback.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new
                // state.
                Playlist.PlaylistShuffleMode currentMode = currentShuffleMode();
                if (currentMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; for example, a tap while in
                // ONE_TRACK switches to ALL_TRACKS and shows "repeating all songs".
                Playlist.PlaylistRepeatMode currentMode = currentRepeatMode();
                switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, as reported by hasTelephony.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id carries the track index, so -1 is passed to the base class. Handled groups
     * return true, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingTrackItem because showDialog's
                        // onPrepareDialog picks it up from there to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Each sound action first needs the system write-settings permission and then,
                    // inside setSoundWithPermission, storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareString = buildNowPlayingText(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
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
                break;
            case MENU_GROUP_DOWNLOAD:
                // Queues a download that will play the track when it finishes. The play intent
                // carries the track index, the playlist id, the manager's action prefix, the title
                // and a pending intent that reloads the playlist.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents from
                        // matching each other or earlier ones, since equal intents with equal
                        // request codes would be treated as the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.obvavik.sayyedmetwali.audio.action.PLAY", null, Audio605681.this, AudioService.class);
                        serviceIntent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            serviceIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_ID", pl.id);
                        }
                        serviceIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_MANAGER_PREFIX", Audio605681_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.obvavik.sayyedmetwali.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio605681_PlaylistManager.createLoadIntent(Audio605681.this, "Audio605681_playlist.json");
                        int loadRequest = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(Audio605681.this, loadRequest, playlistLoadIntent, 0);
                        serviceIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(Audio605681.this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes through a DOWNLOAD intent to the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_QUEUE:
                // Like DOWNLOAD, but without autoplay, so the file is only fetched.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling a download needs the bound cache service; without it this does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is holding; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.nextTrackState = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.nextTrackState = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_RESTART:
                // For the current track, playback seeks to 0 and the stored progress is reset. For
                // any other row only the stored progress is reset, which needs the cache service.
                // Rows are redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.nextTrackState = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The cached file is deleted through the bound service, or through a
                        // DELETE intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts, and then
     * appends the URI when it can be shared. For example, title T with only artist B and year Y
     * gives "T (B, Y)". Without a title the URI alone is used, and the result is always wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbumName || hasArtistName || hasYear) {
                    text = title + " (";
                    if (hasAlbumName) {
                        text += albumName;
                        if (hasArtistName) {
                            text += ", " + artistName;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtistName) {
                        text += artistName;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = itemUri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Marks the track-info fetch as done once its result has arrived: the task and the
     * pending item are dropped, as showStreamTrackInfo does.
     */
    static void clearTrackInfo(Audio605681 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
    }

    /**
     * Pushes the trackInfo fields into the track-info dialog's views when that dialog is on
     * screen; showDialog runs onPrepareDialog, which fills them.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null && trackInfoView.isShown()) {
            showDialog(DIALOG_ID_TRACK_INFO);
        }
    }

    /**
     * Readies the track-info dialog state: a newly shown dialog starts at the top, as in
     * showStreamTrackInfo.
     */
    static void prepareTrackInfoDialog(Audio605681 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Clears the task state straight away on the calling thread; dialog work is posted to the
     * handler, which was created with the activity and so runs on its thread.
     */
    void showStreamTrackInfo(final AudioItem item, final PlaylistItemResult metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next info request
                    // builds it fresh and starts a new fetch.
                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * For stream metadata, the title becomes the item title, two line separators and the current
     * song title when one exists. The stream block lists online or offline (status non-zero means
     * online), current and unique listeners, peak, maximum and bitrate on separate lines. Artist,
     * album and year are emptied so their sections stay hidden.
     */
    private void setStreamTrackInfo(AudioItem item, PlaylistItemResult metadata) {
        String shoutcastText;
        // The empty sentinel is recognised by identity, so this test relies on
        // PlaylistItemResult.empty() returning the same instance each time.
        if (metadata != null && metadata != PlaylistItemResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewStreamUrl(String url) {
        // Returns false for null and for the URL recorded in lastBadStreamUrl, and a false result makes
        // the live-stream path skip the network fetch.
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Null or empty file names count as absent without touching the disk; otherwise the cache
     * service resolves the path and the file's existence is checked.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the player service, keeping the track it is playing current
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field just before calling, so playlist and newPlaylist are
        // the same object there. If the service holds a different playlist, it keeps it and this
        // returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if the item at that index is still its
                    // current item. Otherwise the current item is looked up in the new list by
                    // item and then by URI; for example, a service on track 3 whose item sits at 5
                    // in the new list moves the new list to 5.
                    int trackPosition = servicePlaylist.getCurrentIndex();
                    if (trackPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackPosition = newPlaylist.indexOf(currentItem);
                            if (trackPosition == -1) {
                                trackPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackPosition)) {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // The new list takes over the player's state so later saves record it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.nextTrackState = 0;
        }
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Redraws the controls from the service. If it is missing or holding another list, everything
     * resets to "no track" with the seek bar disabled; otherwise the duration, position and title
     * are loaded and the ticker starts when playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when it has no view yet, no text,
                    // or the placeholder, so an error message or a deliberate blank from a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known, and it is shown as 0:00; likewise a
                    // duration of -1 shows 0:00 as the total.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every redraw. Only user drags seek, and only while the
                // service is playing this list; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Holds the last text put in the title. It survives recreation through the saved state and is
     * compared with the placeholder by the receivers and the redraw.
     */
    private String statusText;

    private void setTrackTitle(final String text) {
        // The text is stored even when the view cannot be found, so later comparisons and a
        // recreated activity still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Both the activity's playlist and the service's are given the mode; SHUFFLE reshuffles each.
     * The mode is saved, and a toast appears only when a message is given, so the menu path passes
     * null and stays silent.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                boolean doShuffle = true;
                if (playlist != null) {
                    // The service list is not shuffled again when sharesOrderWith reports that it
                    // already shares its order with this one, so the order just produced is kept.
                    doShuffle = !servicePlaylist.sharesOrderWith(playlist);
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(SHUFFLE_MODE_KEY, mode.name());
                // commit writes synchronously, so currentShuffleMode reads the new value straight
                // away.
                sharedPrefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, then on the local list and the icon, and stores it under
     * REPEAT_MODE_KEY so the next currentRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(REPEAT_MODE_KEY, mode.name());
                sharedPrefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Moves the current index and asks the service to play that row. The item is read through the
     * adapter, and nothing is sent when the adapter has no item there or no service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (audioListAdapter != null) ? (AudioItem) audioListAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.nextTrackState = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next redraw take the new track's title from
            // the service.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind, and the redraw is left to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Pause is shown only when the player is playing and it is playing this list; exactly one of
     * the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        boolean showPause = playerIsPlaying ? isPlayingPlaylist() : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast instance is reused, so quick taps replace its text instead of stacking several
     * messages.
     */
    private void showToast(final String text) {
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SEQUENTIAL resets to the plain icon tinted with the inactive colour, and SHUFFLE tints the
     * icon with the accent.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleIconColor;
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIconColor = tintColor;
                break;
            case SHUFFLE:
                shuffleIconColor = accentColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(shuffleIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the accent,
     * and ALL_TRACKS the plain icon ending with the accent tint set at the bottom.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatIconColor;
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIconColor = tintColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIconColor = accentColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIconColor = accentColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIndicator.setColorFilter(repeatIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default. The playlist, the service and then a
     * fixed default are consulted only when no preferences object is returned. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistShuffleMode currentShuffleMode() {
        Playlist.PlaylistShuffleMode currentMode = null;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            currentMode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    /**
     * Same lookup as for shuffle, with OFF as the stored default.
     */
    private Playlist.PlaylistRepeatMode currentRepeatMode() {
        Playlist.PlaylistRepeatMode currentMode = null;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            currentMode = Playlist.PlaylistRepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.PlaylistRepeatMode.OFF.name()));
        }
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            } else {
                currentMode = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return currentMode;
    }

    private SharedPreferences preferences() {
        // One named shared file, separate from the activity's own getPreferences file that holds
        // the list position and player state.
        return getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets accentColor and tintColor and paints the controls. With -1 the accent comes from the
     * toolbar theme's text colour, and if there is no such theme the previous accent is kept. The
     * tint is the theme's inactive variant of the accent, or the accent itself.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorTheme), accentColor);
        }
        // Play, pause, previous, next, title and both time labels take the accent; shuffle and
        // repeat take the tint until their update methods recolour them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Kept apart from the sound request codes 1 to 3 so onActivityResult can tell the
     * write-settings screen's return from other results.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * -1 in either field means no sound request is pending. pendingRequestCode holds a request
     * code and pendingTrackIndex holds a track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone radio for ringtones. Each failure shows its own toast and stops; on
     * success SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setSound(int index, int sound) {
        // Without mounted external storage no sound is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(sound)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && sound == SOUND_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_TYPE", sound);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(sound)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three sound types to their label strings and throws for any other value.
     */
    private String soundTypeLabel(int soundType) {
        int labelResId = 0;
        switch (soundType) {
        case SOUND_TYPE_ALARM:
            labelResId = R.string.alarm_sound;
            break;
        case SOUND_TYPE_NOTIFICATION:
            labelResId = R.string.notification_sound;
            break;
        case SOUND_TYPE_RINGTONE:
            labelResId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelResId);
    }

    /**
     * True from the connection callback until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private TextView trackTitleView;
    /**
     * Each run flips the current-time label between visible and invisible, and blinkState
     * remembers which comes next.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;

    /**
     * Only acts when the label has been looked up, and always leaves it visible so a stop during
     * the hidden phase doesn't hide the time.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created with the activity, so posted runnables run on the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the bar and label from the service and reposts itself every 1000 ms only while the
     * service reports playing, so a pause or stop ends the loop.
     */
    private Runnable seekTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int displayRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // options menu
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept; set for expandable lists and restored after
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was asked for before the refresh item existed; onCreateOptionsMenu then
     * shows it.
     */
    private boolean progressShowing;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * The trackInfo fields feed the info dialog, are filled by the fetch callbacks and are saved
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    MetadataLoader trackInfoTask;
    /**
     * Volatile so the value written here is seen by any thread that reads it through
     * isNewStreamUrl.
     */
    volatile String lastBadStreamUrl;
    /**
     * Keys in the activity's own preferences file, written by savePlaybackState; refreshList reads
     * the list position back.
     */
    final static String PRESERVED_KEY_CURRENT_TRACK = "currentTrack";
    final static String PRESERVED_KEY_LIST_POSITION = "listIndex";
    final static String PRESERVED_KEY_PLAYER_STATE = "playerState";
    /**
     * Keys in the shared "AudioActivity" preferences file for the user's shuffle and repeat
     * choices.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int toolbarColor;
    private int tintColor = -536870913;
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Records the first fully visible row, with -1 stored as 0, and, when a playlist exists, the
     * name of its player state and its current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1) {
                trackIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PRESERVED_KEY_LIST_POSITION, trackIndex);
                    if (playlist != null) {
                        editor.putString(PRESERVED_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PRESERVED_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist playlist;
    private boolean retainingInstance;

    private boolean hasTelephony() {
        // A missing telephony manager counts as having a phone radio; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean permission = true;
        // Before Android M the write-settings permission is granted at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    /**
     * The first parameter is a request code and is stored in pendingRequestCode. The system
     * screen opens for this package, and its outcome is handled in onActivityResult. Declining or
     * cancelling the prompt clears both pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for this app's own package.
                            intent.setData(Uri.parse("package:com.obvavik.sayyedmetwali"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        }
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
     * The request is recorded first so the permission callback can find the track again. Without
     * storage permission, either a rationale dialog or the system prompt follows; with it, the
     * sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String promptMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(promptMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is passed as the request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio605681.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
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
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                setSound(index, SOUND_TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setSound(index, SOUND_TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                setSound(index, SOUND_TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // show refresh progress
    private void showRefreshAction() {
        // When the menu item already exists the spinner shows now; otherwise progressShowing stays
        // true and onCreateOptionsMenu shows it once the menu is built.
        boolean deferShowingRefreshProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            deferShowingRefreshProgress = false;
        }
        progressShowing = deferShowingRefreshProgress;
    }

    private void hideRefreshAction() {
        // Removes the spinner if the item exists and clears the deferred request in every case.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressShowing = false;
    }

    // Asks the playlist manager to load the saved playlist if it is not older than maxAge
    private void scheduleRefresh(long maxAge) {
        // The manager receives the playlist file name and the maximum age, and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.action.LOAD", null, this, Audio605681_PlaylistManager.class);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", "Audio605681_playlist.json");
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stages a playlist built without tracks, carrying this list's name and current modes, as the
     * manager's current playlist. It then asks the manager to fill it from the four resource
     * arrays and save it to the JSON file; the result comes back as PLAYLIST_EXPANDED and the
     * spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio605681_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio605681/playlist_839375_350134_605681";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio605681_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605681_track_files);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605681_track_titles);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605681_track_descriptions);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605681_track_types);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", "Audio605681_playlist.json");
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.action.SAVE", null, this, Audio605681_PlaylistManager.class);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", "Audio605681_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent is
        // sent, so the manager has something to save when it handles the action.
        Audio605681_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, scrolls to the saved
     * row, and runs any pending autoplay once the playlist and service are both present.
     */
    private void refreshList() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            int itemLayoutId = R.layout.audio_list_row_audio605681;
            AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, playlist, itemLayoutId);
            recyclerView.setAdapter(audioListAdapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        // The stored first visible row (default 0) is restored, so a refresh or a reload keeps the
        // user's place in the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int trackIndex = preferences.getInt(PRESERVED_KEY_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // isCurrentPlaylist is true when the service already holds this playlist. Autoplay
                // runs only when the player is stopped, or paused on another playlist, so it never
                // interrupts playback or a pause of this list. autoPlayTrack is consumed either
                // way.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // The pending flag is cleared only when both a playlist and a service were present;
            // otherwise it waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Context-menu group ids choose the action while the item id carries the track index, so these
     * values only have to differ from each other.
     */
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_QUEUE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Managed dialog ids passed to showDialog and removeDialog, handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;
    private CacheHelper cacheHelper;
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
}
