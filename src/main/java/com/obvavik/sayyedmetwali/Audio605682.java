/*
 * Shows one playlist of audio tracks with playback controls, and drives playback through a bound
 * AudioService using start intents and direct calls. The playlist is either built at once from
 * resource arrays or, when it can be expanded, loaded or expanded by Audio605682_PlaylistManager,
 * which hands the result back through its static loaded-playlist slot and a local broadcast.
 * Shuffle and repeat modes are stored in shared preferences and copied into both this activity's
 * playlist and the one the service holds. Three local broadcast receivers registered in onStart
 * and removed in onStop keep the controls, title and list in step with the player and the playlist
 * manager. Context-menu actions download tracks, set them as ringtone, notification or alarm
 * sounds after a write-settings and storage permission chain, or fetch track metadata into a
 * dialog.
 */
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
 * Passes itself to AudioListAdapter as click, item-click and context-menu listener (see
 * refreshList), so row taps arrive in onItemClick and row menus in onCreateContextMenu and
 * onContextItemSelected.
 */
public class Audio605682 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * -1 means not yet resolved; onCreate looks it up once through AppUtils, and both share paths
	 * use it for the fallback text when a track gives no text of its own.
	 */
	int appNameId = -1;
	/**
	 * Set only from onToolbarSwatchReady, when the toolbar supplies a color other than -1, and
	 * then used as the background of the control bar.
	 */
	private int toolbarColor;

	/**
	 * Track index waiting on a permission step; -1 means nothing is pending. It is filled before
	 * any dialog or request and reset when the step ends in grant, denial or cancel.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Context group (1, 2 or 3) waiting on a permission step. The same number is used as the
	 * runtime permission request code, so onRequestPermissionsResult can tell which sound type to
	 * set.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Request code for the system write-settings screen. It differs from the group numbers 1 to 3,
	 * which serve as the permission request codes.
	 */
	private static final int PERMISSION_WRITE_SETTINGS_CODE = 50;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	/**
	 * One Toast is reused, so a new message replaces the text of one still showing instead of
	 * stacking behind it.
	 */
	private Toast toast = null;
	/**
	 * Set only while the cache connection is attached. When it is null, the download and delete
	 * actions fall back to start intents for AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Tint for active controls and text. applyThemeColors overwrites it with the swatch title
	 * color, or with the toolbar theme text color when that theme exists.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when off; applyThemeColors derives it from
	 * activeColor.
	 */
	private int inactiveColor = -536870913;

	private boolean cacheBound;
	/**
	 * Together with serviceBinding, this keeps onStart from calling bindService again while a bind
	 * is still pending or already held.
	 */
	private boolean serviceBound = false;
	/* true while a bind to the audio service is in progress */
	private boolean serviceBinding = false;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service instance out of the binder's reference. It then points the service
			// at its working cache file and asks it to load this screen's own cache file for
			// merging.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadForMerge("Audio605682_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The binding helper is dropped along with the bound flag, so later code sees no cache
			// connection.
			cacheBound = false;
			cacheBinding = null;
		}
	};
	private CacheHelper cacheBinding;
	/**
	 * Set by playerConnection and cleared in onDestroy. Nearly every playback path checks it for
	 * null, because the bind completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private boolean pendingAutoPlay;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The track list; refreshList installs the adapter and many handlers call notifyDataSetChanged
	 * on it to redraw row states.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Track to start once both the playlist and the service are ready; -1 means none. It is read
	 * from the launch intent only on a fresh create, and refreshList or the service connection
	 * consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the refresh spinner is wanted but the menu item does not exist yet;
	 * onCreateOptionsMenu starts the spinner then. It is kept across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * These flags decide which entries onCreateContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean alarmEnabled = true;
	/**
	 * Controls whether the options menu keeps its refresh item; it becomes true whenever the
	 * playlist can be expanded.
	 */
	private boolean needRefresh;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean shareEnabled = false;
	/**
	 * True when the track arrays describe a playlist the manager must load or expand. onRestart
	 * and onStop check it before touching the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Every receiver in this class registers with the local broadcast manager, so only broadcasts
	 * sent inside this app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a title is already showing.
	 */
	private String statusText;

	/**
	 * The playlist this screen shows. After the service connects it may be swapped for the
	 * service's own instance of the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Kept only when needRefresh is true, so the spinner methods can put a progress view on it;
	 * null otherwise.
	 */
	private MenuItem refreshItem;

	/**
	 * Context menu group ids. The menu item id carries the track index. Groups 1 to 3 also serve
	 * as permission request codes. onCreateContextMenu adds only groups 1 to 4 and 6;
	 * onContextItemSelected handles the rest as well.
	 */
	private static final int SET_RINGTONE_CONTEXT_GROUP = 1;
	private static final int SET_NOTIFICATION_CONTEXT_GROUP = 2;
	private static final int SET_ALARM_CONTEXT_GROUP = 3;
	private static final int SHARE_CONTEXT_GROUP = 4;
	private static final int DOWNLOAD_AND_PLAY_CONTEXT_GROUP = 11;
	private static final int DOWNLOAD_CONTEXT_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_GROUP = 13;
	private static final int STREAM_AND_PLAY_CONTEXT_GROUP = 14;
	private static final int PLAY_CONTEXT_GROUP = 15;
	private static final int PAUSE_CONTEXT_GROUP = 16;
	private static final int STOP_CONTEXT_GROUP = 17;
	private static final int RESET_POSITION_CONTEXT_GROUP = 18;
	private static final int DELETE_CONTEXT_GROUP = 19;
	private static final int TRACK_INFO_CONTEXT_GROUP = 6;
	private boolean showShareAction = false;

	/**
	 * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_METADATA_DIALOG = 3;

	/* track whose metadata is being fetched */
	AudioItem pendingItem;
	/**
	 * The running metadata task; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	MetadataLoader metadataTask;

	/* URL of a metadata source that could not be understood */
	volatile String lastBadStreamUrl;

	/**
	 * True while the track info dialog is meant to be on screen. The OK button and cancel clear
	 * it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Scroll offset of the description in the track info dialog. It is saved in
	 * onSaveInstanceState and put back by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Filled by showTrackInfo and read by onPrepareDialog. An empty or null value hides that
	 * field's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Which visibility the next blink tick applies. Starting from false, the first tick hides the
	 * time and sets it to true, and the next tick shows the time again.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created during field setup of the activity, so posted runnables run on the thread that runs
	 * the activity's callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read in onCreate; -1 until the display is known.
	 */
	private int displayRotation = -1;

	/**
	 * Each tick of the blink timer flips the current-time label's visibility. The timer runs while
	 * playback is paused, and stopTimeBlink leaves the label visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Null and empty messages are dropped, so callers can pass a missing message without checking.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes. It is separate from the
	 * activity's getPreferences file, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * valueOf never returns null, so the fallback chain runs only when the preferences are
	 * missing. A missing key yields OFF, and a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.PlaylistRepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.PlaylistRepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.PlaylistRepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.PlaylistRepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the icon, then writes it
	 * synchronously with commit. The next click reads the saved value through getSavedRepeatMode,
	 * so it sees the new mode.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode
			                           repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK draw in activeColor with their own icons. OFF and any other value
	 * show the plain repeat icon in inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.PlaylistRepeatMode repeatMode) {
		final ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(Audio605682.this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as getSavedRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.PlaylistShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Turning shuffle on reshuffles the local playlist. The service's playlist is reshuffled only
	 * when it does not share its order with the local one. After the service connection has put
	 * the service's own instance in the playlist field, one shuffle covers both.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode
			                            shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// p is the service's copy; it can be the same object as playlist or a separate instance of
		// the same tracks.
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				boolean needShuffle;
				if (playlist != null) {
					if (p.sharesOrderWith(playlist)) {
						needShuffle = false;
					} else {
						needShuffle = true;
					}
				} else {
					needShuffle = true;
				}
				if (needShuffle) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = this.getPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Builds a share line with this rule: title, then artist, album and genre in brackets joined
	 * by commas, then the URI when shareable. Example: title "A", artist "B", genre "C" gives "A
	 * (B, C)". With no title it uses the URI alone. The result is always wrapped in the
	 * listening_to format, so a null item gives that format around an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasGenre;
				String name;
				text = item.title;
				name = item.artist;
				hasArtist = name != null && name.length() > 0;
				name = item.album;
				hasAlbum = name != null && name.length() > 0;
				name = item.genre;
				hasGenre = name != null && name.length() > 0;
				if (hasArtist || hasAlbum || hasGenre) {
					text = text + " (";
					if (hasArtist) {
						text = text + item.artist;
						if (hasAlbum) {
							text = text + ", " + item.album;
						}
						if (hasGenre) {
							text = text + ", " + item.genre;
						}
					} else if (hasAlbum) {
						text = text + item.album;
						if (hasGenre) {
							text = text + ", " + item.genre;
						}
					} else {
						/* only hasGenre */
						text = text + item.genre;
					}
					text = text + ")";
				}
				// The URI is added only after a title; in the no-title branch the URI already
				// forms the whole text.
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				/* No title, so fall back to the URL. */
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = this.getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio605682_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared ParentChecker about this activity with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True only for a non-null URL that differs from lastBadStreamUrl; a null URL is never new.
	 * onPrepareDialog uses this to skip the status fetch for a stream whose source was not
	 * understood.
	 */
	private boolean isNewStreamUrl(String url) {
		boolean isNew;
		if (url != null && !url.equals(lastBadStreamUrl)) {
			isNew = true;
		} else {
			isNew = false;
		}
		return isNew;
	}

	/**
	 * Play hands the local playlist to the service and starts its play action at the local cursor
	 * (0 with no playlist). Pause and stop send the matching action. Prev and next go to the
	 * service only when it is playing this playlist; otherwise they just move the local cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.nextTrackState = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the play request starts at track 0.
					intent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);

				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);

				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist is true only with a non-null audioService, so the service
				// getters below are reached only when it exists.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);

				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);

				}
				else {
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
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, each with a toast.
				Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, saving each step
				// through setRepeatMode.
				Playlist.PlaylistRepeatMode
						repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.PlaylistRepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		} /* v != null */
	} /* onClick */

	/**
	 * Wires the controls, restores dialog and refresh state from the bundle, then picks the
	 * playlist source. If the playlist manager is idle it either starts a load for an expandable
	 * playlist or builds the playlist at once; if the manager is busy, the result arrives later by
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio605682_activity_title);
		boolean savedShowingTrackInfo;
		final ViewStub stub = this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id its own layout gives it instead of the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated != null) {
			} else {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		// A pending metadata lookup counts as showing track info. That forces the playlist load
		// below to use a max age of 0.
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = savedShowingTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				savedShowingTrackInfo = true;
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
				this.setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			savedShowingTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh create, so recreation after
			// rotation does not restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is loading or expanding, no new request is sent; the
		// PlaylistManagerReceiver picks up the result.
		if (!Audio605682_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio605682_track_types, R.array.Audio605682_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				/* reload right away when track info is being shown or fetched, otherwise accept a playlist up to a day old */
				this.loadPlaylist(!this.showingTrackInfo && !savedShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays, with the saved modes and this class name, and then shown.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio605682/playlist_839375_350134_605682";
				Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio605682_track_files, R.array.Audio605682_track_titles, R.array.Audio605682_track_descriptions, R.array.Audio605682_track_types);
				tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getSavedShuffleMode();
				tracksBuilder.repeatMode = this.getSavedRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();
				this.refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are set here, because no bundle exists to restore
				// them from.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio605682_track_types, R.array.Audio605682_track_files);
			}
			// Starts the refresh spinner, or marks it pending through refreshSpinning until the
			// menu exists.
			if (Audio605682_PlaylistManager.isExpanding(this)) {
				updateRefreshIcon();
			}
		}
		// Hardware volume keys on this screen control the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take its colors from the toolbar theme rather than from a
		// swatch.
		this.applyThemeColors(-1);
	}

	/**
	 * The inflated track info view is kept in trackInfoView, because onPrepareDialog fills it each
	 * time the dialog is shown. Cancelling the progress dialog stops the task and removes the
	 * dialog, so the next showDialog builds it fresh and onPrepareDialog runs again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
			// The dialog only shows progress; the metadata work starts in onPrepareDialog, which
			// runs on every showDialog.
			case GET_METADATA_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(GET_METADATA_DIALOG);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is kept only when showShareAction is set. The refresh item is kept only when
	 * needRefresh is set, and then a spinner requested earlier is started now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				this.updateRefreshIcon();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch so its callback does not post dialog work for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items return true. Unhandled ones, the two shuffle items after they apply their
	 * mode, and repeat items without a playlist go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);

				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				// The share text comes from the service when it has a current track, otherwise
				// from the local current item. The app name is the last fallback when both give
				// nothing.
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a title.
					if (title != null && title.length() > 0 && title.equals(this.getString(R.string.no_track)) == false) {
						text = this.getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				if (text.length() == 0) {
					text = this.getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.refresh:
				// The list position is stored first, so refreshList can scroll back to it when the
				// expanded playlist arrives.
				savePlaylistState();
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Stores the list position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For the track info dialog, each optional section shows its heading, divider and text only
	 * when its field is non-empty; an empty title shows track_has_no_title. For the metadata
	 * dialog, it starts the fetch that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView textView;
					View view;
					ScrollView scrollView;

					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String s;
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							s = this.trackInfoTitle;
						} else {
							s = this.getString(R.string.track_has_no_title);
						}
						textView.setText(s);
					}

					view = trackInfoView.findViewById(R.id.artist_heading);
					View view2 = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}

					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view2 = trackInfoView.findViewById(R.id.shoutcast_heading);
					View view3 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (view3 != null) {
							view3.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (view3 != null) {
							view3.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view2 = trackInfoView.findViewById(R.id.description_heading);
					view3 = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (view2 != null) {
							view2.setVisibility(View.VISIBLE);
						}
						if (view3 != null) {
							view3.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView sv = scrollView;
								// Posting delays the scroll until after the dialog has laid out
								// the text; a direct scrollTo on an unmeasured view would be lost.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view2 != null) {
							view2.setVisibility(View.GONE);
						}
						if (view3 != null) {
							view3.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GET_METADATA_DIALOG: {
				// Picks the metadata fetcher. Live streams use the stream-status task unless the
				// URL matches lastBadStreamUrl, in which case the dialog opens at once with an empty
				// result. Bundled assets are read through a file descriptor, and everything else
				// is read by URL.
				final AudioItem selectedItem = this.pendingItem;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						if (isNewStreamUrl(selectedItem.uri)) {
							this.pendingItem = selectedItem;
							MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
								@Override
								public void onMetadataLoaded(PlaylistItemResult result) {
									showTrackInfo(selectedItem, result);
								}
							});
							metadataTask = shoutcastTask;
							shoutcastTask.execute(new String[]{selectedItem.uri});
							return;
						}
						showTrackInfo(selectedItem, PlaylistItemResult.empty());
						return;
					}
					this.pendingItem = selectedItem;
					MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
						@Override
						public void onMetadataLoaded(PlaylistItemResult result) {
							showTrackInfo(selectedItem, result);
						}
					};
					// Bundled tracks sit in the assets, under the playlist folder when one is set.
					if (selectedItem.isAsset()) {
						FileMetadataTask assetTask = new FileMetadataTask(listener);
						metadataTask = assetTask;
						try {
							String url = selectedItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// openFd throws IOException when the path cannot be opened as a
							// descriptor. The dialog then still opens, posted through the handler,
							// with a null result, which shows the plain title.
							e.printStackTrace();
							metadataTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(selectedItem, null);
									}
								});
							}
						}
						return;
					}
					// Any other item is read from its URI by a task that runs off the main thread.
					AudioInfoTask remoteTask = new AudioInfoTask(listener);
					metadataTask = remoteTask;
					remoteTask.execute(new String[]{selectedItem.uri});
					return;
				}
				// With no pending item (it was cleared by cancel or by a finished lookup), the
				// progress dialog removes itself. The removal is posted so it runs after
				// onPrepareDialog returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_METADATA_DIALOG);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the shuffle and repeat radio items that match the saved modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
				int itemId;
				if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistRepeatMode
						repeatMode = getSavedRepeatMode();
				int itemId;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Coming back to a stopped screen, an expanded playlist status triggers a new expansion. A
	 * saved status reloads the saved file when it is at most a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio605682_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description scroll offset is read from the live view only while the dialog shows;
	 * otherwise the last stored offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service once per start (guarded by the two flags) and registers three
	 * local receivers. Each receiver is null after onStop, so it is registered again on each
	 * start. The playback UI is then redrawn from whatever state is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		Intent intent;
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			intent = new Intent("com.obvavik.sayyedmetwali.audio.action.START", null, this, AudioService.class);
			// Binding uses an explicit AudioService intent; BIND_AUTO_CREATE creates the service
			// if it is not running.
			intent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED");
			filter.addAction("com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvavik.sayyedmetwali.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvavik.sayyedmetwali.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvavik.sayyedmetwali.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		this.refreshPlaybackUi(); /* update UI based on latest player state */
	}

	/**
	 * Asks the manager to save an expandable playlist unless it is already saving or expanding. It
	 * then cancels the cache sync, unbinds and unregisters everything onStart set up, and stops
	 * the spinner so no progress view stays on the menu item.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && Audio605682_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null; /* force a reattach in onStart */
		seekBar = null; /* force a reattach in onStart */
		this.stopRefreshIcon();
	}

	/**
	 * navigationBarColor -1 means no toolbar color, so the control bar keeps its background. The
	 * title color still goes to applyThemeColors, where -1 means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int navigationBarColor, int swatchTitleColor) {
		if (navigationBarColor != -1) {
			toolbarColor = navigationBarColor;
			LinearLayout controlLayout = this.findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * True only when both the service and a local playlist exist and the service's playlist is the
	 * same playlist as the local one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist;
		if (audioService != null && playlist != null) {
			isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		} else {
			isPlayingThisPlaylist = false;
		}
		return isPlayingThisPlaylist;
	}

	/**
	 * A negative index from the adapter is ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return; /* invalid position */

		}
		this.playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int audioType) {
		String soundName;
		int resId;
		switch (audioType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		soundName = this.getString(resId);
		return soundName;
	}

	/**
	 * Each item carries the track index as its item id, so onContextItemSelected gets it back from
	 * getItemId. No menu is built for an invalid index or a missing playlist.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that isPhone accepts.
			if (ringtoneEnabled && isPhone()) {
				menu.add(SET_RINGTONE_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(SET_NOTIFICATION_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(SET_ALARM_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_CONTEXT_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * Reads the track index from the item id and acts on the group id. Every break ends at the
	 * return true at the bottom, even when the case did nothing. An id of -1 and unknown groups go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int trackIndex;
		boolean eventAnalytics = false;

		trackIndex = item.getItemId();
		if (trackIndex != -1) {
			intent = null;
			switch (item.getGroupId()) {
				case SET_RINGTONE_CONTEXT_GROUP:
					if (ringtoneEnabled) {
						// Where the system settings cannot be written, the user is first sent to
						// the write-settings screen; onActivityResult then goes on to the storage
						// permission step.
						if (this.canWriteSettings()) {
							requestStoragePermissionThenSet(SET_RINGTONE_CONTEXT_GROUP, trackIndex);
						} else {
							requestWriteSettingsThenSet(SET_RINGTONE_CONTEXT_GROUP, trackIndex);
						}
						return true;
					}
					break;
				case SET_NOTIFICATION_CONTEXT_GROUP:
					if (notificationEnabled) {
						if (this.canWriteSettings()) {
							requestStoragePermissionThenSet(SET_NOTIFICATION_CONTEXT_GROUP, trackIndex);
						} else {
							requestWriteSettingsThenSet(SET_NOTIFICATION_CONTEXT_GROUP, trackIndex);
						}
						return true;
					}
					break;
				case SET_ALARM_CONTEXT_GROUP:
					if (alarmEnabled) {
						if (this.canWriteSettings()) {
							requestStoragePermissionThenSet(SET_ALARM_CONTEXT_GROUP, trackIndex);
						} else {
							requestWriteSettingsThenSet(SET_ALARM_CONTEXT_GROUP, trackIndex);
						}
						return true;
					}
					break;
				case SHARE_CONTEXT_GROUP:
					if (shareEnabled) {
						String text;
						int messageId;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								text = buildNowPlayingText(selectedItem);
								if (text.length() == 0) {
									text = this.getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
							return true;
						}
					}
					break;
				// Queues a download of a downloadable, non-live track: a direct call when the
				// cache service is bound, otherwise a start intent with AUTOPLAY false.
				case DOWNLOAD_CONTEXT_GROUP:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri);
							} else {
								intent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", false);
								this.startService(intent);
							}
							return true;
						}
					}
					break;
				case CANCEL_DOWNLOAD_CONTEXT_GROUP:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
							return true;
						}
					}
					break;
				// Builds a pending play intent that the cache service fires after the download. It
				// carries the track index, playlist id, manager prefix, title, and a nested
				// pending load intent so the service can reload the playlist first if it has to.
				case DOWNLOAD_AND_PLAY_CONTEXT_GROUP:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isDownloadable() && selectedItem.type.isLiveStream() == false) {
							Intent autoPlayIntent;
							int intentId;
							// Each PendingIntent gets a fresh request code from
							// IdGenerator.next(), so intents that differ only in extras are not
							// merged into one existing PendingIntent.
							intentId = IdGenerator.next();
							Playlist playlist2 = playlist;
							String title = selectedItem.title;
							autoPlayIntent = new Intent("com.obvavik.sayyedmetwali.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", trackIndex);
							autoPlayIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
							if (playlist2 != null) {
								autoPlayIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_ID", playlist2.id);
							}
							autoPlayIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_MANAGER_PREFIX", Audio605682_PlaylistManager.getPackagePrefix());
							if (title != null && title.isEmpty() == false) {
								autoPlayIntent.putExtra("com.obvavik.sayyedmetwali.extra.TITLE", title);
							}

							/* lets the service reload the playlist if it has to start without it */
							Intent loadIntent = Audio605682_PlaylistManager.createLoadIntent(this, "Audio605682_playlist.json");
							autoPlayIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingPlayIntent = PendingIntent.getService(this, intentId, autoPlayIntent, 0);
							if (pendingPlayIntent != null) {
								/* download the track, then start playing it */
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
								} else {
									intent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", true);
									intent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									this.startService(intent);
								}
								eventAnalytics = true;
								break;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				case STREAM_AND_PLAY_CONTEXT_GROUP:
				case PLAY_CONTEXT_GROUP:
					playTrack(trackIndex);
					eventAnalytics = true;
					break;
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is the current track; otherwise nothing is sent.
				case PAUSE_CONTEXT_GROUP:
					if (audioService != null && playlist != null) {
						boolean eventMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (eventMatch && playlist.isCurrentIndex(trackIndex)) {
							audioService.nextTrackState = 0;
							audioService.setAutoResume(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							this.startService(intent);

							return true;
						}
					}
					break;
				case STOP_CONTEXT_GROUP:
					if (audioService != null && playlist != null) {
						boolean eventMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						if (eventMatch && playlist.isCurrentIndex(trackIndex)) {
							audioService.nextTrackState = 0;
							audioService.setAutoResume(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							this.startService(intent);

							return true;
						}
					}
					break;
				// For the current track, playback seeks to 0 and the saved progress is zeroed. For
				// any other track only the saved progress is zeroed, which needs the cache
				// service. The rows redraw only when one of these ran.
				case RESET_POSITION_CONTEXT_GROUP:
					if (audioService != null && playlist != null) {
						boolean eventMatch = playlist.isSamePlaylist(audioService.getPlaylist());
						eventMatch = (eventMatch && playlist.isCurrentIndex(trackIndex));
						if (eventMatch == true) {
							audioService.nextTrackState = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							eventMatch = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							eventMatch = true;
						} else {
							eventMatch = false;
						}
						if (eventMatch) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							return true;
						}
					}
					break;
				case DELETE_CONTEXT_GROUP:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(selectedItem.uri);
								return true;
							} else {
								intent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", selectedItem.uri);
								this.startService(intent);
								return true;
							}
						}
					}
					break;
				// Live and stored tracks take the same path here; onPrepareDialog chooses the
				// fetcher.
				case TRACK_INFO_CONTEXT_GROUP:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (selectedItem.type.isLiveStream() == false) {

								pendingItem = selectedItem;
								showDialog(GET_METADATA_DIALOG);
							} else {

								pendingItem = selectedItem;
								showDialog(GET_METADATA_DIALOG);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
			if (eventAnalytics) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Moves the local cursor, takes the item from the adapter, and starts the service's play
	 * action for that index. It needs the adapter item and the service. If the service is not
	 * bound, the same intent binds it and playerConnection redraws the UI; otherwise the UI is
	 * redrawn now.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (selectedItem != null && audioService != null) {
			Intent intent = null;
			audioService.setPlaylist(playlist);
			audioService.nextTrackState = 0;
			audioService.setAutoResume(false);

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", trackIndex);

			this.startService(intent);

			// Clearing titleView makes refreshPlaybackUi take the title from the service again,
			// and setTrackTitle look the view up again.
			titleView = null;

			if (serviceBound == false) {
				serviceBinding = true;
				this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi(); /* update UI based on latest player state */
			}

		}
	}

	/**
	 * The pause button shows only while the service plays this playlist; in every other case play
	 * shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Looks up the seek bar again each time. With the service playing this playlist, it sets max
	 * to the duration and shows position and duration, using "0:00" where the service reports -1.
	 * While playing it schedules progressUpdater after 1000 ms. Otherwise every control resets to
	 * the idle state.
	 */
	private void refreshPlaybackUi() {
		seekBar = this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					int duration = audioService.getDuration();
					String timeString;
					seekBar.setMax(duration);
					// The title is taken from the service when no title view is cached yet,
					// nothing was shown, or the no_track placeholder is up.
					if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					position = audioService.getDuration();
					if (position != -1) {
						timeString = TimeFormat.format(position);
					} else {
						timeString = "0:00";
					}
					setTotalTime(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek the player. Progress set by code also fires this listener
				// with fromUser false, and that is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(position);
							}
							setCurrentTime(TimeFormat.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				this.updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = this.findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * activeColor comes from the swatch title color, or from the toolbar theme text color when
	 * swatchTitleColor is -1. inactiveColor is derived from it when a toolbar theme exists.
	 * Shuffle and repeat start inactive until the indicator updates tint them again.
	 */
	private void applyThemeColors(int swatchTitleColor) {
		if (swatchTitleColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = swatchTitleColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imgView;
		imgView = this.findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = this.findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imgView = this.findViewById(R.id.prev);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = this.findViewById(R.id.next);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = this.findViewById(R.id.indicator_shuffle);
		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = this.findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the seek bar and time once a second. It reposts itself only while the service reports
	 * playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
			} else if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Ignores every broadcast unless the service is playing this playlist. A state change sets the
	 * buttons, blink and title, then redraws the rows. Position and text changes update their
	 * views directly. An error message replaces the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.STATE");
				intent.getIntExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing already shows pause and zeroes the time before the track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// While paused the time label blinks.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stopped track blanks the title unless no_track is already shown.
						if (statusText != null && statusText.equals(Audio605682.this.getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.obvavik.sayyedmetwali.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.NOW_PLAYING_TEXT");
				// An empty text means nothing is loaded, so no_track is shown.
				if (message == null || message.length() == 0) {
					message = Audio605682.this.getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					/* the track is stopped, so blank the title unless it already shows "no track" */
					if (statusText != null && statusText.equals(Audio605682.this.getString(R.string.no_track)) == false) {
						message = "";
					}
				}
				setTrackTitle(message);
			} else if ("com.obvavik.sayyedmetwali.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obvavik.sayyedmetwali.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Runs off the main thread and, for each track, brings the cache records in line with the
	 * files on disk and with the player's state. The activity field must be set before execute.
	 * The Boolean result says whether any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio605682 activity;

		@Override
		protected Object doInBackground(Object[] paramsArray) {
			boolean isServiceActive;
			boolean needUpdate = false;
			boolean cacheAllowed;
			boolean downloadAllowed;

			if (activity.playlist != null && activity.audioCacheService != null) {
				cacheAllowed = CacheSettings.isCacheEnabled();
				downloadAllowed = CacheSettings.isQueueDownloadEnabled();
				if (activity.audioService != null) {
					isServiceActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					/* only the playing item of this playlist may be marked active */
					AudioItem active = isServiceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked before each track, so a cancel from onStop stops the
					// loop between items.
					for (int trackIndex = 0; trackIndex < trackCount && isCancelled() == false; ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean isService = item.isSameTrack(active);
							CacheItem.CacheState state;
							CacheItem cacheItem;
							if (activity.audioCacheService.isDownloaded(uri)) {
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record flagged downloaded whose file is missing loses the
								// flag. With caching disabled, fileExists stays false, so the flag
								// is cleared even when the file is there.
								if (cacheItem.isDownloaded) {
									boolean fileExists = false;
									if (cacheAllowed) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists == false) {
										activity.audioCacheService.setFlag(uri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (cacheAllowed) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
								state = cacheItem.state;
								// Queued tracks start downloading only when queued downloads are
								// allowed and the track is downloadable and not live.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && item.type.isLiveStream() == false) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (isServiceActive == false || isService == false) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}

								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused. Other states leave it unchanged.
							if (isServiceActive) {
								if (isService) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										}
										needUpdate = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										needUpdate = true;
									}
								}
							}
						}
					}
				} else {
					// Without the player, only the downloaded flags are reconciled; playback
					// states are left as they are.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && isCancelled() == false; ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							boolean fileExists;
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.isDownloaded) {
									fileExists = false;
									if (cacheAllowed) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists == false) {
										activity.audioCacheService.setFlag(uri, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (cacheAllowed) {
										if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists == true) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(needUpdate);
		}

		@Override
		protected void onPostExecute(Object resultObject) {
			Boolean result = (Boolean) resultObject;
			// A cancelled task never touches the list.
			if (isCancelled() == false && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * On connect, the activity redraws and blinks if the service is paused. It then shares one
	 * playlist with the service: it adopts the service's instance when that holds the same
	 * non-empty playlist, or hands over its own when the service holds none or an empty one. A
	 * service playing a different playlist is left alone. A pending auto-play runs after that.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					startTimeBlink();
				}
			}
			Playlist servicePlaylist;
			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						/* share the service's instance so shuffle order stays in sync */
						playlist = servicePlaylist;
						audioService.nextTrackState = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service had a null or empty playlist, so the local one becomes the
					// service's.
					audioService.setPlaylist(playlist);
					audioService.nextTrackState = 0;
					audioService.setAutoResume(false);
				}
				// autoPlayTrack is consumed here when the service connects after refreshList ran
				// without it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Indicators are redrawn after the connection because the saved modes may fall back to
			// the playlist or the service.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Handles results from the playlist manager. A loaded or expanded playlist takes the saved
	 * modes, is given to the service when the service has no playlist or the same one, and is
	 * shown. A loaded playlist is also saved back, and a failed load starts an expansion.
	 * Expansion results and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, so the check compares the service against
				// the playlist shown until now.
				boolean replacePlaylistInService;
				if (audioService == null) {
					replacePlaylistInService = false;
				} else if (audioService.getPlaylist() == null) {
					replacePlaylistInService = true;
				} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
					replacePlaylistInService = true;
				} else {
					replacePlaylistInService = false;
				}
				Playlist.PlaylistRepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager hands the result over through its static slot rather than through
				// the broadcast.
				Playlist newPlaylist = Audio605682_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					// Saving right after a load writes back the playlist with the modes just
					// applied.
					savePlaylist();
					if (replacePlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.nextTrackState = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startTimeBlink();
						}
					}
				}
			} else if ("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacePlaylistInService;
				if (audioService == null) {
					replacePlaylistInService = false;
				} else if (audioService.getPlaylist() == null) {
					replacePlaylistInService = true;
				} else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
					replacePlaylistInService = true;
				} else {
					replacePlaylistInService = false;
				}
				Playlist.PlaylistRepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio605682_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// No save here; the expand request asked the manager to save after expanding.
					if (replacePlaylistInService) {
						audioService.setPlaylist(playlist);
						audioService.nextTrackState = 0;
					}
				}
				stopRefreshIcon();
			} else if ("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus
							status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshIcon();
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					} /* switch */
				} /* statusString not null */
			} /* action = error */
		}
	}

	/**
	 * The request code is the context group, which picks the sound type. Only the first result is
	 * checked. The pending track and type are cleared for every request code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		int audioType = 0;

		switch (requestCode) {
			case SET_RINGTONE_CONTEXT_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					audioType = RingtoneManager.TYPE_RINGTONE;
					setRingtoneFromItem(pendingPermissionTrack, audioType);
				}
				break;
			case SET_ALARM_CONTEXT_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					audioType = RingtoneManager.TYPE_ALARM;
					setRingtoneFromItem(pendingPermissionTrack, audioType);
				}
				break;
			case SET_NOTIFICATION_CONTEXT_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					audioType = RingtoneManager.TYPE_NOTIFICATION;
					setRingtoneFromItem(pendingPermissionTrack, audioType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Back from the write-settings screen, the permission is checked again. If it is now granted,
	 * the remembered track and type go on to the storage permission step; otherwise they are
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		switch (requestCode) {
			case PERMISSION_WRITE_SETTINGS_CODE:
				if (this.canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M no runtime grant is needed, so this is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
			} else {
				canWriteSettings = false;
			}
		}
		return canWriteSettings;
	}

	/* true unless the device reports no phone radio */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Records the track and type, then sets the sound at once if storage is writable. Otherwise it
	 * asks for the permission, with a rationale dialog first when the platform advises one. The
	 * answer comes back to onRequestPermissionsResult under the type as request code.
	 */
	private void requestStoragePermissionThenSet(final int requestType, int trackIndex) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio605682.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio605682.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch (requestType) {
				case SET_RINGTONE_CONTEXT_GROUP:
					this.setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_CONTEXT_GROUP:
					this.setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_CONTEXT_GROUP:
					this.setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Keeps the track and type, then on OK opens the system write-settings screen for this
	 * package. The answer arrives in onActivityResult under PERMISSION_WRITE_SETTINGS_CODE.
	 * Negative or cancel drops the pending values.
	 */
	private void requestWriteSettingsThenSet(final int requestType, final int trackIndex) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obvavik.sayyedmetwali"));
								startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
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
	 * Needs mounted external storage and a playlist. It refuses live streams, and refuses
	 * ringtones on devices that isPhone rejects. It then hands the item, the playlist folder and
	 * the sound type to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int trackIndex, int audioType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					/* live streams can't be set */
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone type is limited to phones; notification and alarm sounds may
				// be set on any device.
				if (!isPhone() && audioType == RingtoneManager.TYPE_RINGTONE) {
					/* Only phones can set ringtones */
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_TYPE", audioType);
				this.startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMilliseconds.
	 * onCreate passes 0 while track info is involved and a day otherwise. The result comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent;
		intent = new Intent("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.action.LOAD", null, this, Audio605682_PlaylistManager.class);

		intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", "Audio605682_playlist.json");
		intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		this.startService(intent);

	}

	/**
	 * Seeds the manager's static slot with a playlist holding only the name, load mode, saved
	 * modes and activity class. It then sends the resource array ids for the manager to fill it,
	 * asks for a save afterwards, and starts the refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio605682_PlaylistManager.class);

		/* the playlist manager fills in this playlist and hands it back when done */
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio605682/playlist_839375_350134_605682";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = this.getSavedShuffleMode();
		builder.repeatMode = this.getSavedRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio605682_PlaylistManager.setLoadedPlaylist(builder.build());


		intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605682_track_files);
		intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605682_track_titles);
		intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605682_track_descriptions);
		intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605682_track_types);
		intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME",
				"Audio605682_playlist.json");
		intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		updateRefreshIcon();
	}

	/**
	 * Stores the first fully visible row (-1, meaning none, becomes 0), the player state and the
	 * current track in the activity's own preferences; refreshList reads listIndex back.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the service starts, because the
	 * save request carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent;
		intent = new Intent("com.obvavik.sayyedmetwali.Audio605682.PlaylistManager.action.SAVE", null, this, Audio605682_PlaylistManager.class);

		intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME",
				"Audio605682_playlist.json");
		Audio605682_PlaylistManager.setLoadedPlaylist(playlist);
		this.startService(intent);

	}

	/**
	 * Gives a new playlist instance to the service unless the service is playing a different
	 * playlist. When the service's copy differs from the local one but is the same playlist, the
	 * current track is carried over. Example: the service at index 3 with its item matching the
	 * current item sets index 3 on the new list if that index is valid. Otherwise the item is
	 * searched for, then its URI. The player state is copied across.
	 */
	private void attachPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkInitialized();
				// Callers assign playlist = newPlaylist before this call, so this compares the
				// service's copy with the new list itself.
				if (servicePlaylist.isEqualTo(playlist) == false) {
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
						/* the service is playing another playlist */
						return;
					}
					/* same content in a new instance: carry the current track over */
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex != -1 && AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					} else {
						trackIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.nextTrackState = 0;
		}
	}

	/**
	 * Drops the task and pending item, then posts to the main thread. There it removes the
	 * progress dialog, builds the title and the stream-status lines from the result, clears
	 * artist, album and year, and opens the track info dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem selectedItem, final PlaylistItemResult result) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String trackTitle = "";
					String shoutcastMessage = "";
					removeDialog(GET_METADATA_DIALOG);
					// A null result, or one identical to PlaylistItemResult.empty(), leaves only
					// the item title and an empty status section.
					if (result != null && result != PlaylistItemResult.empty()) {
						String newLine = System.getProperty("line.separator");
						// A song title from the result goes under the track title after a blank
						// line.
						if (result.getSongTitle().length() > 0) {
							trackTitle = selectedItem.title + newLine + newLine + result.getSongTitle();
						} else {
							trackTitle = selectedItem.title;
						}
						// Any non-zero status counts as online.
						if (result.status != 0) {
							shoutcastMessage += getString(R.string.metadata_status_online);
						} else {
							shoutcastMessage += getString(R.string.metadata_status_offline);
						}
						shoutcastMessage += newLine;
						shoutcastMessage += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcastMessage += newLine;
						shoutcastMessage += getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcastMessage += newLine;
						shoutcastMessage += getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcastMessage += newLine;
						shoutcastMessage += getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackTitle = selectedItem.title;
					}
					trackInfoTitle = trackTitle;
					trackInfoShoutcast = shoutcastMessage;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = selectedItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewStreamUrl(selectedItem.uri);
				}
			});
		}
	}

	/**
	 * Called by the track-info callbacks once a lookup has answered: the finished task and its
	 * pending item are dropped, as showTrackInfo does.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * Pushes the trackInfo fields into the track-info dialog's views when that dialog is on
	 * screen; showDialog runs onPrepareDialog, which fills them.
	 */
	void refreshTrackInfoViews() {
		// isShown is true only while the view and its parents are attached and visible, so a
		// dialog that has been dismissed is not reopened.
		if (showingTrackInfo && trackInfoView != null && trackInfoView.isShown()) {
			showDialog(TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Readies the track-info dialog state: a newly shown dialog starts at the top, as in
	 * showTrackInfo.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Installs the adapter on first use, or swaps the playlist in, and scrolls to the saved row.
	 * It returns early when no list view exists.
	 */
	private void refreshList() {
		SharedPreferences prefs;
		int listIndex = 0;

		if (recyclerView == null) {
			/* Not attached to UI */
			return;
		}

		// A new adapter gets this activity as all three listeners and the row layout for this
		// screen.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio605682));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// A pending auto-play track is consumed whether or not it plays. It plays only when
			// the service is stopped, or when it is paused on a different playlist. pendingAutoPlay
			// is cleared only once both the playlist and the service exist.
			if (autoPlayTrack >= 0) {
				boolean eventMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && eventMatch == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean eventMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && eventMatch == false)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * SHUFFLE only retints the current icon; SEQUENTIAL and any other value reset the shuffle icon
	 * and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
		ImageButton shuffleIndicator;
		shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Removing the action view restores the plain refresh icon; refreshSpinning is cleared so a
	 * later menu rebuild does not start the spinner again.
	 */
	private void stopRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * With the menu item present, the progress layout goes in now. Otherwise refreshSpinning is
	 * set, and onCreateOptionsMenu calls back here once the item exists.
	 */
	private void updateRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		} else {
			/* spin the icon once the menu item exists */
			refreshSpinning = true;
		}
	}
}
