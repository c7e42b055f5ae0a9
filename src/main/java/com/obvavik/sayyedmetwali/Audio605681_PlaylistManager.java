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

/**
 * {@code IntentService} that loads, expands and saves the current playlist
 * and reports the results through local broadcasts.
 * The last known status is kept in shared preferences.
 */
public class Audio605681_PlaylistManager extends IntentService {
	/**
	 * The prefix ends with a dot so the action and broadcast names can be appended directly. The
	 * Extra keys do not use it.
	 */
	private static final String ACTION_PREFIX = "com.obvavik.sayyedmetwali.Audio605681.PlaylistManager.";
	
	private static final String PREFERENCES_NAME = "com.obvavik.sayyedmetwali.Audio605681.PlaylistManager";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lists available {@link Intent} actions.
	 */
	private static class Action {
		/**
		 * Load or reload a playlist.
		 */
		static final String LOAD = ACTION_PREFIX + "action.LOAD";
		/**
		 * Expand an existing playlist.
		 */
		static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
		/**
		 * Save a playlist.
		 */
		static final String SAVE = ACTION_PREFIX + "action.SAVE";
		/**
		 * Cancel a running load or expand process.
		 */
		static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	}
	
	/**
	 * Lists available {@link Intent} action broadcasts.
	 */
	static final class Broadcast {
		/**
		 * The playlist was successfully loaded.
		 */
		static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		/**
		 * The playlist was not loaded.
		 */
		static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		/**
		 * The playlist was successfully expanded.
		 */
		static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		/**
		 * The playlist was successfully saved.
		 */
		static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		/**
		 * There was a problem with a playlist operation. This may be an error,
		 * but it may also have been cancelled by user.
		 */
		static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	}
	
	/**
	 * Lists common {@link Intent} extra keys.
	 * @see android.content.Intent#getExtras()
	 */
	static class Extra {
		/**
		 * Status of component.
		 * @see PlaylistStatus
		 */
		static final String STATUS = "com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS";
		/**
		 * Filename of the stored playlist
		 */
		static final String FILENAME = "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME";
		/**
		 * Maximum accepted age of the stored playlist in milliseconds
		 */
		static final String MAX_AGE_MILLISECS = "com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/**
		 * Playlist ID
		 */
		static final String PLAYLIST_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * Whether playlist should be saved after expanding.
		 */
		static final String SAVE_AFTER_EXPANDING = "com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		/**
		 * ID of file string list
		 */
		static final String FILES_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID";
		/**
		 * ID of titles string list
		 */
		static final String TITLES_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID";
		/**
		 * ID of descriptions string list
		 */
		static final String DESCRIPTIONS_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		/**
		 * ID of track types string list
		 */
		static final String TRACK_TYPES_RES_ID = "com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID";		
	}
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is the maximum age used only
	 * when a LOAD intent lacks the MAX_AGE_MILLISECS extra.
	 */
	private static final int ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;
	
	/**
	 * Last knowledge of runtime status of this {@code PlaylistManager}
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Handles broadcasts across this app sandbox.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Returns the current playlist, or {@code null} if none is available yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Helper used to load or save the playlist.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Builder used to expand the playlist.
	 */
	private volatile Playlist.Builder expander;
	
	/**
	 * Reads the last status persisted in shared preferences.
	 * 
	 * @param serviceContext source {@code Context} for the lifetime of the request
	 * @return status of the playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper serviceContext) {
		// If nothing has been persisted yet, the result is UNKNOWN. A stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences persisted = serviceContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (persisted != null) {
			if (persisted.contains("STATUS")) {
				String persistedName = persisted.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(persistedName);
			}
		}
		return playlistStatus;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper serviceContext) {
		PlaylistStatus playlistStatus = readStatus(serviceContext);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper serviceContext) {
		PlaylistStatus playlistStatus = readStatus(serviceContext);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand request may end with a save.
	 */
	static boolean isSaving(ContextWrapper serviceContext) {
		PlaylistStatus playlistStatus = readStatus(serviceContext);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Set when a cancel request was received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates the Intent to initiate loading of the playlist.
	 * 
	 * @param appContext	app {@code Context}
	 * @param filename		filename with extension without path
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		// This is an explicit intent to this service. A max age of 0 accepts a stored playlist of
		// any age.
		Intent loadIntent = new Intent(Action.LOAD, null, appContext, Audio605681_PlaylistManager.class);
		loadIntent.putExtra(Extra.FILENAME, filename);
		loadIntent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}

	/**
	 * Constructor
	 */
	public Audio605681_PlaylistManager() {
		super("Audio605681_PlaylistManager");
	}

	/**
	 * Loads the stored playlist from local disk.
	 * Called from {@link #onHandleIntent} on the worker thread.
	 * @param filename filename with extension but without path
	 * @param maxAgeMillis	preferred store age in milliseconds (use {@code 0} to load any) 
	 * @return	the loaded playlist, or {@code null} if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is stored in the field before loading so that onStartCommand and onDestroy
		// can mark it cancelled while load runs.
		storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (storage != null) {
			PlaylistStatus loadStatus = PlaylistStatus.FRESH;

			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the playlist's age.
				long now = System.currentTimeMillis();
				storage.load(this,filename);
				
				// Returns null without setting a status. The caller then sees whatever status was
				// set before, usually LOADING.
				if (storage.isCancelled() || storage.hasFailed()) {
					return playlist;
				}

				// For example, a timestamp 30 minutes old gives 1,800,000 ms, which is fresh under
				// the one-day default.
				long importedAge = now - storage.timestamp;
				
				// A max age of 0 or less accepts any age. Otherwise a future timestamp (negative
				// age) counts as stale, the same as one that is too old.
				if (maxAgeMillis > 0 && (importedAge < 0 || importedAge > maxAgeMillis)) {
					loadStatus = PlaylistStatus.STALE;
					setStatus(loadStatus);
					
					playlist = null;
				} else {
					playlist = storage.getPlaylist(this);
					
					setStatus(loadStatus);
					
					// Publish the loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(playlist);						
				}
			} catch (FileNotFoundException e) {
				// This must stay before the IOException catch because FileNotFoundException is a
				// subclass of it.
				loadStatus = PlaylistStatus.NOT_FOUND;
				setStatus(loadStatus);					
			} catch (IOException e) {
				e.printStackTrace();
				
				loadStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(loadStatus);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Sets last known status and persists it in shared preferences.
	 * @param stat new status
	 */
	private void setStatus(PlaylistStatus stat) {
		// The field is updated first because broadcastError and the NOT_LOADED broadcast read the
		// status from it. commit writes synchronously, so readStatus sees the new value as soon as
		// this returns.
		status = stat;
		
		SharedPreferences persisted = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (persisted != null) {
			SharedPreferences.Editor edit = persisted.edit();
			if (edit != null) {
				edit.putString("STATUS",stat.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Saves {@code playlist} to local device.
	 * 
	 * @param playlist	object to save
	 * @param filename	filename with extension but without path
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent notify = new Intent();
				notify.setAction(Broadcast.PLAYLIST_SAVED);
				notify.addCategory(Intent.CATEGORY_DEFAULT);
				notify.putExtra(Extra.FILENAME, filename);
				broadcaster.sendBroadcast(notify);
				return; // Only success returns here; all other paths are error.
			} catch (IOException e) {
				e.printStackTrace();							
			}
		}
	
		// Reached when the arguments are rejected or when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends an error broadcast with the current status and,
	 * when given, the filename and the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notify = new Intent();
		notify.setAction(Broadcast.ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status currently in the field, so callers set the status before calling this
		// method.
		notify.putExtra(Extra.STATUS, status.name());					
		if (filename != null) {
			notify.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			notify.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(notify);
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 * 
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			
			if (Action.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = workIntent.getStringExtra(Extra.FILENAME);
				// A missing extra defaults to one day. createLoadIntent always passes 0 instead.
				long maxAge = workIntent.getLongExtra(Extra.MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename,maxAge);
				
				boolean shouldCancel = false;
				
				// Checked after loading. A cancel from any of the three sources wins over a
				// playlist that did load.
				if (cancelled || (storage != null && storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					shouldCancel = true;
				}
				
				
				if (shouldCancel == true) {					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);					
				} else if (playlist != null) {
					if (playlist != null) {
						Intent notify = new Intent();
						notify.setAction(Broadcast.PLAYLIST_LOADED);
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before broadcasting, so receivers calling
						// getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						notify.putExtra(Extra.FILENAME, filename);
						notify.putExtra(Extra.PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(notify);
					}
				} else {
					Intent notify = new Intent();
					notify.setAction(Broadcast.PLAYLIST_NOT_LOADED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING),
					// or LOADING if the loader returned early.
					notify.putExtra(Extra.STATUS, status.name());
					notify.putExtra(Extra.FILENAME, filename);
					broadcaster.sendBroadcast(notify);
				}
			} else if (Action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				Playlist expanded = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// resource ids of the string arrays holding the new entries
					int filesResId = workIntent.getIntExtra(Extra.FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(Extra.TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
	
					String filename = workIntent.getStringExtra(Extra.FILENAME);

					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = workIntent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);	
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is kept in the field so that a CANCEL arriving on the
							// main thread can reach it.
							this.expander = new Playlist.Builder(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] filesStrings = res.getStringArray(filesResId);
		
								String[] titleStrings = res.getStringArray(titlesResId);
								
								String[] descriptionStrings =res.getStringArray(descriptionsResId);
								
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);
				
								// The builder starts from the current playlist's entries before
								// the new entries are added.
								this.expander.files = playlist.files;
								this.expander.titles = playlist.titles;
								this.expander.descriptions = playlist.descriptions;
								this.expander.types = playlist.types;
								
								expanded = this.expander.addTracks(filesStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
							}
						}
					}
					
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent notify = new Intent();
							notify.setAction(Broadcast.PLAYLIST_EXPANDED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before broadcasting, so receivers
							// see the expanded playlist.
							setCurrentPlaylist(expanded);
							notify.putExtra(Extra.PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(notify);
						}

						// The save runs after the EXPANDED broadcast. A save failure sends its own
						// ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}	
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}		
			} else if (Action.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);	
				String filename = workIntent.getStringExtra(Extra.FILENAME);
				// A null current playlist ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),filename);

			} else if (Action.CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast sent by this service depends on this instance being created here.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels running work and stops the service when a cancel request arrives.
	 */
	@Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread. IntentService handles intents one at a time, so a CANCEL
		// handled only in onHandleIntent would wait until the running request had finished.
		if (intent != null) {
			if (Action.CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
        // The CANCEL intent is still passed on and queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		// Cancel a running expansion
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
}
