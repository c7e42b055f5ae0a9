/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so the static helpers can read progress from
 * any ContextWrapper without binding to the service. The latest loaded or expanded playlist is
 * kept in a static field, and both expand and save read that field, so a load or setLoadedPlaylist
 * must come before them. Cancel requests are caught in onStartCommand on the main thread, where
 * they flag the running loader or expander before the queued intent reaches onHandleIntent.
 */
package com.obvavik.sayyedmetwali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and
 * saving requests in a service on a separate handler thread.
 */
public class Audio605682_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these actions with equals; ACTION_CANCEL takes effect in
     * onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.action.CANCEL";

    /**
     * These keys stay private; receivers read the filename and playlist id through the public
     * PLAYLIST_FILENAME_KEY and PLAYLIST_ID_KEY aliases, which hold the same strings the service
     * writes.
     */
    private static final String EXTRA_FILENAME = "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Key under which the last status is kept in the shared preferences
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Also the name of the shared preferences file that updateStatus writes and readStatus reads,
     * so both sides see the same status.
     */
    public static final String PLAYLIST_MANAGER_PACKAGE = "com.obvavik.sayyedmetwali.Audio605682.PlaylistManager";
    /**
     * Every broadcast action starts with this prefix, and getPackagePrefix returns the shorter
     * string PLAYLIST_MANAGER_PACKAGE plus '.', which is a prefix of all of them.
     */
    public static final String BROADCAST_EVENT_DEFAULT = PLAYLIST_MANAGER_PACKAGE + ".broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_EVENT_DEFAULT + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_EVENT_DEFAULT + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_EVENT_DEFAULT + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_EVENT_DEFAULT + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_EVENT_DEFAULT + "ERROR";

    /**
     * Holds the PlaylistStatus name as a string, so a receiver can map it back with
     * PlaylistStatus.valueOf.
     */
    public static final String PLAYLIST_STATUS_KEY = "com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_FILENAME_KEY = EXTRA_FILENAME;
    public static final String PLAYLIST_ID_KEY = EXTRA_PLAYLIST_ID;


    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; each load or save makes a new loader and
     * each expansion a new builder.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;

    /**
     * Mirrors the last value written by updateStatus; broadcastError and the not-loaded broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; while this instance lives, later load and expand requests see
     * it and report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which the IntentService stops once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio605682_PlaylistManager() {
        super("Audio605682_PlaylistManager");
    }


    /**
     * Creates the intent that starts this service to perform action Load Playlist, accepting a
     * playlist of any age. If the service is already performing a task this action will be queued.
     * //call within an activity as:
     * Intent it = createLoadIntent(this, filename);
     * startService(it);
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action is set on an explicit intent so onHandleIntent can dispatch on it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio605682_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero switches the age check off, because loadPlaylist compares age only when the limit
        // is positive; without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancel or
     * failure reported by load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        // Kept in the field, not a local, so a cancel from onStartCommand can mark this loader
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return result;

        try {
            // The time is taken before load, so the time spent loading does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())return result;
            // Example: a timestamp 30 minutes before now gives an age of 1,800,000 ms, which
            // passes a one-day limit of 86,400,000 ms; a timestamp in the future gives a negative
            // age and counts as stale.
            long age = now - playlistLoader.timestamp;
            if (maxAgeMilliSecs > 0) {
                if ((age < 0) || (age > maxAgeMilliSecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return result;
                }
            }
            result = playlistLoader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService is told here; the LOADED broadcast and the static field are handled by
            // the caller.
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet; otherwise the result is whatever
        // any instance last committed, even after the service has stopped.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    public static String getPackagePrefix() {
    // Same as PLAYLIST_MANAGER_PACKAGE with a trailing dot.
    return PLAYLIST_MANAGER_PACKAGE+'.';
}

    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE then work on.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and drops straight to
        // ERROR_SAVING and the error broadcast.
        boolean validPlaylist = 
            playlist != null
            && filename != null
            && !"".equals(filename);
        if (validPlaylist) {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel request can reach it; onDestroy leaves the loader
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // The return skips the error path below, which only failures reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so it stays current even if the preferences or editor are null and
     * the method returns early.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(PREFS_STATUS_KEY, status.name());
        // commit writes synchronously, so once this returns, readStatus on another thread sees the
        // new value.
        editor.commit();
    }

    // Broadcasts the current status as an error
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads this.status, so callers must call updateStatus before this; each caller does.
        broadcastIntent.putExtra(PLAYLIST_STATUS_KEY, this.status.name());
        // Extras are added only when non-null, so receivers can use hasExtra to tell which one
        // applies.
        if (filename != null) broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
        if (playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        // These checks read the persisted status, not the field, so activities can call them
        // without an instance of the service.
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Fetched here because every broadcast needs it and onCreate runs before any
        // onHandleIntent call.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a save
        // is not cut short; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING
            && playlistLoader != null && (
                playlistLoader.isPending()
                || playlistLoader.isRunning())
            ) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (
            playlistExpander.isPending()
            || playlistExpander.isRunning())
            ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING.
                if (filename == null || filename.equals("")) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load because a cancel may arrive on the main thread while load
                // runs; a loaded playlist is then discarded, and a cancelled expander left over
                // from an earlier request also counts.
                if (cancelled 
                || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())
                ) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } 
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getLoadedPlaylist gets
                        // this playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // Reached when loadPlaylist returned null without a cancel; the status then holds
                // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported
                // failure.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PLAYLIST_STATUS_KEY, status.name());
                broadcastIntent.putExtra(PLAYLIST_FILENAME_KEY, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } 
            
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the rest of the expansion works on the same
                // playlist.
                Playlist current = loadedPlaylist;
                if (current == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                boolean saveAfterExpanding = false;
                int filesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty;
                // savePlaylist still turns a null filename into ERROR_SAVING.
                if (!"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    playlist = null;
                } 
                else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder keeps the current playlist's id and name, and the four
                        // resource arrays are added as tracks alongside the copied artist, year,
                        // album and artwork.
                        playlistExpander = new Playlist.Builder(current.id, current.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.Builder expander = playlistExpander;
                            expander.artist = current.artist;
                            expander.year = current.year;
                            expander.album = current.album;
                            expander.artwork = current.artwork;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } 
                else {
                    playlist = null;
                }
                // Checked after building because a cancel may arrive during addTracks; the built
                // playlist is then dropped, and the static field is left unchanged.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and the static field is replaced
                    // so later saves use the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Runs on the same worker call, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } 
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } 
            
            else if (ACTION_SAVE.equals(action)) {
                // Set here so isSavingOrExpanding is true as soon as the request starts;
                // savePlaylist sets it again when it goes ahead.
                updateStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } 
            
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so the cancel reaches a loader or
        // expander that the worker thread is still running.
        if (intent != null
        && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping with no start id ends the service even if more requests are queued, and
            // that leads to onDestroy running its own cancel checks.
            stopSelf();
        }

        // super queues every intent, cancel intents included, for onHandleIntent, which does
        // nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
} //Audio605682_PlaylistManager
