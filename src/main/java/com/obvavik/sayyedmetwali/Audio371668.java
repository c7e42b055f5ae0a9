/*
 * Drives a track-list screen that plays audio through a bound AudioService. It keeps a local
 * Playlist, reconciles it with the service's copy on every bind and after every load, and mirrors
 * service state into the seek bar, time labels, title and play/pause buttons through local
 * broadcasts. A playlist is either built directly from resource arrays in onCreate or loaded and
 * expanded by the playlist manager. That result is taken from a static slot when
 * PlaylistManagerReceiver gets its broadcast. Shuffle and repeat modes live in shared preferences
 * and take priority over any playlist's own values. Order matters: onCreate builds views and
 * starts loading, onStart binds and registers receivers, and onStop saves, unbinds and
 * unregisters.
 */
package com.obvavik.sayyedmetwali;

import android.Manifest;
import android.app.Dialog;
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The first audio screen: its playlist from the Audio371668_track_* arrays, which hold a remote
 * playlist, so Audio371668_PlaylistManager loads, expands and saves it ("Audio371668_playlist.json").
 * Playback goes through AudioService. The track info callbacks: Audio371668_MetadataLoadCallback
 * takes a live stream's status, Audio371668_FileInfoCallback the tags of a file,
 * Audio371668_FileOpenFailedRunnable shows the item alone when its asset cannot be opened, and
 * Audio371668_NoTrackRunnable reports that there is no item to show.
 */
public class Audio371668 extends AndromoActivity
    implements View.OnClickListener,
            AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener {

    // Dialog IDs
    private static final int DIALOG_TRACK_DETAILS = 2;
    /**
     * Both dialog ids key managed dialogs. showDialog builds each one once through onCreateDialog
     * and runs onPrepareDialog again on every show, so per-show work belongs in onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Context menu groups
    private static final int GROUP_CONTEXT_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, while the item id carries the
     * playlist position. Group values must therefore differ from one another; the item ids may
     * repeat across groups.
     */
    private static final int GROUP_CONTEXT_NOTIFICATION = 2;
    private static final int GROUP_CONTEXT_ALARM = 3;
    private static final int GROUP_CONTEXT_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    // Request codes
    private static final int REQUEST_RINGTONE = 1;
    /**
     * REQUEST_RINGTONE to REQUEST_ALARM serve three roles: the type kept in
     * pendingPermissionRequest, the runtime permission request code, and the key that
     * onRequestPermissionsResult maps to a RingtoneManager type.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen, and is the sole
     * request code onActivityResult acts on.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Saved instance state keys
    private static final String EXTRA_SHOWING_TRACKINFO = "ShowingTrackInfo";
    /**
     * Each key written in onSaveInstanceState is read back with the same key in onCreate. Renaming
     * a constant changes both sides together, but state saved under an old string will not be
     * found.
     */
    private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String EXTRA_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Holds progressStartPending, so a spinner requested before the menu existed is still shown
     * after recreation.
     */
    private static final String EXTRA_REFRESH_PROGRESS = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH = "NeedRefreshAction";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_EXPANDABLE_LIST = "PlaylistIsExpandable";

    /**
     * Static and shared by all instances. ParentChecker holds no fields, so one object serves
     * every screen of this class.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Service targets
    // Audio playback service
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop. The null check in onStart keeps the receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    // Local broadcast receiver manager
    private LocalBroadcastManager broadcastManager;
    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info
    private View trackInfoView;
    /**
     * Vertical offset of the details dialog's ScrollView. It is read from the view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Set before showDialog(DIALOG_PROGRESS) and cleared
     * when the fetch ends, fails or is cancelled, so a non-null value means a request is in
     * flight. It is saved so onCreate can count a restored request.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataLoader pendingTask;
    /**
     * volatile, so a value written on another thread is seen by the next read in isNewStreamUrl
     * without extra locking.
     */
    volatile String lastBadStreamUrl;

    // Other instance variables
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that goes through the manager. It decides
     * whether onStop saves and whether onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    // RecyclerView and adapter
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view becomes the spinner. It is null until onCreateOptionsMenu runs,
     * and stays null when needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is requested while refreshItem is null; onCreateOptionsMenu replays it.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the details dialog's OK or cancel. onPrepareDialog fills views
     * only while it is set.
     */
    boolean showingTrackInfo;

    // Playlist data
    private Playlist playlist;

    /**
     * -1 marks "not set yet". onCreate replaces it with the application label's string resource,
     * which is used as the share text of last resort.
     */
    int fallbackTitleRes = -1;

    /**
     * Cached views. onStop nulls seekBar and trackTitleView, and the setters look them up again
     * lazily.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no request in progress. While a permission dialog or the settings screen is open,
     * it holds a REQUEST_* type and pendingTrackIndex holds the playlist position. Both are reset
     * together on every outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * 0xdf is 223 of 255 alpha, about 87% opaque white, used until applyColors sets theme-based
     * values.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyColors derives it
     * from activeColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called. It is cleared only in onStop after an unbind;
     * onServiceConnected leaves it set.
     */
    private boolean serviceBinding = false;
    /**
     * All five option flags start true and no code in this class changes them. Each option is
     * therefore offered subject only to its other checks, such as hasTelephony for ringtones.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // For blinking the current time while playback is paused
    private boolean blinkVisible = false;

    // Initialize handler for UI thread operations
    private final Handler handler = new Handler();

    /**
     * Runs on every bind, not only the first. It reconciles the two playlists. A service with no
     * playlist gets the local one. An equivalent service playlist replaces the local instance, so
     * both sides share one object. A different playlist is left playing untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The service comes from the binder's serviceReference. Every later use below checks
            // audioService for null before calling it.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // Set before the UI refresh, although updatePlaybackUi reads audioService rather than
            // this flag.
            serviceBound = true;

            // Update player components with track data from service
            updatePlaybackUi();

            // Starting the blink here covers a service that was already paused before this screen
            // bound to it.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    // Paused - blink the current time
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Checked as null or size 0, so an empty service playlist is replaced just like a
                // missing one.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    // Service playlist empty. Load the service
                    // with the local playlist.
                    audioService.setPlaylist(playlist);
                    // Every setPlaylist call in this class is followed by resetting nextTrackState
                    // to 0. Keep that pairing when adding new calls.
                    audioService.nextTrackState = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's playlist instance
                    playlist = servicePlaylist;
                    audioService.nextTrackState = 0;
                    audioService.setAutoResume(false);
                    // The adapter is pointed at the service's instance too, so list highlights
                    // follow the object that playback advances.
                    RecyclerView.Adapter adapterFromRv = recyclerView.getAdapter();
                    if (adapterFromRv != null) {
                        ((AudioListAdapter) adapterFromRv).setPlaylist(playlist);
                    }
                }
            }

            // Update shuffle and repeat icons
            updateShuffleIcon(getPlaylistMode());
            // Both icons show the modes stored in preferences, not those of either playlist,
            // because getPlaylistMode and getRepeatMode read preferences first.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared. audioService keeps its last reference, and
            // serviceBinding stays as it was.
            serviceBound = false;
        }
    };

    // Blinking indicator controller
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time label between visible and invisible;
            // BlinkController decides the timing. stopBlinking forces the label visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reposts itself each second while the service plays. Every
            // updatePlaybackUi call made during playback posts another run as well.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        // Here currentPosition is -1. SeekBar clamps progress below 0 to 0, and
                        // the label shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating progress-bar as long as the service is playing
                    if (audioService.isPlaying()) {
                        // Posting through the view uses its handler, and the chain ends on the
                        // first run after isPlaying turns false.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year) uri" inside R.string.listening_to, skipping empty parts
     * and the brackets when all three are empty. For example, title "Song", no album, artist
     * "Ann", year "1999" gives "Song (Ann, 1999)", and a shareable uri u makes it "Song (Ann,
     * 1999) u". A null track gives the format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem track) {
        String itemTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                itemTitle = title;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Add track info to title
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasAlbum) {
                        itemTitle = itemTitle + album;
                        if (hasArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle = itemTitle + artist;
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle = itemTitle + year;
                    }
                    itemTitle = itemTitle + ")";
                }
                // Append the track URI
                if (track.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + track.uri;
                }
            } else {
                // Untitled items skip the tags and use the raw uri, whether or not it is
                // shareable.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    itemTitle = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * type doubles as the runtime permission request code, so onRequestPermissionsResult can map
     * the answer back to a sound type. Type and position are stored before asking, because that
     * callback reads pendingTrackIndex rather than receiving it.
     */
    private void setTrackAsSoundWithPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        // The system-settings permission is handled separately by canWriteSettings and
        // requestWriteSettingsPermission.
        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With storage permission already granted, the sound is set at once and no callback
        // follows.
        if (ContextCompat.checkSelfPermission(this,
                storagePermission) != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true when the user has denied before without blocking further
            // prompts. In that case an explanation comes first; otherwise the system prompt is
            // shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    storagePermission)) {
                // Request permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Positive requests the permission with the stored type as request code.
                        // Any other button resets the pending data, since no result callback will
                        // follow.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                    Audio371668.this,
                                    new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Permission dialog canceled
                            // - reset pending permission data
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Permission dialog canceled
                        // - reset pending permission data
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult with type as the request code,
                // and that handler clears the pending fields.
                ActivityCompat.requestPermissions(this, new String[] {
                        storagePermission
                }, type);
            }
        } else {
            // Permission is granted
            switch (type) {
            // A type other than the three REQUEST_* values sets nothing, but still reaches the
            // reset below.
            case REQUEST_RINGTONE:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // No permission callback happens on this path, so the pending data is cleared here.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is in milliseconds. The manager broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * The latter triggers expandPlaylist in the receiver.
     */
    private void loadPlaylist(long maxAge) {
        // Start playlist manager service
        Intent i = new Intent(
                "com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.action.LOAD",
                null, this, Audio371668_PlaylistManager.class);
        // Load, expand and save all pass the same file name, which ties the three manager actions
        // to one stored file.
        i.putExtra(
                "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME",
                "Audio371668_playlist.json");
        i.putExtra(
                "com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        // startService returns at once. The outcome arrives only through the broadcasts handled by
        // PlaylistManagerReceiver, which is registered between onStart and onStop.
        startService(i);
    }

    /**
     * Can be reached from a background task callback, hence the post to the UI handler.
     * pendingTask is cleared first, so cancelling the progress dialog later finds no task to
     * cancel. Album, artist and year are blanked because streams only supply the info block.
     */
    void showTrackInfo(final AudioItem track,
            final PlaylistItemResult info) {
        // Dialog is done loading, clear progress dialog info
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Hide progress dialog
                    removeDialog(DIALOG_PROGRESS);

                    String newline = System.getProperty("line.separator");

                    String shoutcastInfo;
                    // The result is compared by reference with what empty() returns. Any other
                    // result object fills the listener block, even one with blank fields.
                    if (info != null && info != PlaylistItemResult.empty()) {
                        // Show title from ShoutCast metadata
                        String infoTitle = info.getSongTitle();
                        // The song title is added below a blank line. For example, item title
                        // "Radio" with song "Tune" gives "Radio", two line breaks, then "Tune".
                        // The value is used without a null check.
                        if (infoTitle.length() > 0) {
                            trackInfoTitle = track.title + newline + newline
                                    + infoTitle;
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Status non-zero reads as online. The block then lists listeners (current
                        // and unique), peak, maximum and bitrate, one per line.
                        shoutcastInfo = getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new details dialog opens at the top rather than at the offset saved for a
                    // previous item.
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    // Every trackInfo* field must be set before this call, because onPrepareDialog
                    // copies them into the views during it.
                    showDialog(DIALOG_TRACK_DETAILS);
                }
            });
        }
    }

    // Clears the pending track info request once its result has arrived
    void clearTrackInfo() {
        // Unlike the progress dialog's cancel, this only drops references and does not cancel the
        // task.
        pendingTask = null;
        trackInfoItem = null;
    }

    // Pushes the trackInfo* fields into the track details views while that dialog shows:
    // showDialog on a managed dialog runs onPrepareDialog again
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(DIALOG_TRACK_DETAILS);
        }
    }

    // Prepares the track details dialog for a new item, scrolled to the top
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Updates the shuffle indicator to match the playlist mode
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode) {
        // Only SEQUENTIAL and the default case reset the drawable. SHUFFLE keeps the current
        // drawable and changes only the tint to activeColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                // Any other mode gets the inactive look and returns before the shared tint below.
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the playlist mode, saves it and shows an optional message
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message) {
        // The local and service playlists are updated separately. The service copy is shuffled
        // again only when sharesOrderWith says it does not follow the local order, or when there
        // is no local playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously on the UI thread. The stored value is what getPlaylistMode
        // returns from then on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf in getPlaylistMode. Renaming
                // a Playlist.PlaylistShuffleMode constant makes an old stored value throw there.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Updates the repeat indicator to match the repeat mode
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
        // drawable and differ only by tint, inactive versus active.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the repeat mode, saves it and shows an optional message
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message) {
        // Unlike shuffle, repeat reaches the service through setRepeatMode, not by writing to its
        // playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf in getRepeatMode. The same
                // renaming rule applies to Playlist.PlaylistRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing the dialog without a button goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Shows the pause button while playing the current playlist, else the play button
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and is on this activity's
        // playlist.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        // Each button is looked up once and then cached. After every call exactly one of the two
        // that exist is visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Returns true if the URL differs from the last one that returned bad HTML
    private boolean isNewStreamUrl(String url) {
        // A null url counts as not new, so no fetch starts for it. For example, with
        // lastBadStreamUrl null, "u" is new; after "u" has failed, it is not.
        return (url != null && !url.equals(lastBadStreamUrl));
    }

    /**
     * Opens the system screen for this package. The outcome arrives in onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which resumes from the stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data URI carries the literal package name, which picks the app whose
                    // toggle the system screen shows.
                    intent.setData(Uri.parse("package:com.obvavik.sayyedmetwali"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Reset pending permission data
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                // Reset pending permission data
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Links the service's playlist with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs after a load or expansion has replaced the local list. If the service holds the
        // same object as playlist, or a list isSamePlaylist matches, the new list takes the
        // service's current position and player state and becomes the service's playlist. An
        // unrelated service playlist makes the method return without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service index is 3, but item 3 is not the service's current
                    // item. The new list is searched first by reference, then by uri; a match at 5
                    // makes 5 its current index.
                    int position = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it points at the same item the service
                    // reports as current. A -1 or a mismatch triggers the search.
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position),
                                    audioService.getCurrentItem())) {
                        // Current track is not selected or is incorrect. Search for it.
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            position = newPlaylist.indexOf(serviceTrack);
                            if (position == -1) {
                                // Not found by reference, search by URI
                                position = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // If the track is not found, the position stays -1 and the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Match the player state in the service
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.nextTrackState = 0;
        }
    }

    /**
     * One Toast is reused, so repeated taps replace the text instead of queueing several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The toast is created with empty text; setText then replaces the text on each
                // call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means "no color": the toolbar theme's text color is used, or the previous activeColor if
     * the theme has none. As an int, -1 is also opaque white 0xFFFFFFFF, so that exact color is
     * treated as "no color". The inactive color is derived from the active one when a toolbar
     * theme exists.
     */
    private void applyColors(int colorVibrantLightDark) {
        if (colorVibrantLightDark == -1) {
            // No color specified, use toolbar theme text color
            int themeRes = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            activeColor = colorVibrantLightDark;
        }
        // Inactive starts as a copy of active and is softened only when a toolbar theme exists.
        // Without one, both tints are equal.
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeRes),
                    activeColor);
        }
        // Update UI elements
        // Play button
        ImageView playButtonView = ((ImageView) findViewById(R.id.play));
        // Play, pause, prev, next, the title and both time labels take activeColor. The two mode
        // indicators start with inactiveColor until updateShuffleIcon and updateRepeatIcon retint
        // them by mode.
        if (playButtonView != null) {
            playButtonView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Pause button
        ImageView pauseButtonView = ((ImageView) findViewById(R.id.pause));
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Track title
        TextView txtTitleView = ((TextView) findViewById(R.id.track_title));
        if (txtTitleView != null) {
            txtTitleView.setTextColor(activeColor);
        }
        // Current time
        TextView currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        // Previous
        ImageView prevView = ((ImageView) findViewById(R.id.prev));
        if (prevView != null) {
            prevView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Next
        ImageView nextView = ((ImageView) findViewById(R.id.next));
        if (nextView != null) {
            nextView.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Shuffle indicator
        ImageView shuffleView = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Repeat indicator
        ImageView repeatView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        // Total time
        TextView totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones only. The actual write happens in SetRingtoneService.
     */
    private void setTrackAsSound(int position, int type) {
        // Without mounted external storage, the failure toast names the sound type through
        // getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get track info
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // getSoundTypeName throws for anything but the three RingtoneManager types.
                    // Only those three reach this method from the switch and permission callbacks.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type travel as extras.
                    // The write itself then runs outside this activity.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Sets the total time text
    private void setTotalTimeText(String totalTimeText) {
        // Looked up lazily like the other cached views; a missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Sets the selection before reading the adapter. An out-of-range position then shows as no
     * item and returns silently. Without a service instance nothing is started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapterFromRv = (AudioListAdapter) recyclerView
                .getAdapter();
        AudioItem item = adapterFromRv != null
                ? (AudioItem) adapterFromRv.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // Set service playlist
            audioService.setPlaylist(playlist);
            audioService.nextTrackState = 0;
            // Play the selected item from the playlist
            audioService.setAutoResume(false);
            // The play intent carries the index and goes through startService. When the service is
            // not yet bound, the same intent is used to bind it.
            Intent i = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            i.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", position);
            startService(i);
            // Clear previous track title
            trackTitleView = null;
            // Bind the service if necessary
            if (!serviceBound) {
                // Marks a bind in flight, so onStart does not call bindService a second time.
                serviceBinding = true;
                bindService(i,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: no connection callback will come, so the UI is refreshed here.
                updatePlaybackUi();
            }
        }
    }

    // Sets the current time text
    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    // Gets a name for the specified ringtone type
    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to display names for failure toasts.
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * statusText is kept for onSaveInstanceState and for the "no track" comparisons in the
     * receivers.
     */
    private void setTrackTitle(String title) {
        // Save the status text so it can be restored
        statusText = title;
        // The view is cached. Setting trackTitleView to null, as playTrack and onStop do, forces a
        // new lookup on the next call.
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist object must be handed to the manager before startService, because the service
     * reads it from the static slot. The builder has no tracks; the manager fills it from the
     * resource arrays and saves it afterwards.
     */
    private void expandPlaylist() {
        // Start playlist manager service
        Intent i = new Intent(
                "com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio371668_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same name string is used in onCreate's direct build.
        builder.name = "Audio371668/playlist_839375_350134_371668";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        // Modes come from preferences, so the rebuilt list keeps the user's shuffle and repeat
        // choices.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio371668_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra(
                "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio371668_track_files);
        i.putExtra(
                "com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio371668_track_titles);
        i.putExtra(
                "com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio371668_track_descriptions);
        i.putExtra(
                "com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio371668_track_types);
        i.putExtra(
                "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME",
                "Audio371668_playlist.json");
        // With this flag the manager also writes the expanded list to the file, so the next load
        // can read it.
        i.putExtra(
                "com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Hidden again on PLAYLIST_EXPANDED or ERROR_EXPANDING, and in onStop.
        showRefreshProgress();
    }

    // Updates list using current playlist object
    private void refreshList() {
        // The adapter is created once, with this activity as item-click and context-menu listener.
        // Later calls only swap its playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio371668));
        } else {
            RecyclerView.Adapter adapterFromRv = recyclerView.getAdapter();
            if (adapterFromRv != null) {
                ((AudioListAdapter) adapterFromRv).setPlaylist(playlist);
            }
        }
        // Restore the list to its previous state
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Position saved by saveListState, or 0 when nothing has been saved yet.
            int index = prefs.getInt("listIndex", 0);
            // Scroll to previously visible position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The file name is fixed rather than derived from this class. Modes saved here are shared with
     * any code using the same name. List position uses getPreferences instead, which is keyed
     * to the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getString defaults to OFF, so the fallbacks below are reached only when getPrefs returns
     * null.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.PlaylistRepeatMode.OFF.name());
            // The name stored by setRepeatMode is turned back into the enum constant here.
            result = Playlist.PlaylistRepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * getString defaults to SEQUENTIAL, so the fallbacks below are reached only when getPrefs
     * returns null.
     */
    private Playlist.PlaylistShuffleMode getPlaylistMode() {
        Playlist.PlaylistShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            result = Playlist.PlaylistShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * A -1 from the layout manager, meaning no fully visible row as with an empty list, is saved
     * as 0 so refreshList can scroll to it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save previously visible item
                    editor.putInt("listIndex", index);
                    // commit writes before onPause returns, so the position is stored even if the
                    // process ends soon after.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service and the playlist both exist and isSamePlaylist matches, whatever the
     * player state. A paused or stopped service on this list also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null
                ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);
    }

    /**
     * Below API 23 the system-settings write permission is granted at install, so it is always
     * reported as available.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE disables the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before onCreateOptionsMenu has run there is no menu item. The request is remembered and
     * replayed there, and survives recreation through EXTRA_REFRESH_PROGRESS.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears a pending start, so a spinner requested before the menu existed is dropped when
     * onStop runs.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressStartPending = false;
    }

    /**
     * The seek bar is looked up on every call because onStop nulls it. When the service is missing
     * or playing another playlist, the controls are reset to the "no track" state and the method
     * returns early.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Checked before anything reads the service, so the remaining branch can use
            // audioService without a null check.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                // Disable seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Update play button
                updatePlayPauseButtons(false);
                // Reset time indicators
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Set track title
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraw the list to remove the current item indicator
                RecyclerView.Adapter adapterFromRv = recyclerView.getAdapter();
                if (adapterFromRv != null) {
                    adapterFromRv.notifyDataSetChanged();
                }
                return;
            }
            // Enable seek bar
            seekBar.setEnabled(true);
            // Get the current state of the service
            if (audioService.hasCurrentTrack()) {
                // Set maximum progress to total audio time
                seekBar.setMax(audioService.getDuration());
                // If track title is empty, set it now.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    // The service text replaces the title only when no title is shown yet or it
                    // reads "no track", so an error title set by the receiver stays.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Show current progress
                String currentPositionText;
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentPositionText = TimeFormat.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentPositionText = "0:00";
                }
                setCurrentTimeText(currentPositionText);
                int totalTime = audioService.getDuration();
                // The same variable is reused for the total time. A -1 duration shows as 0:00, as
                // the position does.
                currentPositionText = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
                setTotalTimeText(currentPositionText);
                // If service is playing, restart progress updates
                if (audioService.isPlaying()) {
                    // Restarts the self-rescheduling progressUpdater, which stops by itself once
                    // the service is no longer playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Clear current progress
                seekBar.setProgress(0);
            }
            // Allow user to seek within current song
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // fromUser excludes setProgress calls made by this class, so only the user's drags
                // and taps reach the service.
                public final void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser) {
                    // Handle user seeking forward/backward through the track
                    if (fromUser && audioService != null) {
                        // Seeking is sent to the service only when it is on this playlist. The
                        // time label still follows the thumb in either case.
                        if (isCurrentPlaylistPlaying()) {
                            // Move to new position
                            audioService.seekTo(progress);
                        }
                        // Update the current time
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // Not used
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                    // Not used
                }
            });
            // Set playing to match real-time state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is put in the manager's static slot before startService, as with
     * expansion; a null playlist is handed over unchanged.
     */
    private void savePlaylist() {
        // Start playlist manager service
        Intent i = new Intent(
                "com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.action.SAVE",
                null, this, Audio371668_PlaylistManager.class);
        i.putExtra(
                "com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME",
                "Audio371668_playlist.json");
        // Hand the playlist to the playlist manager to be saved
        Audio371668_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void stopBlinking() {
        // Nothing happens until currentTimeView has been looked up once, neither the stop nor the
        // visibility reset.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored before any playlist or adapter access.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * The row position is used as the menu item id, and onContextItemSelected reads it back as the
     * playlist index. The group id selects the action.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu,
            int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        // Get the menu info
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            // The track info entry appears only when the item exists. The sound and share entries
            // are added either way.
            menu.setHeaderTitle(audioItem.title);
            // Add menu items
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is left out on devices whose phone type is none, matching the check
        // in setTrackAsSound.
        if (ringtoneMenuEnabled && hasTelephony()) {
            // Add menu items
            menu.add(GROUP_CONTEXT_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(GROUP_CONTEXT_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(GROUP_CONTEXT_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(GROUP_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio371668_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Up navigation uses only the first name in this array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The style is always "material" here, so Up depends only on whether the theme resolves
        // colorPrimary.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Returning true keeps the title bar; AndromoActivity requests FEATURE_NO_TITLE only when
        // this is false.
        return true;
    }

    /**
     * The settings screen reports no grant in resultCode, so canWriteSettings is checked again. On
     * success the flow continues into setTrackAsSoundWithPermission, which may still ask for the
     * storage permission.
     */
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // These fields are not part of the saved state. After recreation they read -1, and
                // nothing resumes.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class also sees every result, including REQUEST_CODE_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play always loads this screen's list into the service before starting, taking over
            // from any other playlist. Without a bound service the tap does nothing.
            if (audioService != null) {
                // Set service playlist
                audioService.setPlaylist(playlist);
                audioService.nextTrackState = 0;
                // Play the selected item from the playlist
                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX",
                        trackIndex);
                i.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
                startService(i);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service whatever playlist it holds.
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, prev/next only move the local selection and
            // redraw the list. Playback is not changed.
            if (isCurrentPlaylistPlaying()) {
                // isCurrentPlaylistPlaying is true only with a non-null audioService, so the
                // service is used here without its own check.
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapterFromRv = recyclerView.getAdapter();
                    if (adapterFromRv != null) {
                        adapterFromRv.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapterFromRv = recyclerView.getAdapter();
                    if (adapterFromRv != null) {
                        adapterFromRv.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Reads the stored mode, so each tap flips what preferences say. Any mode other than
            // SEQUENTIAL switches to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.PlaylistRepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index set in onCreateContextMenu. NO_ID means the item did
     * not come from that menu. Groups not listed fall through to the superclass. Handled groups
     * return true even when nothing was done.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // Determine the ID of the item that was selected
        int id = item.getItemId();
        if (id == View.NO_ID) {
            return super.onContextItemSelected(item);
        }
        int grp = item.getGroupId();
        if (grp == GROUP_TRACK_INFO) {
            // Show the details for the specified track
            if (playlist != null) {
                // Get the menu info
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    // Metadata is loaded when the progress dialog is shown
                    trackInfoItem = audioItem;
                    // Opening the progress dialog runs onPrepareDialog, which starts the fetch for
                    // trackInfoItem.
                    showDialog(DIALOG_PROGRESS);
                }
            }
        } else if (grp == GROUP_CONTEXT_RINGTONE) {
            if (ringtoneMenuEnabled) {
                // Write-settings is checked first. Only with it does the flow go on to the storage
                // permission in setTrackAsSoundWithPermission.
                if (canWriteSettings()) {
                    // Go ahead and set the ringtone
                    setTrackAsSoundWithPermission(
                            REQUEST_RINGTONE, id);
                } else {
                    // Request write settings permission
                    requestWriteSettingsPermission(
                            REQUEST_RINGTONE, id);
                }
            }
        } else if (grp == GROUP_CONTEXT_NOTIFICATION) {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    // Go ahead and set the notification sound
                    setTrackAsSoundWithPermission(
                            REQUEST_NOTIFICATION, id);
                } else {
                    requestWriteSettingsPermission(
                            REQUEST_NOTIFICATION, id);
                }
            }
        } else if (grp == GROUP_CONTEXT_ALARM) {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    // Go ahead and set the alarm sound
                    setTrackAsSoundWithPermission(
                            REQUEST_ALARM, id);
                } else {
                    // Request write settings permission
                    requestWriteSettingsPermission(
                                REQUEST_ALARM, id);
                }
            }
        } else if (grp == GROUP_CONTEXT_SHARE) {
            if (shareMenuEnabled) {
                Intent i = null;
                if (playlist != null) {
                    AudioItem track = playlist.getItem(id);
                    if (track != null) {
                        String songInfo = buildNowPlayingText(track);
                        if (songInfo.length() == 0) {
                            songInfo = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, fallbackTitleRes));
                        }
                        // Plain-text share through the system chooser flow, built the same way as
                        // the menu's share action.
                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, songInfo);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (i != null) {
                    startActivity(i);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs the setContentView() hook, so every findViewById below sees the
        // audio_main layout.
        super.onCreate(savedInstanceState);

        // Create local broadcast receiver manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio371668_activity_title);

        // Inflate the controls panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls panel sits behind a ViewStub. NO_ID keeps the id of the inflated root, so
        // the controls' own ids stay findable.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set control listeners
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // List view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView itself, so layout passes can skip measuring
        // it again.
        recyclerView.setHasFixedSize(true);

        // Layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a pending track info request was restored
        boolean trackInfoRequestRestored = false;

        // Dialog info
        if (fallbackTitleRes == -1) {
            // The check makes this run only while the field still holds -1.
            fallbackTitleRes = AppUtils.getAppNameId(this);
        }

        // Restore the saved state, if any
        if (savedInstanceState != null) {
            // The dialog and loading state are restored before the playlist decision below, which
            // reads showingTrackInfo and trackInfoRequestRestored.
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACKINFO);
            lastBadStreamUrl = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACKINFO);
            trackInfoRequestRestored = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown before the service binds; updatePlaybackUi may replace
                // it later.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(EXTRA_REFRESH_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_EXPANDABLE_LIST);
        }

        // When the manager is idle, a non-expandable playlist is built synchronously from resource
        // arrays. An expandable one is loaded in the background and arrives through
        // PlaylistManagerReceiver.
        if (!Audio371668_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio371668_track_types,
                            R.array.Audio371668_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. 0 is passed when a track info
                // dialog or a pending info request was restored.
                long maxAge = (!showingTrackInfo && !trackInfoRequestRestored)
                        ? 1000L * 60L * 60L * 24L  // 24 hour
                        : 0L;
                // The result arrives later through PlaylistManagerReceiver; until then playlist
                // stays null and the list has no adapter.
                loadPlaylist(maxAge);
            } else {
                // Create the playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio371668/playlist_839375_350134_371668";
                // addTracks returns the builder, which is reassigned before the modes are set on
                // it.
                builder = builder.addTracks(this,
                        R.array.Audio371668_track_files,
                        R.array.Audio371668_track_titles,
                        R.array.Audio371668_track_descriptions,
                        R.array.Audio371668_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // Build list from playlist object
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept. Only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                // Get the original playlist type setting
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio371668_track_types,
                                R.array.Audio371668_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A load in progress shows no spinner; only an expansion does.
            if (Audio371668_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the toolbar theme's colors to the controls
        applyColors(-1  /* use toolbar text color */);
    }

    /**
     * Managed dialogs are cached by id. removeDialog is used elsewhere so the next showDialog
     * builds a fresh instance and trackInfoView points at the visible layout.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_PROGRESS:
            // Create a ProgressDialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, since the metadata tasks report no progress.
            progressDialog.setIndeterminate(true);
            // Cancelling only acts while a task is pending. The task is cancelled and the pending
            // item dropped, so onSaveInstanceState will not restore a load the user abandoned.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        // Clear pending item
                        trackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            // The cancel listener set above is the only way a running fetch is stopped from this
            // dialog.
            return progressDialog;
        case DIALOG_TRACK_DETAILS:
            LayoutInflater li = LayoutInflater.from(this);
            // The field is replaced each time this dialog is built, so it always points at the
            // newest details layout.
            trackInfoView = li.inflate(
                    R.layout.audio_track_info, null);

            // Set the custom dialog components
            return new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public final void onClick(
                                        DialogInterface dialog, int which) {
                                    // Either way of closing clears the flag, so
                                    // onSaveInstanceState stops saving the scroll offset.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * This runs after onCreate, so a spinner request stored in progressStartPending is replayed
     * here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the menu inflater
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set or remove the Share action item
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // With shareActionEnabled the share item is forced onto the bar with its icon;
                // otherwise it is removed from the menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get the Refresh action item
        if (needRefreshAction) {
            // Save a reference to the refresh action
            refreshItem = menu.findItem(R.id.refresh);
            // showRefreshProgress clears progressStartPending once refreshItem exists.
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            // Clear the refresh action item reference and remove the item
            // from the menu
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument variant with flag false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    protected void onDestroy() {
        // A running metadata task is cancelled and the pending item dropped. The service is not
        // unbound here, because onStop does that.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. The shuffle items set it false after acting, so the base class also
        // receives them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is saved first, so refreshList can scroll back to it when the
            // expanded list arrives.
            case R.id.refresh:
                // Save the track list state
                saveListState();
                // Download the updated playlist file and
                // expand it into the current tracks list
                expandPlaylist();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat items act only with a playlist; without one they pass to the base
                    // class.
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Text sources in order: the service's now-playing text plus a shareable uri, then
                // the selected list item, then the application name. The service branch runs
                // whatever playlist the service holds.
                String songTitle = "";
                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    // Use the now playing text from the service
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        songTitle = getString(
                                R.string.listening_to,
                                nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (songTitle.length() > 0) {
                                songTitle = songTitle + " ";
                            }
                            songTitle = songTitle + currentItem.uri;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // Get the currently selected item in the list
                    AudioItem track = playlist.getCurrentItem();
                    // Build the intent
                    songTitle = buildNowPlayingText(track);
                }
                if (songTitle.length() == 0) {
                    songTitle = getString(R.string.listening_to,
                            AppUtils.getAppName(this, fallbackTitleRes));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, songTitle);
                startActivity(i);
                break;
            default:
                handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void onPause() {
        // Saved on every pause, so refreshList can restore the position after a return or a
        // rebuild.
        super.onPause();

        // Save the list state
        saveListState();
    }

    /**
     * Managed dialogs call this on every showDialog, and again when a dialog is re-shown after
     * recreation. Preparing DIALOG_PROGRESS is therefore what starts the metadata load for
     * trackInfoItem, including an item restored from saved state.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, rule and text are shown or hidden together, depending on whether
        // its field is non-empty. For example, after showTrackInfo, artist, album and year are
        // empty, so only title, stream status and description can appear.
        if (id == DIALOG_TRACK_DETAILS
                && showingTrackInfo && trackInfoView != null) {
            // Set title
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title text.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Set artist
            View headingDivider;
            View headingDividerLine;
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            headingDivider = trackInfoView.findViewById(R.id.artist_heading);
            headingDividerLine = trackInfoView.findViewById(R.id.artist_line);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.VISIBLE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.GONE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set album
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            headingDivider = trackInfoView.findViewById(R.id.album_heading);
            headingDividerLine = trackInfoView.findViewById(R.id.album_line);
            // Same show-or-hide rule as the artist section.
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.VISIBLE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.GONE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set year
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            headingDivider = trackInfoView.findViewById(R.id.year_heading);
            headingDividerLine = trackInfoView.findViewById(R.id.year_line);
            // Same rule for the year section.
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.VISIBLE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.GONE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set ShoutCast info
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            headingDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
            headingDividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
            // Same rule for the stream status block built by showTrackInfo.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.VISIBLE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.GONE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Set description
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            headingDivider = trackInfoView.findViewById(R.id.description_heading);
            headingDividerLine = trackInfoView.findViewById(R.id.description_line);
            // Only this section restores the scroll offset, and only when it has text.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.VISIBLE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Back up to stored position
                    final ScrollView scroll = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    // Posted so the scroll runs after the dialog is laid out. An immediate
                    // scrollTo would act on an unmeasured view and be lost.
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingDivider != null) {
                    headingDivider.setVisibility(View.GONE);
                }
                if (headingDividerLine != null) {
                    headingDividerLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Load the metadata for the pending track
            final AudioItem track = trackInfoItem;
            // A null trackInfoItem goes to the else branch at the end, which reports that there is
            // no track.
            if (track != null) {
                // Start task
                if (track.type.isLiveStream()) {
                    // A stream whose status page failed before (lastBadStreamUrl, kept by Audio371668_MetadataLoadCallback) is not
                    // asked again.
                    if (isNewStreamUrl(track.uri)) {
                        // trackInfoItem stays set while the task runs, so onSaveInstanceState can
                        // save the request.
                        trackInfoItem = track;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
                                new Audio371668_MetadataLoadCallback(this, track));
                        pendingTask = metadataFetchTask;

                        // Start asynchronous task
                        metadataFetchTask.execute(new String[] {
                                track.uri
                        });
                        return;
                    }

                    // Show the track info without stream metadata
                    showTrackInfo(track, PlaylistItemResult.empty());
                    return;
                }
                // Non-stream items share one callback type, whether they are read as assets or by
                // uri.
                trackInfoItem = track;
                // Shared callback for the metadata tasks; they deliver on the UI thread
                Audio371668_FileInfoCallback trackInfoCallback = new Audio371668_FileInfoCallback(this, track);
                // Assets go through an AssetFileDescriptor rather than a URI. A non-empty playlist
                // folder is prefixed, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (track.isAsset()) {
                    // Local file - use special method
                    final FileMetadataTask task = new FileMetadataTask(trackInfoCallback);
                    pendingTask = task;
                    try {
                        // Package resource - use assets
                        String trackUri = track.uri;
                        // A dialog restored while the playlist still loads has no playlist yet.
                        if (playlist != null && playlist.folder != null
                                && !"".equals(
                                        playlist.folder)) {
                            // Prepend the playlist folder
                            trackUri = playlist.folder
                                    + '/' + trackUri;
                        }
                        // openFd works only for uncompressed assets. A compressed or missing asset
                        // throws and lands in the catch below.
                        AssetFileDescriptor afd = getAssets().openFd(trackUri);

                        // Start the background task
                        task.execute(new AssetFileDescriptor[] {
                                afd
                        });
                    } catch (IOException e) {
                        // The failed task is never executed. Both pending fields are cleared so a
                        // later cancel or recreation finds nothing to resume.
                        e.printStackTrace();
                        pendingTask = null;
                        // Clear pending item
                        trackInfoItem = null;
                        if (handler != null) {
                            // Show the basic track info
                            handler.post(new Audio371668_FileOpenFailedRunnable(this, track));
                        }
                    }
                    return;
                }
                // Items that are neither streams nor assets are read by uri.
                AudioInfoTask task = new AudioInfoTask(trackInfoCallback);
                pendingTask = task;

                // Start asynchronous task
                task.execute(new String[] {
                        track.uri
                });
            } else if (handler != null) {
                // No track to show: close the progress dialog and say so
                handler.post(new Audio371668_NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked to match the stored modes each time the menu is about to
        // show.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem modeItem = shuffleModeMenu.findItem(
                        getPlaylistMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the repeat-off item.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                }
                MenuItem modeItem = repeatModeMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes equal the REQUEST_* types passed in setTrackAsSoundWithPermission. An empty
     * grantResults array, which the platform sends when the request is interrupted, counts as
     * denied.
     */
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Handle permission grants by requestCode; or,
        // in the case of denied permissions, do nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was stored before the request; the callback does not carry
                    // the position.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to the base class, but the pending fields are still reset
                // below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whether permission was granted or denied, reset pending permission data now
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * An expanded but unsaved playlist is expanded again. A saved one is reloaded if it is no
     * older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists were built once in onCreate and are not reloaded here.
        if (playlistExpandable) {
            PlaylistStatus status = Audio371668_PlaylistManager.readStatus(this);
            // The status comes from the manager; any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L  // 24 hour
                        );
            }
        }
    }

    /**
     * The scroll offset is written only while the details dialog is showing. onCreate reads it
     * back with a default of 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the pending track info item so it can be
        // retrieved when the activity is recreated.
        if (trackInfoItem != null) {
            // Saved only while a fetch is pending. onCreate reads its presence as a restored
            // request and loads the playlist with max age 0.
            outState.putParcelable(EXTRA_GETTING_TRACKINFO, trackInfoItem);
        }
        // Saved even when null, so a recreated screen keeps skipping a stream that failed before.
        outState.putString(EXTRA_LAST_BAD7_HTML, lastBadStreamUrl);

        // Save other properties
        outState.putBoolean(EXTRA_SHOWING_TRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollable = trackInfoView.findViewById(R.id.scrollview);
            if (scrollable != null) {
                trackInfoScrollY = scrollable.getScrollY();
                outState.putInt(EXTRA_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_REFRESH_PROGRESS, progressStartPending);
        outState.putBoolean(EXTRA_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(EXTRA_EXPANDABLE_LIST, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * serviceBound and serviceBinding together prevent a second bind while one is in flight. The
     * receivers are registered with the local broadcast manager and are paired with the unregister
     * calls in onStop.
     */
    protected void onStart() {
        super.onStart();

        // Bind the playback service if it isn't bound
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind the service, and start if necessary
            Intent playbackIntent = new Intent(
                    "com.obvavik.sayyedmetwali.audio.action.START",
                    null, this, AudioService.class);
            playbackIntent.putExtra(
                    "com.obvavik.sayyedmetwali.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE starts the service if it is not running; the START action is
            // delivered with the bind intent.
            bindService(playbackIntent,
                    playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.obvavik.sayyedmetwali.broadcast.ERROR");
            // Adding DEFAULT to the filter lets intents both with and without that category match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        // Create the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
            }
        }
        // Update the playback UI
        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved on stop unless the manager reports it already saved. Cached
     * views are dropped because onStart and updatePlaybackUi look them up again.
     */
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio371668_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so two writes to the same file are
            // not started.
            savePlaylist();
        }
        // Unbind the audio service
        if (serviceBound) {
            // Unbinding clears both flags, so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Release the service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Release the playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Release references
        trackTitleView = null;
        // Dropped so a stopped screen holds no seek bar; updatePlaybackUi looks it up again.
        seekBar = null;
        // Stop the refresh animation
        hideRefreshProgress();
    }

    /**
     * The hook AndromoActivity.onCreate calls. audio_main must contain the recycler id, which
     * onCreate uses without a null check.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the four playlist manager broadcasts registered in onStart. LocalBroadcastManager
     * delivers them on the main thread, so views and fields are touched directly.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // This is computed before the local playlist is replaced, so it compares the
                // service with the list this activity was showing until now. The service is
                // updated later only if it had no playlist or was holding that old list. A
                // different playlist playing in the service is left alone.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                                ? true : audioService.getPlaylist().isSamePlaylist(playlist));
                // Restore individual modes
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap and written onto the new list, so modes stored in
                // a loaded file never override the stored preferences.
                Playlist.PlaylistShuffleMode playlistMode = getPlaylistMode();
                // The manager passes the result through a static slot, not the intent. A null
                // result leaves the current list and the service unchanged.
                Playlist newPlaylist = Audio371668_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore individual modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist may already hand the new list to the service; the
                    // updateService step below then sets it again.
                    syncServicePlaylist(playlist);
                    // Build list from playlist object
                    refreshList();

                    // Update shuffle and repeat icons
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the full playlist
                    savePlaylist();
                    // Refresh combined playlist to service
                    if (updateService) {
                        // updateService was computed from the old local list, so audioService is
                        // known non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackState = 0;
                    }
                    // Update the main UI
                    updatePlaybackUi();
                    // Repeats the blink start from onServiceConnected, for a service already
                    // paused on the newly loaded list.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            // Paused - blink the current time
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same rule as for PLAYLIST_LOADED: evaluate against the old local playlist before
                // it is overwritten below.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                                ? true : audioService.getPlaylist().isSamePlaylist(playlist));
                // Restore individual modes
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio371668_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore individual modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    // Build list from playlist object
                    refreshList();

                    // Update shuffle and repeat icons
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Refresh combined playlist to service
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackState = 0;
                    }
                }
                // Runs even when no playlist was delivered, so the spinner never stays after an
                // expansion.
                hideRefreshProgress();
            } else if ("com.obvavik.sayyedmetwali.Audio371668.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // Statuses other than ERROR_EXPANDING leave the spinner as it is.
                String statusValue = intent.getStringExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws on an unknown status name. Only a failed expansion needs the
                    // spinner hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshProgress();
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored while the service is on another playlist, so this screen never
     * shows another list's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the four service broadcasts registered in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handle tasks only if the service is playing the current playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.STATE");
                // valueOf throws on a missing or unknown state name. The STATE_CHANGED broadcast
                // must always carry a valid AudioService.PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Each state sets its buttons and blink, and the list is redrawn after the switch.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // Set track title
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Set buttons
                        updatePlayPauseButtons(true);
                        // Preparing and Playing both stop the blink, since only Paused uses it.
                        stopBlinking();
                        // Reset the progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through the full updatePlaybackUi, which also sets the
                        // duration and starts the progress chain.
                        updatePlaybackUi();
                        // Set buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Set buttons
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            // The paused position stays on the seek bar, and only the time label
                            // blinks.
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // Reset seek bar
                        if (seekBar == null) {
                            // The seek bar may be null after onStop, so it is looked up again
                            // before the reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Set buttons
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Reset track title - set statusText
                        // to empty unless no track is selected
                        if (statusText != null
                                && !statusText.equals(
                                        getString(R.string.no_track))) {
                            // For example, statusText "Song" becomes empty, while a title equal to
                            // no_track is left unchanged.
                            setTrackTitle("");
                        }
                        break;
                }
                // The redraw lets rows move the current-item highlight to the new state.
                RecyclerView.Adapter adapterFromRv = recyclerView.getAdapter();
                if (adapterFromRv != null) {
                    adapterFromRv.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and resets the bar to the start.
                    int position = intent.getIntExtra("com.obvavik.sayyedmetwali.extra.SEEK_POSITION", 0);
                    // Update progress bar and elapsed time label
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed - set title
                String infoText = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While stopped, non-empty text is suppressed
                // unless the title currently shows "no track".
                if (infoText == null || infoText.length() == 0) {
                    // The title always shows something: an empty or missing text becomes the "no
                    // track" string.
                    infoText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(
                                        getString(R.string.no_track))) {
                    // Service is stopped: don't show status text unless
                    // there's no track
                    infoText = "";
                }
                setTrackTitle(infoText);
                return;
            } else if ("com.obvavik.sayyedmetwali.broadcast.ERROR".equals(action)) {
                // Show the error as the track title
                String errorMessage = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.ERROR_MESSAGE");
                // A missing message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
