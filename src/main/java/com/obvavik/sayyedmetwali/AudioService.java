/*
 * Runs audio playback as a started service: onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT intents into calls on a single MediaPlayer, which playCurrent releases and recreates for
 * every track. The state (Stopped, Preparing, Playing, Paused) is kept in one field, copied into
 * the playlist and broadcast on every change, and the service stays in the foreground only while
 * Preparing or Playing. Playlist managers on worker threads hand in loaded playlists through the
 * static callbacks, which move the work to the main thread so all player fields are touched on one
 * thread. Completions and errors both advance the playlist and start the next track.
 */
package com.obvavik.sayyedmetwali;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. It plays the tracks of its playlist with a MediaPlayer, takes its commands as
 * started intents with the actions it hands out, and reports by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing covers the time between prepareAsync and onPrepared; Paused can also be entered
     * before preparation ends, and then onPrepared leaves the track unstarted.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.obvavik.sayyedmetwali.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obvavik.sayyedmetwali.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obvavik.sayyedmetwali.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.obvavik.sayyedmetwali.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.obvavik.sayyedmetwali.audio.action.NEXT";
    private static final String EXTRA = "com.obvavik.sayyedmetwali.extra.";
    private static final String BROADCAST = "com.obvavik.sayyedmetwali.broadcast.";
    // The activities keep the shuffle and repeat modes in these preferences.
    private static final String PREFS = "com.obvavik.sayyedmetwali.AudioActivity";
    private static final String CHANNEL_ID = "audio_service";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers, which call in from their worker threads.
    private static volatile AudioService instance;

    // Tracks skipped after an error since the last play or setPlaylist.
    public int nextTrackState;

    /**
     * Bound to the main looper so that playlists delivered from worker threads are applied on the
     * thread that owns the player and the fields below.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; it gates every call that needs a prepared player,
     * such as getDuration, getCurrentPosition and seekTo.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    /**
     * The track being prepared or played; play compares a requested item with it to choose between
     * resuming and restarting.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Kept from one PLAY intent to the next when an intent omits it, and echoed in every
     * STATE_CHANGED broadcast.
     */
    private int playerType;
    // A play request waits for the playlist its manager is loading.
    private boolean autoResume;
    /**
     * The playlist id and track index of a deferred PLAY; takePlaylist uses them only while
     * autoResume is set and the loaded playlist has this id.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    public static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /**
     * Reads instance once so that an onDestroy in between cannot null it after the check; a
     * playlist arriving while no service runs is dropped.
     */
    private static void replacePlaylist(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /**
     * A pending request wins: the playlist it waited for is installed and its track started.
     * Otherwise a reloaded copy of the playlist already held replaces it, with its current index
     * moved to the playing track's uri so the next step continues from where playback is; any
     * other playlist is ignored.
     */
    private void takePlaylist(Playlist loaded) {
        if (autoResume && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoResume = false;
            setPlaylist(loaded);
            play(pendingIndex);
        } else if (playlist != null && playlist.isSamePlaylist(loaded)) {
            if (currentItem != null) {
                int index = loaded.indexOfUri(currentItem.uri);
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Android 8 and later need a channel before startForeground can post the player
        // notification; low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action; START_NOT_STICKY below means the system does not
        // recreate the service after killing it just to deliver a null intent.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // The default of -1 makes play start from the first track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Deferral happens only when a loader was sent along and the id names a playlist other
            // than the one held; with no loader the request plays against the current playlist.
            if (loadIntent != null && playlistId != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: its manager loads it, and takePlaylist plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                setAutoResume(true);
                String title = intent.getStringExtra(EXTRA + "TITLE");
                setNowPlayingText(title != null ? title : "");
                try {
                    // If the loader was cancelled no playlist will arrive, so the pending request
                    // is dropped.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    setAutoResume(false);
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The index before the step lets playMoved tell whether the step actually moved;
                // NEXT below does the same.
                int index = playlist.getCurrentIndex();
                playlist.previous();
                playMoved(index);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playMoved(index);
            }
        }
        return START_NOT_STICKY;
    }

    // Plays the track at index (the first one when index is -1); resumes it if it is paused.
    private void play(int index) {
        // A new play request starts a fresh error run, so failures skipped earlier no longer count
        // toward stopping.
        nextTrackState = 0;
        if (playlist == null) {
            return;
        }
        // Any negative index means the first track; an index for which getItem gives null is
        // ignored.
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Same track and not stopped: Playing and Preparing are left alone and Paused resumes,
        // where an unprepared Paused track goes back to Preparing so that onPrepared starts it.
        // Any other track, or a stopped player, is loaded from scratch.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    setState(PlayerState.Preparing);
                }
            }
        } else {
            playCurrent();
        }
    }

    // Opens the playlist's current track and prepares it; onPrepared starts it.
    private void playCurrent() {
        // The old player is released first, so only one MediaPlayer exists and prepared is false
        // until the new one is ready.
        releasePlayer();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        if (currentItem == null) {
            stop();
            return;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast("TRACK_CHANGED"));
        // An empty or missing title falls back to the uri.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri);
        // Set before any data source is opened, so the foreground notification is up while the
        // track loads.
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Asset uris are relative to the playlist's folder: folder "audio" and uri "a.mp3"
                // open "audio/a.mp3"; with no folder the uri itself is the asset path.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + '/' + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation continues in the background; onPrepared or onError arrives later through
            // the main looper, since the player was created on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened is handled like a playback error: skipped, or
            // playback stops.
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even when the track is not started, so a later play on the paused track starts it
        // directly.
        prepared = true;
        // A pause while preparing leaves the track prepared but not started.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    // After a manual step: plays the new current track; at either end of the list, where the
    // step leaves the current track as it was, a loaded track goes on as it is.
    private void playMoved(int oldIndex) {
        // A stopped player has released its MediaPlayer, so it must reload even when the index did
        // not change.
        if (playlist.getCurrentIndex() != oldIndex || state == PlayerState.Stopped) {
            playCurrent();
        }
    }

    // The track has ended: the playlist's repeat mode gives the next one (-1 after the last).
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, playCurrent finds no item and stops the service.
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and the playlist is not advanced twice.
        return true;
    }

    // Reports the error and moves on as if the track had ended, until as many tracks in a row as
    // the playlist holds have failed.
    private void failed() {
        // The message uses nowPlayingText before playCurrent replaces it with the next track's
        // title.
        String message = getString(R.string.audio_service_unable_to_play, nowPlayingText);
        // With 3 tracks, the first two failures in a row skip ahead (nextTrackState 0 to 1, then 1
        // to 2) and the third stops, since 2 < 2 is false; a one-track list stops on its first
        // failure.
        if (playlist != null && nextTrackState < playlist.size() - 1) {
            nextTrackState++;
            sendError(message);
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            playCurrent();
        } else {
            // Stopping first means listeners see STATE_CHANGED Stopped before the ERROR broadcast.
            stop();
            sendError(message);
        }
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void pause() {
        // Only Playing has a started player to pause; Preparing is marked Paused without touching
        // the player, so onPrepared will not start it. Paused and Stopped are left as they are.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Releases even when already stopped and always calls stopSelf, so STOP also ends a
        // service that never played.
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared every time, so position, duration and seek calls stop reaching a released
        // player.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step with the service's.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Calling startForeground again with the same id refreshes the notification text;
        // stopForeground(true) also removes the notification when paused or stopped.
        if (newState == PlayerState.Preparing || newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        // Every report action is BROADCAST plus a short name such as STATE_CHANGED or ERROR, and
        // carries CATEGORY_DEFAULT so receivers filtering on that category match it.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // The notification opens the screen of the playing playlist (its id is the activity's name).
    private android.app.Notification buildNotification() {
        // Reached only from setState for Preparing and Playing, which play and playCurrent set
        // only with a playlist held. FLAG_UPDATE_CURRENT with request code 0 makes each new
        // notification overwrite the extras of the one PendingIntent rather than add another.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Set by a deferred PLAY and cleared by takePlaylist or by a failed loader send.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * True only once the current MediaPlayer is prepared, not merely when a track is chosen.
     */
    public boolean hasCurrentTrack() { return prepared; }

    public boolean isStopped() { return state == PlayerState.Stopped; }

    public String getNowPlayingText() { return nowPlayingText; }

    /**
     * Returns -1 whenever no prepared player exists, including while preparing; getDuration works
     * the same way.
     */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /**
     * Without a playlist, falls back to the mode the activities stored under PLAYLIST_MODE, or
     * SEQUENTIAL if none is stored.
     */
    public Playlist.PlaylistShuffleMode getShuffleMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        return Playlist.PlaylistShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE",
                Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
    }

    public String getPreviousAction() { return ACTION_PREVIOUS; }

    public PlayerState getState() { return state; }

    public Playlist getPlaylist() { return playlist; }

    /**
     * Resets the error run and pushes the current state into the new playlist; the track already
     * loaded keeps playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        nextTrackState = 0;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getNextAction() { return ACTION_NEXT; }

    /**
     * Ignored before preparation, so listeners get POSITION_CHANGED only for seeks actually passed
     * to the player.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public Playlist.PlaylistRepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        }
        return Playlist.PlaylistRepeatMode.valueOf(getPrefs().getString("REPEAT_MODE",
                Playlist.PlaylistRepeatMode.OFF.name()));
    }

    /**
     * Stored in the preferences even with no playlist, so getRepeatMode without a playlist returns
     * the last mode set here.
     */
    public void setRepeatMode(Playlist.PlaylistRepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).apply();
    }

    public int getDuration() { return prepared ? player.getDuration() : -1; }

    public boolean isPlaying() { return state == PlayerState.Playing; }

    public boolean isPaused() { return state == PlayerState.Paused; }

    // Any track that is not a bundled asset is played from its URL.
    public boolean isStreaming() { return currentItem != null && !currentItem.isAsset(); }
}
