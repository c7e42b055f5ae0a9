/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents. Each step records its PlaylistStatus both in a volatile field
 * and in private shared preferences. Other components can therefore query progress through the
 * static readStatus helpers without holding the service. A loaded or expanded playlist goes into
 * the static currentPlaylist, is reported to AudioService and is announced by local broadcast;
 * EXPAND and SAVE operate on whatever currentPlaylist holds. CANCEL is acted on in onStartCommand
 * on the main thread, and the worker checks the cancel flags after loading or building.
 */
package com.obvavik.sayyedmetwali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371668_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcasts copy its name as their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a service instance that stops between intents. It is shared by
     * EXPAND, SAVE, setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast goes through
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load or save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.Builder playlistExpander;

    /**
     * Set by CANCEL and never reset in this class, so any load or expand this instance handles
     * afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio371668_PlaylistManager() {

        super("Audio371668_PlaylistManager");

    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age. The one-day default in
     * onHandleIntent applies only when the extra is absent, which never happens for intents built
     * here.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(
                "com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.action.LOAD", null,
                context, Audio371668_PlaylistManager.class);

        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;

    }

    /**
     * Returns a playlist only when the load succeeded and is fresh enough; every other outcome
     * returns null. A cancelled or failed loader leaves the status as it was, normally LOADING,
     * because no branch sets it.
     */
    private Playlist loadPlaylist(String config, long maxAgeMillis) {

        Playlist ret = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (null != playlistLoader) {

            try {

                // The current time is taken before loading, so age runs from the saved timestamp
                // to the start of the load. Example: saved two hours ago with a one-day limit is
                // FRESH, but with a one-hour limit it is STALE. A negative age, meaning a
                // timestamp in the future, is also treated as STALE.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, config);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {

                    // don't use the playlist after it's been cancelled!

                } else {

                    long age = now - playlistLoader.timestamp;

                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                        ret = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(ret);

                    } else {

                        ret = null;

                        setStatus(PlaylistStatus.STALE);

                    }

                }

            } catch (FileNotFoundException fnfe) {

                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return ret;

    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component.
     * It returns UNKNOWN when no status was ever written, and valueOf throws if the stored name
     * matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // The preference file name is the action prefix without its trailing dot, and it must
        // match the name setStatus writes to.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0,
                        getActionPrefix().length() - 1), MODE_PRIVATE);

        if (null != prefs && prefs.contains("STATUS")) {

            ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        }

        return ret;

    }

    public static String getActionPrefix() {

        return "com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.";

    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        Audio371668_PlaylistManager.currentPlaylist = playlist;

    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty target and
     * an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String configUri) {

        if (null != playlist && null != configUri && !"".equals(configUri)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader still held. onDestroy leaves this one alone while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (null != playlistLoader) {

                try {

                    playlistLoader.save(this, configUri);

                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedIntent = new Intent();

                    playlistSavedIntent
                            .setAction("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_SAVED");

                    playlistSavedIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);

                    playlistSavedIntent.putExtra(
                            "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", configUri);

                    broadcastManager.sendBroadcast(playlistSavedIntent);

                    return;

                } catch (IOException ioe) {

                    ioe.printStackTrace();

                }

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(configUri, null);

    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(getActionPrefix()
                .substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (null != prefs) {

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (null != prefsEditor) {

                prefsEditor.putString("STATUS", status.name());

                prefsEditor.commit();

            }

        }

    }

    /**
     * Receivers learn the kind of failure from the STATUS extra; the filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String configUri, String playlistId) {

        Intent errorIntent = new Intent();

        errorIntent
                .setAction("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.ERROR");

        errorIntent
                .addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent
                .putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS",
                        this.status.name());

        if (null != configUri) {

            errorIntent.putExtra(
                    "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME",
                    configUri);

        }

        if (null != playlistId) {

            errorIntent.putExtra(
                    "com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);

        }

        broadcastManager.sendBroadcast(errorIntent);

    }

    static Playlist getCurrentPlaylist() {

        return Audio371668_PlaylistManager.currentPlaylist;

    }

    /**
     * All three checks read the persisted status, so they reflect the last state written by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;

    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A loader in the middle of a save is not marked cancelled, so an interrupted save is not
        // reported as cancelled; a pending or running load or build is cancelled.
        if (status != PlaylistStatus.SAVING && null != playlistLoader
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {

            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

        }

        if (null != playlistExpander
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {

            playlistExpander.cancel();

        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the single worker thread, one intent at a time in arrival order, while CANCEL
        // has already been handled in onStartCommand.
        if (null != intent) {

            final String action = intent.getAction();

            if ("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String configUri = intent.getStringExtra(
                        "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME");

                long maxAgeMillis = intent.getLongExtra(
                        "com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (null != configUri && !"".equals(configUri)) {

                    Playlist loadedPlaylist = loadPlaylist(configUri,
                            maxAgeMillis);

                    // Cancellation wins even if a playlist loaded: it is dropped and
                    // currentPlaylist keeps its old value.
                    if (cancelled
                            || (null != playlistLoader && playlistLoader
                                    .isCancelled())
                            || (null != playlistExpander && playlistExpander
                                    .isCancelled())) {

                        // don't load the new playlist if we are shutting
                        // down or if we were cancelled at any point during
                        // loading or expanding

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(configUri, null);

                    } else if (null != loadedPlaylist) {

                        // playlist has successfully loaded

                        if (null != loadedPlaylist) {

                            Intent playlistLoadedIntent = new Intent();

                            playlistLoadedIntent
                                    .setAction("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_LOADED");

                            playlistLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is updated before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = loadedPlaylist;

                            playlistLoadedIntent.putExtra(
                                    "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME",
                                    configUri);

                            playlistLoadedIntent.putExtra(
                                    "com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID",
                                    loadedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistLoadedIntent);

                        }

                    } else {

                        // attempt to load the playlist has failed

                        Intent playlistNotLoadedIntent = new Intent();

                        playlistNotLoadedIntent
                                .setAction("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                        playlistNotLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);

                        // The status explains why loading failed: NOT_FOUND, STALE or
                        // ERROR_LOADING, or LOADING when the loader reported failure without an
                        // exception.
                        playlistNotLoadedIntent
                                .putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS",
                                        status.name());

                        playlistNotLoadedIntent.putExtra(
                                "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME",
                                configUri);

                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);

                    }

                } else {

                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(configUri, null);

                }

            } else if ("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already loaded or set; without one the result is
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = currentPlaylist;

                if (null != playlist) {

                    String playlistId = playlist.id;

                    Playlist expandedPlaylist = null;

                    // A missing extra leaves id 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra(
                            "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titlesResId = intent.getIntExtra(
                            "com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID",
                            0);

                    final int descriptionsResId = intent.getIntExtra(
                            "com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);

                    final int trackTypesResId = intent
                            .getIntExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);

                    String configUri = intent.getStringExtra(
                            "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME");

                    // A null filename passes the empty-string test, so with the flag set the save
                    // still runs and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(configUri)
                            && intent
                                    .getBooleanExtra(
                                            "com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

                    if (cancelled) {

                        // don't load the new playlist if we are shutting
                        // down or if we were cancelled at any point during
                        // loading or expanding

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                    } else if (null != playlist) {

                        Resources resources = getResources();

                        if (null != resources) {

                            // The builder is created from the playlist's id and name. The lines
                            // below carry over base URI, album, artist and genre before the tracks
                            // from the four resource arrays are added.
                            playlistExpander = new Playlist.Builder(
                                    playlist.id,
                                    playlist.name);

                            if (null != playlistExpander) {

                                String[] filenames = resources
                                        .getStringArray(filesResId);

                                String[] titles = resources
                                        .getStringArray(titlesResId);

                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);

                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                playlistExpander.baseUri = playlist.baseUri;

                                playlistExpander.album = playlist.album;

                                playlistExpander.artist = playlist.artist;

                                playlistExpander.genre = playlist.genre;

                                expandedPlaylist = playlistExpander.addTracks(
                                        filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();

                            }

                        }

                    }

                    // The builder's own flag catches a CANCEL that arrived while build was
                    // running.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                    } else if (null != expandedPlaylist) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {

                            Intent playlistExpandedIntent = new Intent();

                            playlistExpandedIntent
                                    .setAction("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                            playlistExpandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            playlistExpandedIntent.putExtra(
                                    "com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpandedIntent);

                        }

                        // Saving comes after the PLAYLIST_EXPANDED broadcast, so the status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, configUri);

                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                }

            } else if ("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.action.SAVE".equals(action)) {

                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                String configUri = intent.getStringExtra(
                        "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, configUri);

            } else if ("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.action.CANCEL".equals(action)) {

                // cancelling is handled in onStartCommand

            }

        }

    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy. The intent is still passed to super and reaches onHandleIntent, which does nothing
     * with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {

            final String action = intent.getAction();

            if ("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.action.CANCEL".equals(action)) {

                cancelled = true;

                if (null != playlistLoader) {

                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

                }

                if (null != playlistExpander) {

                    playlistExpander.cancel();

                }

                // stopSelf without a start id stops the service even with other intents still
                // queued.
                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }

}
