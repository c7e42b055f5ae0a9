/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the action of each incoming intent, and reports every outcome as a local broadcast.
 * LOAD reads a saved playlist into the static last playlist, EXPAND rebuilds that last playlist
 * with tracks from string-array resources and may then save it, and SAVE writes the last playlist
 * to a file. Every status change goes through setStatus, which also writes it to private shared
 * preferences, so the static query helpers can report progress without a reference to the service.
 * A CANCEL intent is acted on in onStartCommand on the main thread, before it is queued, by
 * flagging the running loader or builder.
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

public class Audio605680_PlaylistManager extends IntentService {
    /**
     * Static so it outlives the service instance, which is destroyed once its queue is empty; a
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of the latest load or save; volatile so cancellation on the main thread
     * sees the instance the worker created last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.Builder expander;

    /**
     * Set by CANCEL and never cleared in this instance, so a LOAD handled afterwards reports
     * CANCELLED_LOADING and an EXPAND skips building.
     */
    private volatile boolean cancelled;


    /**
     * Action names are this prefix plus a suffix, for example the prefix followed by
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.obvavik.sayyedmetwali.Audio605680" + ".PlaylistManager.";
    }


    public Audio605680_PlaylistManager() {
        super("Audio605680_PlaylistManager");
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and key that setStatus writes, so this reads what the worker last
        // committed.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.obvavik.sayyedmetwali.Audio605680" + ".PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched in onCreate, which runs before any intent reaches onHandleIntent, where every
        // broadcast is sent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running while the status is SAVING; otherwise a pending
        // or running loader is cancelled by setting its state field directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME");
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is missing;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS", (24L * 60L * 60L * 1000L));

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading returns because a CANCEL can arrive on the main thread
                    // while the load is running.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            lastPlaylist = playlist;

                            broadcastIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist without cancellation carries the status loadPlaylist
                        // left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                        // failed without throwing.
                        Intent failIntent = new Intent();
                        failIntent.setAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS", this.status.name());
                        failIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", filename);

                        this.broadcastManager.sendBroadcast(failIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = lastPlaylist;

                Playlist newPlaylist = null;

                String playlistId = "";

                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four ids are passed to getStringArray, so a caller must supply every one
                    // of these extras.
                    int filesArrayId = intent.getIntExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME");
                    // A missing filename passes this test, since null is not equal to the empty
                    // string, and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources r = getResources();

                            if (r != null) {
                                // The new playlist takes the old one's id, name and metadata; its
                                // tracks come from the four resource arrays.
                                this.expander = new Playlist.Builder(playlist.id, playlist.name);

                                if (this.expander != null) {
                                    String[] fileNames = r.getStringArray(filesArrayId);
                                    String[] titles = r.getStringArray(titlesArrayId);
                                    String[] descriptions = r.getStringArray(descriptionsArrayId);
                                    String[] trackTypes = r.getStringArray(trackTypesArrayId);

                                    this.expander.description = playlist.description;

                                    this.expander.imageUrl = playlist.imageUrl;
                                    this.expander.author = playlist.author;
                                    this.expander.category = playlist.category;

                                    newPlaylist = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after build because onStartCommand may call cancel on the builder
                    // while addTracks or build runs.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set before AudioService is notified and the broadcast is
                        // sent; with saveAfterExpand the status then moves on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            lastPlaylist = newPlaylist;

                            broadcastIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever lastPlaylist holds; a null playlist or a missing filename ends as
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME");

                savePlaylist(lastPlaylist, filename);
            } else if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread, so cancellation takes effect while the worker is still
            // busy; the intent is still passed to super and queued, and onHandleIntent then does
            // nothing with it.
            if ("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // onDestroy follows and repeats the cancellation for the loader and builder that
                // are still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns a playlist only when it is fresh, leaving FRESH, STALE, NOT_FOUND or ERROR_LOADING
     * as the status; a cancelled or failed load returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Taken before reading, so the time spent loading does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();

                this.loader.load(this, filename);

                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: timestamp 1,000 and now 3,601,000 give an age of 3,600,000 ms,
                    // within the default 86,400,000, so the result is FRESH; a timestamp later
                    // than now gives a negative age and is STALE unless the maximum is zero or
                    // less.
                    final long ageMillisecs = now - this.loader.timestamp;

                    // a non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillisecs <= 0 || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = this.loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a later CANCEL targets this saver, while onDestroy leaves it
            // running as long as the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);

                    // SAVED and its broadcast happen only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", filename);

                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Writes the field and the shared preferences together; commit writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.obvavik.sayyedmetwali.Audio605680" + ".PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries the current status, while filename and playlist id are
     * added only when they are not null, so receivers must check that each one is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent failIntent = new Intent();
        failIntent.setAction("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.broadcast.ERROR");
        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            failIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            failIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(failIntent);
    }

    /**
     * Builds a LOAD intent whose maximum age is 0, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadLastIntent = new Intent("com.obvavik.sayyedmetwali.Audio605680.PlaylistManager.action.LOAD",
                null, context, Audio605680_PlaylistManager.class);

        loadLastIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", filename);
        loadLastIntent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadLastIntent;
    }
}
