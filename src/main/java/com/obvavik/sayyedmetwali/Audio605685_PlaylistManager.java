/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. A load reads a stored playlist,
 * rejects it if it is older than a maximum age, and publishes it as the shared current playlist.
 * An expand rebuilds that current playlist with tracks taken from four string-array resources, and
 * a save writes the current playlist to a file. Each step records a status both in a field and in
 * private shared preferences, so other components can poll it through the static status helpers. A
 * cancel intent acts at once on the main thread, flagging and stopping whichever loader or builder
 * is active.
 */
package com.obvavik.sayyedmetwali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

    public class Audio605685_PlaylistManager extends IntentService {
    private final static String ACTION_PREFIX = "com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.";
    private final static String STATUS_PREFS_NAME = "com.obvavik.sayyedmetwali.Audio605685.PlaylistManager";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public final static String EXTRA_FILENAME = "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = "com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private final static long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = (1000l * 60l * 60l * 24l);
    /**
     * Static, so it outlives any single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because they are written on the worker thread in onHandleIntent
     * and read or changed on the main thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio605685_PlaylistManager.ACTION_LOAD, null, context, Audio605685_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded from
        // this intent is accepted however old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }
    public static String getActionPrefix() { return ACTION_PREFIX; }
    public Audio605685_PlaylistManager() { super("Audio605685_PlaylistManager"); }
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent instead of waiting behind it in the
     * queue.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override public void onDestroy() {
        // A save also runs through playlistLoader, so the loader is left alone while saving to let
        // the write finish; the expander is stopped either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Playlist playlist = null;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the one-day default; createLoadIntent passes 0.
            long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
            // An empty or missing filename fails fast with ERROR_LOADING before any loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMilli);
            // Cancellation is checked before the result, so even a fully built playlist is
            // discarded with CANCELLED_LOADING if a cancel arrived.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio605685_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so receivers that call getCurrentPlaylist see the new
                    // playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared current playlist, so a load must have succeeded first;
            // otherwise the outer else reports ERROR_EXPANDING.
            playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                String[] filesArray = null;
                String[] titlesArray = null;
                String[] descriptionsArray = null;
                String[] trackTypesArray = null;
                // Each id defaults to 0; all four must name real string-array resources, because
                // getStringArray throws Resources.NotFoundException for an unknown id.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, so a save may be requested and then end
                // in ERROR_SAVING when savePlaylist rejects the null name.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it mid-build.
                        playlistExpander = new Playlist.Builder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            filesArray = resources.getStringArray(filesResId);
                            titlesArray = resources.getStringArray(titlesResId);
                            descriptionsArray = resources.getStringArray(descriptionsResId);
                            trackTypesArray = resources.getStringArray(trackTypesResId);
                            Playlist.Builder expander = playlistExpander;
                            // Metadata is copied from the current playlist and only the tracks
                            // come from resources; the new playlist keeps the same id and name.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.imageUrl = playlist.imageUrl;
                            playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        } else playlist = null;
                    } else playlist = null;
                }
                // A cancel during addTracks or build is caught here. playlistId was captured
                // earlier, so the error broadcast still carries it even when playlist is now null.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saves the expanded playlist, which by now is also the current playlist.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                playlist = null;
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if there is none, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }
    /**
     * Returns the loaded playlist or null and leaves the reason in status: FRESH on success, and
     * STALE, NOT_FOUND or ERROR_LOADING on failure. The clock is read before loading, so the time
     * spent loading counts toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilli) {
        Playlist loadedPlaylist = null;
        PlaylistStatus errorStatus = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return loadedPlaylist;
        try {
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Cancelled or failed loads return null without changing status; onHandleIntent then
            // chooses between CANCELLED_LOADING and a not-loaded broadcast.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return loadedPlaylist;
            long age = now - playlistLoader.timestamp;
            // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
            // age of 90,000,000 is over the limit, so the result is STALE. A timestamp after now
            // gives a negative age and is also STALE. A max age of 0 or less skips both checks.
            if ((maxAgeMilli > 0l) && ((age < 0l) || (age > maxAgeMilli))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            loadedPlaylist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
            return loadedPlaylist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return loadedPlaylist;
    }
    /**
     * Null or empty input and a failed write both fall through to the error status and broadcast
     * at the end; only a successful write returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This also points the field at the saver, which onDestroy leaves running while status
            // is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * commit writes synchronously on the worker thread, so a readStatus call from another
     * component after it returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusSharedPref = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusSharedPref != null) {
            SharedPreferences.Editor statusEditor = statusSharedPref.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", status.name());
                statusEditor.commit();
            }
        }
    }
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPref = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPref != null && statusPref.contains("STATUS")) {
            // An absent key gives UNKNOWN; a stored name must match a PlaylistStatus constant,
            // since valueOf throws otherwise.
            status = PlaylistStatus.valueOf(statusPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * EXTRA_STATUS comes from the status field, so callers must set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
