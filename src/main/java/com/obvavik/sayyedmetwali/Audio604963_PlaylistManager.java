/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action.
 * Load reads a file through Playlist.PlaylistLoader and checks how old it is. Expand builds a
 * larger playlist from string-array resources with Playlist.Builder and can then save it. Every
 * step writes its progress through setStatus into a private SharedPreferences entry, so the static
 * helpers can query it from another ContextWrapper. The loaded or expanded playlist is kept in a
 * static field, and a cancel intent is intercepted in onStartCommand so it can stop work already
 * running.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604963_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances; set after a successful load or expand or through
	 * setCurrentPlaylist, and used as the base for expand and the source for save, so an expand
	 * with nothing loaded ends in ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFERENCES_NAME = "com.obvavik.sayyedmetwali.Audio604963.PlaylistManager";
	private static final String ACTION_PREFIX = "com.obvavik.sayyedmetwali.Audio604963.PlaylistManager.";
	
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	final static String EXTRA_FILENAME = "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_PLAYLIST_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = "com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS";
	private static final String STATUS_KEY = "STATUS";

	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less accepts a saved playlist of any age; if the extra is absent, a load
	 * uses one day.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = "com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Only ever set to true, so once a cancel arrives, this instance treats every later load or
	 * expand check as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last persisted status; broadcastError sends its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio604963_PlaylistManager() {
		super("Audio604963_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to perform action Load (with the
	 * given parameter "filename").
	 * @param context the context to start the service from
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio604963_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so this intent accepts a saved playlist
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameter.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the file is stale, missing or unreadable, and also when the loader
		// reports cancelled or failed without throwing; in those last two cases the status stays
		// LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent loading never counts toward
				// the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long loadAge = currentTimeMillis - playlistLoader.timestamp;
					// Example: a timestamp 1,000 ms before now with a one-day limit gives loadAge
					// 1000 and is accepted; a timestamp in the future gives a negative age and is
					// STALE unless the limit is zero or less.
					if (maxAgeMillis <= 0L || (loadAge >= 0L && loadAge <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it answers without a service instance
	 * and returns UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. A successful
	 * save returns early, so only failures reach the error broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets onDestroy see it; onDestroy leaves it
			// alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so getStatus called elsewhere right after this sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Used by other components to tell whether a load or expand is in progress, based on the last
	 * status persisted.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast goes through it and reaches
		// only receivers registered in this process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, except during a save, so
		// a save can finish.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Intent returnIntent;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Cancellation is checked after loading because onStartCommand can cancel the
					// loader from the main thread while load runs.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						returnIntent.putExtra(EXTRA_STATUS, status.name());
						returnIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(returnIntent);
					}
					else if (playlist != null) {
						returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver calling getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = playlist;
						returnIntent.putExtra(EXTRA_FILENAME, filename);
						returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(returnIntent);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename keeps the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.Builder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								// All four ids must be supplied, because getStringArray throws
								// Resources.NotFoundException for an id that names no array,
								// including the default 0.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The base playlist's metadata is copied onto the builder, so the
								// expanded playlist keeps it alongside the added tracks.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder is checked after building, because onStartCommand may cancel it
					// from the main thread mid-build.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs only after the expanded broadcast, so status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work the
		// worker thread is already doing; the cancel intent itself is still queued and handled as
		// a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
