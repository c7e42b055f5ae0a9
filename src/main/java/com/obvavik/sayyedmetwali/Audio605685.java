/*
 * Shows an audio playlist above a bar of player controls and leaves playback to AudioService,
 * which is bound in onStart and unbound in onStop. The playlist is built from the Audio605685
 * resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio605685_PlaylistManager, whose results arrive as local broadcasts to
 * PlaylistManagerReceiver. Service state reaches the UI through playerConnection,
 * AudioServiceReceiver and a one-second polling runnable, mostly gated by isPlayingCurrent.
 * Context menu actions set ringtones after permission round trips, share text, fetch track info
 * into managed dialogs and drive AudioCacheService. Shuffle and repeat modes persist in the
 * getPrefs file, and the list position persists in the activity's own preferences.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio605685 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {
    private static boolean DEBUG = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it,
     * with the "material" argument, whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;                                     // Cached toolbar color
    private String statusText;                                    // Text in the status area
    private AudioService audioService;                            // Reference to the audio service 
    private AudioServiceReceiver audioServiceReceiver;            // Audio service broadcast receiver object 
    private boolean cacheBound;                                   // Cache service is bound to the activity 
    private AudioCacheService audioCacheService;                  // Reference to the cache service 
    private SetRingtoneReceiver setRingtoneReceiver;              // SetRingtoneService broadcast receiver object
    private PlaylistManagerReceiver playlistManagerReceiver;      // PlaylistManager broadcast receiver
    private LocalBroadcastManager localBroadcastManager;          // Local broadcast manager
    private CacheSyncTask cacheTask;                              // Task for synchronizing cache with playlist
    private View trackInfoView;                                   // Track info dialog view
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures
     * it while the dialog is showing, onCreate restores it, and onPrepareDialog applies it.
     * showTrackInfo resets it to 0 so a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These text fields feed dialog 2 through onPrepareDialog. A null or empty field hides its
     * heading, line and text view, so showTrackInfo clearing artist, album and year to "" hides
     * those sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved as the parcelable "GettingTrackInfo" so a fetch that was running when the activity was
     * recreated can be started again by onPrepareDialog for dialog 3.
     */
    AudioItem pendingTrackItem;                                   // Item whose info is being fetched
    /**
     * Cancelled with interruption when the progress dialog is cancelled and in onDestroy, and
     * nulled by showTrackInfo and clearTrackInfo once a result arrives.
     */
    MetadataLoader metadataTask;                                  // Loader task for getting metadata
    /**
     * Declared volatile, so a read on the UI thread sees the latest write from any thread. It is
     * saved under "LastBad7Html" and compared by isNewStreamUrl to skip network queries for a
     * known bad address.
     */
    volatile String lastBadStreamUrl;
    private boolean playlistExpandable;                           // Playlist is expandable
    /**
     * Consumed at most once, by onServiceConnected or refreshList, which then set it back to
     * false; onCreate starts it at false.
     */
    private boolean autoPlayPending;                              // Start playing when playlist gets loaded 
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;                            // Set while the activity retains its instance
    protected RecyclerView recyclerView;                          // List of audio files 
    protected LinearLayoutManager layoutManager;                  // List layout manager 
    private MenuItem refreshMenuItem;                             // 'Expand playlist' menu item 
    private boolean progressWhenReady;                            // Start refresh animation when menu item is ready 
    private boolean needRefreshAction;                            // Create 'expand playlist' menu item 
    /**
     * Besides tracking the dialog, this flag makes onCreate load the playlist with a maximum age
     * of 0 instead of one day.
     */
    boolean showingTrackInfo;                                     // Track info dialog is being shown 
    private Playlist playlist;                                    // Playlist of items to play/download 
    private CacheHelper pendingSession;                           // Cleared when the cache service disconnects
    private SeekBar seekBar;                                      // Progress bar 
    private TextView currentTimeView;                             // Current position text 
    private TextView totalTimeView;                               // Total duration text 
    private TextView titleView;                                   // Current track name 
    private ImageButton playButton;                               // Play button 
    private ImageButton pauseButton;                              // Pause button 
    /**
     * -1 means the id has not been looked up yet; onCreate fills it once, and the share actions
     * use it to build fallback text naming the app.
     */
    int appNameId = -1;
    /**
     * -1 means no request is in progress. The values 1, 2 and 3 stand for ringtone, notification
     * sound and alarm sound, and the same value is passed to requestPermissions so
     * onRequestPermissionsResult can dispatch on it.
     */
    private int permissionRequestCode = -1;                       // Permission request code
    private int permissionRequestArg = -1;                        // Permission request argument
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;        // Preferred playback mode
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;                                   // Toast for short messages
    private boolean serviceBound = false;                         // Audio service is bound to the activity 
    /**
     * Set when a bind is issued so onStart and playTrack do not bind twice; it stays set until
     * onStop unbinds and clears it.
     */
    private boolean serviceStarting = false;                      // Service is starting (to avoid multiple binds)
    private boolean ringtoneEnabled = true;                       // Set ringtone
    private boolean notificationEnabled = true;                   // Set notification
    private boolean alarmEnabled = true;                          // Set alarm
    private boolean shareEnabled = false;                         // Share item
    private boolean shareVisible = false;                         // Share button in action bar
    /**
     * Created while the activity object is constructed on the main thread, so runnables posted to
     * it run on the UI thread even when a background callback posts them.
     */
    private final Handler handler = new Handler();                // Used to post track info updates
    private int displayRotation = -1;                             // Last rotation of the display 
    /**
     * Taken from the launching intent's "AutoPlayTrack" extra on first creation only; -1 means no
     * track was requested.
     */
    private int autoPlayTrack = -1;                               // Track automatically start playing 
    /**
     * Callbacks for the AudioService binding. On connect, the activity adopts the service's
     * playlist when it is the same list, gives the service this playlist when it has none, and
     * then starts any pending automatic playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and get() can yield null, which is
            // why every later step checks audioService.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            // When the service is paused on this activity's list, the current time readout starts
            // blinking to mark the pause.
            if (audioService != null)
                if (isPlayingCurrent())
                    if (audioService.getState() == AudioService.PlayerState.Paused)
                        if (blinkController != null)
                            blinkController.start();
            // Check if our playlist is the same one as the one the service is playing, and if so just restore playback state and leave playlist
            if ((playlist != null) && (audioService != null)) {
                // A non-empty service playlist that isSamePlaylist matches replaces the local
                // object, so both sides share one instance with the service's current index and
                // state. A different non-empty list is left alone, and this activity keeps its
                // own.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // nextTrackState is zeroed and autoResume turned off every time this
                        // activity hands the service a playlist, here and in the other hand-over
                        // paths of this class.
                        audioService.nextTrackState = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The service has no playlist yet; stash our own playlist in the service
                else {
                    // Reached when the service has no playlist or an empty one; the activity's
                    // list becomes the service's list.
                    audioService.setPlaylist(playlist);
                    audioService.nextTrackState = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent wins over autoPlayPending; either one
                // starts playback once and is then cleared, so a later reconnect does not start it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from the stored preference modes, not from whichever list
            // is now in use.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * Callbacks for an AudioCacheService binding. On connect it points the service at
     * "audio_cache.dat" and asks it to load "Audio605685_cache.dat" for merging.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadForMerge("Audio605685_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingSession is dropped with the connection, as its field comment states.
            pendingSession = null;
        }
    };
    /**
     * Each run flips the current time readout between visible and invisible, so successive runs
     * make it blink. stopBlinking stops the controller and forces the view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                // blinkVisible holds the visibility to apply on this run and is inverted
                // afterwards, so two runs give one full on-off cycle.
                if (blinkVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Placeholder colors used until applyThemeColors replaces them from the theme or the toolbar
     * swatch.
     */
    private int activeColor = -536870913;                     // Default color for active player buttons
    private int inactiveColor = -536870913;                   // Default color for inactive player buttons
    private boolean blinkVisible = false;                     // Used for slow blink
    /**
     * Polls the service once per second while it is playing and moves the seek bar and time
     * readout. It reschedules itself only while isPlaying is true, so the chain ends on its own
     * after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // onDestroy nulls audioService, so a run still queued after that returns without
            // touching the views.
            if (audioService == null)
                return;
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is available, and the readout then
                // shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // refreshPlayerUi starts the chain; this line keeps it going.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // Builds the text that describes an item for sharing
    private String describeItem(AudioItem item) {
        // Example: title "T", album "Al", artist "Ar" and year "Y" give "T (Al, Ar, Y)". With no
        // album this becomes "T (Ar, Y)", with only a year "T (Y)", and with none of the three
        // just "T". An item without a title falls back to its uri.
        String what = "";

        if (item != null) { 
            String track = item.title; 
            if ((track != null) && (track.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                if ((album != null) && (album.length() > 0))
                    haveAlbum = true;
                if ((artist != null) && (artist.length() > 0))
                    haveArtist = true;
                if ((year != null) && (year.length() > 0))
                    haveYear = true;
                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title never gets "()".
                if (haveAlbum || haveArtist || haveYear) {
                    what = track + " (";
                    if (haveAlbum) {
                        what += album;
                        if (haveArtist)
                            what += ", " + artist;
                        if (haveYear)
                            what += ", " + year;
                    }
                    else {
                        // Without an album, the artist leads and the year follows after a comma;
                        // the year alone appears without a comma.
                        if (!haveArtist) {
                            if (haveYear)
                                what += year;
                        }
                        else {
                            what += artist;
                            if (haveYear)
                                what = what + ", " + year;
                        }
                    }
                    what += ")";
                }
                else
                    what = track;
                // A shareable address is appended after one space, for example "T (Al) " followed
                // by the uri.
                if (item.hasShareableUri())
                    what = what + (what.length() > 0 ? " " : "") + item.uri;
            }
            else {
                // An untitled item is described by its uri alone and gets no extra address
                // appended.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    what = item.uri;
            }
        }

        // The result is always passed through the listening_to format string, with what as its
        // argument.
        return getString(R.string.listening_to, what);
    }

    // Checks the storage permission, then sets the ringtone
    private void checkPermissionAndSet(int requestCode, int requestArg) {
        // Stored first because the answer can come back asynchronously through the dialog,
        // onRequestPermissionsResult or onActivityResult, and those paths need to know which sound
        // type and which playlist index were asked for.
        permissionRequestCode = requestCode;
        permissionRequestArg = requestArg;
        // Check if we have permission to write external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Do we need to ask for permission to access external storage?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(final DialogInterface dialog,
                                                          final int which) {
                                          switch (which) {
                                              // OK requests WRITE_EXTERNAL_STORAGE with the stored
                                              // code, and the answer arrives in
                                              // onRequestPermissionsResult.
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  ActivityCompat.requestPermissions(Audio605685.this,
                                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                    permissionRequestCode);
                                                  break;
                                              }

                                              // Cancel, and any other button, forget the pending
                                              // request so a later result cannot act on a stale
                                              // index.
                                              case DialogInterface.BUTTON_NEGATIVE: {
                                                  permissionRequestCode = -1;
                                                  permissionRequestArg = -1;
                                                  break;
                                              }

                                              default: {
                                                  permissionRequestCode = -1;
                                                  permissionRequestArg = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      // Dismissing the dialog with back or an outside touch also
                                      // forgets the pending request.
                                      public void onCancel(final DialogInterface dialog) {
                                          permissionRequestCode = -1;
                                          permissionRequestArg = -1;
                                      }
                                  });
            }
            else {
                // No, just ask
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else {
            // Already have permission, set the ringtone
            switch (requestCode) {
                // Request codes map to ringtone types: 1 is the ringtone, 2 the notification sound
                // and 3 the alarm sound. Any other code sets nothing but still clears the pending
                // values below.
                case 1: {
                    setRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is finished here, so the stored code and argument are reset to the -1
            // idle value.
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Asks Audio605685_PlaylistManager to load the saved playlist JSON file. The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio605685_PlaylistManager.class);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", "Audio605685_playlist.json");
        // Callers pass 0, or 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Shows track information; the dialog is shown on the UI thread
    void showTrackInfo(final AudioItem item,
                       final PlaylistItemResult info) {
        // Cleared at once, so the fetch counts as finished and the progress dialog's cancel
        // listener finds no task to cancel.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the UI thread even when the
            // metadata callback calls this method from elsewhere.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so the next showDialog(3)
                    // builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    // The empty result is compared by identity with PlaylistItemResult.empty(),
                    // the same object onPrepareDialog passes for a known bad stream.
                    if ((info != null) && (info != PlaylistItemResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "A" and song title "B" give "A", two line separators
                        // and then "B"; an empty song title leaves just "A".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status counts as online. The other lines show current
                        // and unique listeners, the peak, the maximum and the bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
                                             lineSeparator + 
                                             getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                             lineSeparator +
                                             getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                             lineSeparator +
                                             getString(R.string.metadata_max_listeners, info.maxListeners) +
                                             lineSeparator +
                                             getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog the first time and always runs
                    // onPrepareDialog, which copies the fields above into its views.
                    showDialog(2);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    // Marks the track info fetch as done, as showTrackInfo does
    static void clearTrackInfo(Audio605685 activity) {
        // Only the fetch bookkeeping is reset; no dialog is shown or removed here.
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
    }

    // Pushes the trackInfo fields into the track info dialog's views if it is on screen;
    // showDialog runs onPrepareDialog, which fills them
    static void refreshTrackInfoViews(Audio605685 activity) {
        // isShown is true only while the view and all its ancestors are visible in an attached
        // window, so nothing happens while the dialog is off screen.
        if ((activity.showingTrackInfo) && (activity.trackInfoView != null) && (activity.trackInfoView.isShown()))
            activity.showDialog(2);
    }

    // Readies the track info dialog state: it opens at the top, as in showTrackInfo
    static void prepareTrackInfoDialog(Audio605685 activity) {
        // Only the scroll offset is reset; the text fields keep their values.
        activity.trackInfoScrollY = 0;
    }

    // Updates the shuffle indicator for a shuffle mode
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
        // The indicator is looked up on every call; when the controls layout has no such view,
        // nothing happens.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                // SHUFFLE keeps whatever drawable the button already has and only tints it with
                // the active color.
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the shuffle mode and remembers it in the preferences
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reshuffles the local list every time, even when it was already in
        // shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only a switch to SHUFFLE reorders the list here; a switch back to SEQUENTIAL just
            // changes the mode field.
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when sharesOrderWith says it does not match ours. Ours
            // was already shuffled above, so a match is not shuffled twice.
            if ((shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) &&
                ((playlist == null) || (!servicePlaylist.sharesOrderWith(playlist))))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name, and getShuffleMode reads it back with valueOf; commit
                // writes synchronously.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // Updates the repeat indicator for a repeat mode
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
        // Same pattern as updateShuffleIcon, for the repeat indicator.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
            // and ALL_TRACKS the plain icon, both in the active color.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the repeat mode and remembers it in the preferences
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String message) {
        // The mode goes to the service and the local list before the icon and the stored
        // preference, so getRepeatMode and the service agree afterwards.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // Shows a dialog with a message and the given listeners
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, so callers switch on the button constant; back or
        // an outside touch reaches the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Shows the pause button while playing our playlist, otherwise the play button
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is running and the service is on this
        // activity's list; otherwise the play button shows. Exactly one of the two is visible.
        boolean showPause;
        if (playing && isPlayingCurrent())
            showPause = true;
        else
            showPause = false;
        // Buttons are looked up lazily and cached, so this works before onCreate has wired them
        // and after the layout changes.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Returns true if the address differs from the last bad one
    private boolean isNewStreamUrl(String url) {
        // A null url gives false. Example: with lastBadStreamUrl "u", the url "u" gives false and
        // "v" gives true.
        return ((url != null) && (!url.equals(lastBadStreamUrl)));
    }

    // Sets a ringtone
    private void setRingtone(int index,
                             int ringtoneType) {
        // First make sure we have access to external storage
        String state = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and ringtone type on a device with no phone radio. Only when all pass is
        // SetRingtoneService started.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null) {
                    // Live streams have no file to copy, so every sound type is refused for them
                    // with the type named in the message.
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    else {
                        // Can't set on WiFi
                        if (!isCellPhone()) {
                            // On a device whose phone type is NONE only the ringtone type is
                            // refused; notification and alarm sounds still go ahead.
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The service receives the item, the playlist's asset folder and the
                        // ringtone type, and reports back with RINGTONE_SET or ERROR broadcasts
                        // that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    // Sets text that shows total time
    private void setTotalTimeText(String timeString) {
        // The view is found on first use and cached; onStop does not clear this cache.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    // Requests permission to change system settings
    private void requestWriteSettingsPermission(int requestCode, int requestArg) {
        // Stored so onActivityResult can resume with checkPermissionAndSet once the user returns
        // from the system settings screen.
        permissionRequestCode = requestCode;
        permissionRequestArg = requestArg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              public void onClick(final DialogInterface dialog,
                                                  final int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          // Opens the screen where the user can let this package
                                          // change system settings; request code 50 is the one
                                          // onActivityResult checks.
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package: uri limits the settings screen to this
                                          // application.
                                          intent.setData(Uri.parse("package:com.obvavik.sayyedmetwali"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      }

                                      case DialogInterface.BUTTON_NEGATIVE: {
                                          permissionRequestCode = -1;
                                          permissionRequestArg = -1;
                                          break;
                                      }

                                      default: {
                                          permissionRequestCode = -1;
                                          permissionRequestArg = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              public void onCancel(final DialogInterface dialog) {
                                  permissionRequestCode = -1;
                                  permissionRequestArg = -1;
                              }
                          });
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncWithService(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service's current track. When the
        // service's list is the one this activity holds, the state is simply copied over; when it
        // is a different but same list, the playing track's index is searched in the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                // When the service is not already on the list this activity holds, the new list
                // must be the same list by isSamePlaylist. Otherwise the method returns and the
                // service keeps its own list untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's stored index is trusted only while its item matches the track
                    // the service reports. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by uri. Example: a track playing at index 3
                    // that sits at index 5 in the new list makes 5 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // -1 from a failed lookup is not a valid index, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied into the new list so the list rows show the
                // right state for the current track.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all; in that case the new list is
            // handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.nextTrackState = 0;
        }
    }

    // Shows a short message
    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass null to mean no message.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Applies theme colors
    private void applyThemeColors(int buttonColor) {
        // Set controls colors
        if (buttonColor != -1)
            activeColor = buttonColor;
        else {
            // Without an explicit color, the active color is the text color of the toolbar theme.
            // If that theme attribute is 0, the previous activeColor stays.
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        }
        // The inactive color is derived from the active one through the toolbar theme, and stays
        // equal to it when the attribute is 0. Example: onToolbarSwatchReady passes its high
        // contrast color, which becomes active, and the inactive color is computed from it.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
            indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    // Start playing the track selected by the user 
    private void playTrack(int index) {
        // The index is set on the local list even when playback cannot start, so the list's
        // highlighted row still follows the tap.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        // recyclerView is set in onCreate, so this expects onCreate to have run; the adapter's
        // items come from the same playlist.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        // Without a bound service or a valid item, only the index above changes and nothing plays.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.nextTrackState = 0;
            audioService.setAutoResume(false);
            // The play action and service class come from the service instance itself, and
            // TRACK_INDEX tells it which row of the handed-over list to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi's title test true, so the
            // now-playing text replaces the old title.
            titleView = null;
            // startService makes the service outlive this binding; when not yet bound, the same
            // intent also binds, and onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent,
                            playerConnection,
                            BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    // Sets text that shows current playback position
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Returns a label for a ringtone type
    private String getTypeLabel(int ringtoneType) {
        int resId;

        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:  { resId = R.string.ringtone; break; }
            case RingtoneManager.TYPE_NOTIFICATION:  { resId = R.string.notification_sound; break; }
            case RingtoneManager.TYPE_ALARM:  { resId = R.string.alarm_sound; break; }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    // Sets the text that shows the title of the current track
    private void setTrackTitle(String title) {
        // statusText is kept even when no title view exists, because it is saved in the instance
        // state and compared with no_track elsewhere.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void expandPlaylist() {
        // Asks Audio605685_PlaylistManager to rebuild the playlist from the track resource arrays
        // and save it afterwards. The result comes back as a PLAYLIST_EXPANDED broadcast, which
        // stops the spinner started here.
        Intent intent = new Intent("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio605685_PlaylistManager.class);
        // The builder produces a playlist with no tracks but with the name, load mode, stored
        // modes and owning activity class; the manager then fills it from the resource arrays.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio605685/playlist_839375_350134_605685";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // The playlist object is handed over through a static holder instead of the intent, and
        // PlaylistManagerReceiver reads it back the same way with getCurrentPlaylist.
        Audio605685_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource array ids are sent rather than their contents; the manager resolves files,
        // titles, descriptions and types itself.
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605685_track_files);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605685_track_titles);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605685_track_descriptions);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605685_track_types);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", "Audio605685_playlist.json");
        // With this flag set the manager saves the expanded list to the JSON file, so onRestart
        // and later launches can load it instead of expanding again.
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, the spinner is deferred until
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    // Refreshes the list of files in the list view
    private void refreshList() {
        // Builds the adapter on the first call and afterwards only swaps its playlist, then
        // restores the scroll position and starts any pending automatic playback.
        if (recyclerView == null)
            return;
        int currentItem = -1;
        // The adapter gets this activity as its item click and context menu listener, which is how
        // onItemClick and onCreateContextMenu are reached.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio605685);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own file, separate from getPrefs. "listIndex" is
        // written by savePlaybackState and defaults to the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // savePlaybackState wrote the first fully visible row here, so the list reopens where
            // the user left it.
            currentItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentItem);
        }

        if ((playlist != null) && (audioService != null)) {
            // Automatic playback starts only when the service is stopped, or paused on some other
            // list, so it never interrupts a track already playing. Example: service playing
            // another list, so no start; service paused on it, so track autoPlayTrack starts.
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!serviceHasPlaylist)))
                    playTrack(autoPlayTrack);
                // The requested track is cleared whether or not it was played, so it is honored at
                // most once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    (audioService.isPaused() && (!serviceHasPlaylist)))
                    playTrack(0);
            }
            // Cleared only when both a playlist and a service exist; otherwise the request waits
            // for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE. It is a named file separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistRepeatMode getRepeatMode() {
        // getPrefs holds the stored mode, the local playlist and then the service serve as
        // fallbacks, and OFF is the last default.
        Playlist.PlaylistRepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is OFF's name, so valueOf receives a name and the fallback below is
            // reached only when getPrefs returns null. An unknown stored name makes valueOf throw
            // IllegalArgumentException.
            String mode = prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
            repeatMode = Playlist.PlaylistRepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.PlaylistShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
        // default.
        Playlist.PlaylistShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL; 
        }

        return shuffleMode;
    }

    // Saves the current playback state
    private void savePlaybackState() {
        // Without a layout manager there is no position to save, and nothing else is written
        // either.
        if (layoutManager == null)
            return;

        // -1 means no row is completely visible, for example in an empty list, and row 0 is stored
        // instead.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == -1)
            firstVisibleItem = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisibleItem);
                // The player state name and current index are written only when a playlist exists;
                // the list position is written regardless.
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    // Returns true if the playlist from the service is the same as our playlist
    private boolean isPlayingCurrent() {
        // True only when a service is bound, a playlist exists and isSamePlaylist says the service
        // plays this list. Receivers and UI refreshes check it so a service busy with another list
        // does not change these controls.
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) apps need no runtime grant to change system settings, so the result is
        // true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                canWrite = false;
        }

        return canWrite;
    }

    private boolean isCellPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
        // without one.
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Starts the refresh menu item spinner
    private void startRefreshAnimation() {
        // The spinner is the menu item's action view. When the menu does not exist yet,
        // progressWhenReady is set so onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    // Stops the refresh menu item spinner
    private void stopRefreshAnimation() {
        // Removing the action view restores the normal refresh icon; the deferred request is
        // dropped as well.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    // Updates the player UI to reflect the current track and state
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Full state is shown only when the service plays this activity's list; otherwise
            // every control is reset to its idle state.
            if ((audioService != null) && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                // Duration sets the seek bar range, so progress values are in the same units as
                // getCurrentPosition.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, no title is
                    // known, or the no_track text is showing, so newer text set from a broadcast
                    // is kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    // -1 means no position; the bar goes to 0 and the readout shows 0:00, and an
                    // unknown duration (-1) shows 0:00 too.
                    int pos = audioService.getCurrentPosition();
                    String timeString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormat.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    // The same -1 convention applies to the duration.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        timeString = TimeFormat.format(duration);
                    else
                        timeString = "0:00";
                    setTotalTimeText(timeString);
                    // Starts the one-second polling of progressRunnable while the service is
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A new listener replaces the old one on each refresh. It reacts only to user
                // drags, seeks only while the service is on this list, and moves the time readout
                // in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                     @Override
                     public final void onStartTrackingTouch(SeekBar seekBar) {
                     }

                     @Override
                     public final void onStopTrackingTouch(SeekBar seekBar) {
                     }

                     @Override
                     public final void onProgressChanged(SeekBar seekBar,
                                                         int progress,
                                                         boolean fromUser) {
                         // fromUser is false for setProgress calls made by this class, so
                         // programmatic updates never cause a seek.
                         if (fromUser && audioService != null) {
                             if (isPlayingCurrent())
                                 audioService.seekTo(progress);
                             setCurrentTimeText(TimeFormat.format(progress));
                         }
                     }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The idle state disables seeking, shows the play button, zeroes both times, shows
                // the no_track title and redraws the list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // stopBlinking stops the blinking and leaves the time readout steadily visible.
                stopBlinking();
                // The list is redrawn so rows drop any playing or paused markers taken from the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Save the playlist to a file
    private void savePlaylist() {
        // Writes the current playlist to the JSON file through Audio605685_PlaylistManager, which
        // answers with PLAYLIST_SAVED or an ERROR broadcast.
        Intent intent = new Intent("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio605685_PlaylistManager.class);
        intent.putExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.FILENAME", "Audio605685_playlist.json");
        // The playlist must be published to the static holder before the intent is sent, because
        // the manager reads it from there.
        Audio605685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent); 
    }

    // Stops the blink animation and leaves the current time visible
    private void stopBlinking() {
        // Both are needed; without a found time view the controller keeps running.
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

// AudioListAdapter 
/////////////////////////////////////////////////////////////////////////////
    // Called when the user clicks on an audio file in the list view; starts
    // playing that file
    @Override
    public final void onItemClick(final int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Builds a context menu 
    @Override
    public final void onCreateContextMenu(final ContextMenu menu,
                                       final int index) {
        // The group id says which action a menu entry means, and the item id carries the playlist
        // index; onContextItemSelected decodes both. Invalid indexes give an empty menu.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 is track info, and it is offered only for items that exist.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // If ringtone option is turned on, add ringtone item
                if (ringtoneEnabled) {
                    // Group 1, the ringtone, appears only on devices with a phone radio, matching
                    // the refusal in setRingtone. Groups 2, 3 and 4 are notification, alarm and
                    // share.
                    if (isCellPhone())
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                // If notification option is turned on, add notification item
                if (notificationEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

                // If alarm option is turned on, add alarm item
                if (alarmEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

                // If share option is turned on, add share item
                if (shareEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

// Generic AndromoActivity implementation 
/////////////////////////////////////////////////////////////////////////////

    // From AndromoActivity
    @Override
    protected String getActivityTitleForAnalytics() {
        // Used for analytics.
        return getString(R.string.Audio605685_activity_title);
    }

    // From AndromoActivity
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // From AndromoActivity
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // From AndromoActivity
    @Override
    public String [] getParentClassNamesArray() {
        // The class names of possible parent screens come from the activity_000_classes resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // From AndromoActivity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // From AndromoActivity
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static parentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    // From AndromoActivity
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. A grant resumes the
        // stored request with checkPermissionAndSet, which may still ask for storage access; a
        // refusal forgets it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set, since the dialog's cancel paths may have
                // cleared them.
                if ((permissionRequestCode != -1) && (permissionRequestArg != -1))
                    checkPermissionAndSet(permissionRequestCode, permissionRequestArg);
            }
            else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        // The superclass receives every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // From android.view.View.OnClickListener
    @Override
    public void onClick(View v) {
        // Play, pause and stop send actions to the service. Previous and next go to the service
        // only when it plays this list, otherwise they just move the local cursor. The shuffle and
        // repeat indicators step through their modes.
        if (v != null) {
            int resId = v.getId();
            // Play hands over the local list and starts its current index, or 0 without a
            // playlist; nothing happens until a service is bound.
            if (resId == R.id.play) {
                // Start the audio service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.nextTrackState = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.prev) {
                // isPlayingCurrent being true also means audioService is not null, so its actions
                // can be used here.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                else {
                    // With the service elsewhere, only the local current index moves back, and the
                    // list redraw shows the new selection without playing it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        // MANUAL tells advance that the user asked for the next track, as opposed
                        // to another advance reason.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (resId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

// Context menu support 
/////////////////////////////////////////////////////////////////////////////

    // From android.support.v4.app.FragmentActivity
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index set in onCreateContextMenu. -1 and unknown groups go to
        // the superclass.
        int index = menuItem.getItemId();

        if (index != -1) {
            int groupId = menuItem.getGroupId();
            boolean handled = true;
            AudioItem item;
            switch (groupId) {
                // Group 6 only records the item and shows the progress dialog; onPrepareDialog
                // starts the actual metadata fetch from pendingTrackItem.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 1 to 3 first need permission to change system settings and then storage
                // permission; the group number doubles as the request code all the way through.
                case 1: {
                    if (ringtoneEnabled) {
                        // With settings access, the storage check and ringtone setting happen now;
                        // otherwise the system settings screen is shown first.
                        if (canWriteSettings())
                            checkPermissionAndSet(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSet(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            checkPermissionAndSet(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                }

                // Shares a text description of the selected item with any app that accepts plain
                // text; failures show a toast instead.
                case 4: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        int messageId = -1;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                // describeItem wraps its text in listening_to before returning.
                                String what = describeItem(item);
                                if (what.length() == 0)
                                    what = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                            }
                            else
                                messageId = R.string.error_could_not_get_selected_item;
                        }
                        else
                            messageId = R.string.error_no_playlist;
                        // The inner break leaves the switch right after starting the share
                        // activity.
                        if (shareIntent == null)
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        else {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                }

                // Builds a PLAY intent for AudioService wrapped in a PendingIntent and gives it to
                // the cache service, which downloads the item and then fires the intent to start
                // playback. A second PendingIntent lets the player reload the playlist from its
                // JSON file.
                case 11: {
                    // Download item and start playing it once it is available
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            // PendingIntents whose intents differ only in extras count as equal,
                            // and with flags 0 an equal one is reused with its old extras. A fresh
                            // request code from IdGenerator keeps each download's play intent, and
                            // the load intent below, separate.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.obvavik.sayyedmetwali.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);
                            playIntent.putExtra("com.obvavik.sayyedmetwali.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
                            // The playlist id, manager prefix and title let the player find or
                            // reload this list when the intent fires later.
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio605685_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                                playIntent.putExtra("com.obvavik.sayyedmetwali.extra.TITLE", title);
                            // The load intent reads the same "Audio605685_playlist.json" file that
                            // savePlaylist writes.
                            Intent loadIntent = Audio605685_PlaylistManager.createLoadIntent(this, "Audio605685_playlist.json");
                            playIntent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // getService with flags 0 can return null, which leads to the error
                            // toast below.
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                                   requestCode,
                                                                                   playIntent,
                                                                                   0);
                            if (pendingIntent != null) {
                                // With a cache service reference the download is started by a
                                // direct call; otherwise a DOWNLOAD intent carries AUTOPLAY and
                                // the PendingIntent to the service.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                else {
                                    // If the cache service isn't connected, pass the AUTOPLAY_INTENT 
                                    // parameter to the service
                                    Intent intent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(), 
                                                               AudioCacheService.class);
                                    intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Same checks as group 11, but the item is only queued for download without
                // automatic playback.
                case 12: {
                    // Queue item for download
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            // The direct call and the DOWNLOAD intent with AUTOPLAY false are two
                            // routes to the same download.
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri);
                            else {
                                Intent intent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(), 
                                                           AudioCacheService.class);
                                intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", item.uri);
                                intent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a cache service reference; without one this group does nothing.
                case 13: {
                    // Remove item from cache
                    if ((playlist != null) && (audioCacheService != null)) {
                        item = playlist.getItem(index);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                }

                // Groups 14 and 15 both play the selected index, like a tap on the row.
                case 14:
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause applies only when the selected row is the service's current track on this
                // list; any other row is ignored.
                case 16: {
                    if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(index))) {
                        // Item is the current item of the service's playlist
                        audioService.nextTrackState = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(index))) {
                        // Item is the current item of the service's playlist
                        audioService.nextTrackState = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Resets the saved playback position of the selected row.
                case 18: {
                    // Reset the item's playback position
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = false;
                        // For the service's current track the player also seeks to 0. For any
                        // other row only the cached progress is cleared, which needs a cache
                        // service reference.
                        if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(index))) {
                            audioService.nextTrackState = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            // The list is redrawn only when something was reset, so rows showing
                            // progress update.
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Without a cache service reference the deletion goes through a DELETE intent to
                // AudioCacheService instead.
                case 19: {
                    // Delete item from cache
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null)
                               audioCacheService.deleteCache(item.uri);
                            else {
                                Intent intent = new Intent("com.obvavik.sayyedmetwali.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(), 
                                                           AudioCacheService.class);
                                intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups are left to the superclass.
                default: {
                    handled = false;
                    break;
                }
            }

            // Handled groups return true so the superclass does not also act on the selection.
            if (handled)
                return true;
        }

        return super.onContextItemSelected(menuItem);
    }

// Set up and teardown 
/////////////////////////////////////////////////////////////////////////////

    // From android.support.v4.app.FragmentActivity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps that follow depend on the layout being in place after super.onCreate, since
        // every findViewById here would otherwise find nothing.
        super.onCreate(savedInstanceState);

        // The broadcast manager delivers the service and manager broadcasts within this app's
        // process; onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio605685_activity_title);
        // Inflate the player controls
        ViewStub playerControlStub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls are inflated from a stub, and the stub is hidden when inflation
        // yields no view.
        if (playerControlStub != null) {
            playerControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one taken
            // from the stub.
            playerControlStub.setInflatedId(View.NO_ID);
            View inflated = playerControlStub.inflate();
            if (inflated == null)
              playerControlStub.setVisibility(View.GONE);
        }

        // Get and set up player controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Every control shares this activity as click listener, and onClick dispatches on the view
        // id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        boolean restoringTrackInfo = false;

        // recyclerView must exist in the layout; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name id is looked up once and kept across calls.
        if (appNameId == -1)
            appNameId = AppUtils.getAppNameId(this);

        // Handle change of device orientation, etc. (here and in onSaveInstanceState)
        if (savedInstanceState != null) {
            // Keys match those written by onSaveInstanceState, so a rotation brings back the track
            // info dialog fields, the title and the menu state.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was running, which also makes the playlist
            // load below use a maximum age of 0.
            if (pendingTrackItem != null)
                restoringTrackInfo = true; 
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is written into the view at once, so it shows before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText); 
            // These flags let onCreateOptionsMenu rebuild the refresh item and its spinner after
            // recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if the activity was started in order to play a specific track
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on first creation, so a rotation does not start the requested
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        // Automatic playback of the first track stays off; only an explicit AutoPlayTrack extra
        // starts playback.
        autoPlayPending = false;

        // When the manager is already loading or expanding, its coming broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio605685_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable looks at the track type and file arrays to decide whether the list must
            // be expanded by the manager.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio605685_track_types,
                                                       R.array.Audio605685_track_files);
            // If we can expand a playlist, load the playlist (if we can) or expand it (later on) 
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed while track info is
                // involved.
                loadPlaylist(((showingTrackInfo) || (restoringTrackInfo)) ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // Playlist isn't expandable; its file addresses and text descriptions are in the
                // track resource arrays 
                Playlist.Builder builder = new Playlist.Builder(this);
                // The name is the same one expandPlaylist uses, so lists built either way share
                // one name.
                builder.name = "Audio605685/playlist_839375_350134_605685";
                builder = builder.addTracks(this,
                                            R.array.Audio605685_track_files,
                                            R.array.Audio605685_track_titles,
                                            R.array.Audio605685_track_descriptions,
                                            R.array.Audio605685_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                // A non-expandable playlist is complete right away and is shown at once, without
                // waiting for the manager.
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // The playlist manager already has a playlist
            if (savedInstanceState == null) {
                // After recreation these flags came from the saved state, so they are recomputed
                // only on first creation.
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio605685_track_types,
                                                           R.array.Audio605685_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running restarts the spinner, and PLAYLIST_EXPANDED stops it.
            if (Audio605685_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // This page plays a list of songs, not sound effects, so use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no explicit color, so theme colors are used until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        // Dialog 2 is the track info view and dialog 3 the progress dialog shown while the info is
        // fetched; other ids go to the superclass.
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        // Both OK and cancel clear the flag, so refreshTrackInfoViews and
                        // onSaveInstanceState stop treating the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case 3: {
                // The indeterminate progress dialog has no progress value, since the fetch reports
                // only its end.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                            // Cancelling stops the running task, forgets the item and destroys
                            // this dialog; without a task, cancel just dismisses it.
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar with its icon when shareVisible is set, otherwise
        // removed. The refresh item exists only when the playlist can be expanded.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Add a Share menu item if this option is turned on
        if (shareVisible) {
            // The share item comes from the inflated menu resource and may be absent.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // Add menu item for refresh action
        if (needRefreshAction) {
            // The item is kept so startRefreshAnimation and stopRefreshAnimation can swap its
            // action view, and a deferred spinner starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else {
            // Clearing the reference makes later spinner requests wait in progressWhenReady
            // instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // From AndromoActivity
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Show ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onDestroy() {
        // Don't let background threads update the UI
        if (metadataTask != null) {
            // cancel(true) may interrupt the background thread, and nulling the reference means no
            // later cancel sees the task.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        // Nulling the reference makes a still queued progressRunnable return early.
        audioService = null;

        super.onDestroy();
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // Ids this method handles set handled; the rest go to the superclass.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
                break;
            }

            case R.id.refresh: {
                handled = true;
                // The list position is saved before expanding, and refreshList scrolls back to it
                // when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // The repeat entries of the options menu act only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                }
                break;

            // Handle item selection
            case R.id.share: {
                handled = true;
                String what = "";
                // While the service has a current track, the text is its now-playing title plus
                // any shareable address after a space. Otherwise the text comes from describeItem
                // on this list's current item, and the app name text is the last fallback.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String trackTitle = audioService.getNowPlayingText(); 
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track))))
                        what = getString(R.string.listening_to, trackTitle);
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && (item.hasShareableUri())) {
                        if (what.length() > 0)
                            what += " ";
                        what += item.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    what = describeItem(playlist.getCurrentItem());

                // Empty text is replaced by the listening_to string with the app name, so the
                // share intent is never sent empty.
                if (what.length() == 0)
                    what = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            // Stop sends the service's stop action when a service is bound.
            case R.id.stop: {
                handled = true;
                if ((audioService != null)) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;
            }
        }
        // true reports the item as consumed; otherwise the superclass result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) { 
                return true;
            }
            else {
                return false;
            }
        }
        else
            return true;
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshList can restore it on the next
        // creation.
        savePlaybackState();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onPrepareDialog(final int dialogId,
                                   final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // For dialog 2 each section follows one rule: a non-empty field shows its heading, divider
        // and text, and an empty one hides all three. Dialog 3 starts the metadata fetch.
        if (dialogId == 2) {
            // Without the dialog flag or the inflated view there is nothing to fill.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null)
                    trackInfoText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));  

                // Show artist, if any
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistNoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year and the trackInfoShoutcast block all follow the same show or
                // hide pattern below.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHead != null)
                        artistHead.setVisibility(View.VISIBLE);
                    if (artistNoLine != null)
                        artistNoLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHead != null)
                        artistHead.setVisibility(View.GONE);
                    if (artistNoLine != null)
                        artistNoLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Show album, if any
                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumNoLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHead != null)
                        albumHead.setVisibility(View.VISIBLE);
                    if (albumNoLine != null)
                        albumNoLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHead != null)
                        albumHead.setVisibility(View.GONE);
                    if (albumNoLine != null)
                        albumNoLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Show year, if any
                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearNoLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHead != null)
                        yearHead.setVisibility(View.VISIBLE);
                    if (yearNoLine != null)
                        yearNoLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHead != null)
                        yearHead.setVisibility(View.GONE);
                    if (yearNoLine != null)
                        yearNoLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Show Shoutcast info for item, if any
                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastNoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHead != null)
                        shoutcastHead.setVisibility(View.VISIBLE);
                    if (shoutcastNoLine != null)
                        shoutcastNoLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHead != null)
                        shoutcastHead.setVisibility(View.GONE);
                    if (shoutcastNoLine != null)
                        shoutcastNoLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Show description, if any
                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionNoLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHead != null)
                        descriptionHead.setVisibility(View.VISIBLE);
                    if (descriptionNoLine != null)
                        descriptionNoLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else {
                    if (descriptionHead != null)
                        descriptionHead.setVisibility(View.GONE);
                    if (descriptionNoLine != null)
                        descriptionNoLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3) {
            // onPrepareDialog runs on every showDialog(3), so each time the dialog is shown a new
            // fetch starts for pendingTrackItem.
            if (pendingTrackItem != null) {
                AudioItem item = pendingTrackItem;
                // Live streams are queried over the network only when their address differs from
                // lastBadStreamUrl. A known bad address goes straight to showTrackInfo with the empty
                // result.
                if (item.type.isLiveStream()) {
                    // Only query stream addresses that haven't given a bad response 
                    if (isNewStreamUrl(item.uri)) {
                        // Every fetch path stores its task in metadataTask, so cancelling the
                        // dialog or onDestroy can stop it.
                        pendingTrackItem = item;
                        Audio605685_MetadataLoadCallback metadataCallback = new Audio605685_MetadataLoadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
                        metadataTask = fetchTask;
                        fetchTask.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, PlaylistItemResult.empty());
                }
                else {
                    // Non-stream items are read either from the app's assets or from their uri,
                    // and the callback reports the result for the same item.
                    pendingTrackItem = item;
                    Audio605685_FileInfoCallback metadataCallback = new Audio605685_FileInfoCallback(this, item);
                    // Asset items are opened as an AssetFileDescriptor; the fetch task receives
                    // the descriptor instead of a path.
                    if (item.isAsset()) {
                        FileMetadataTask fetchTask = new FileMetadataTask(metadataCallback);
                        metadataTask = fetchTask;
                        // Open the file as an asset
                        try {
                            // The playlist folder is prefixed when it is set. Example: folder "f"
                            // and uri "a.mp3" open "f/a.mp3".
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                                filename = folder + "/" + filename;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, for example a compressed asset.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                            // Start loading media info in background
                            fetchTask.execute(fileDescriptor);
                        }
                        catch (IOException e) {
                            // On failure the fetch state is reset and a runnable posted to the
                            // handler reports the failure for this item.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Audio605685_FileOpenFailedRunnable(this, item));
                        }
                    }
                    else {
                        // Items that are not assets are probed through their uri by AudioInfoTask.
                        AudioInfoTask audioInfoTask = new AudioInfoTask(metadataCallback);
                        metadataTask = audioInfoTask;
                        audioInfoTask.execute(item.uri);
                    }
                }
            }
            else {
                // Without a pending item the failure is reported through a posted
                // Audio605685_NoTrackRunnable instead of a fetch.
                if (handler != null)
                    handler.post(new Audio605685_NoTrackRunnable(this));
            }
        }
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes before the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            MenuItem subMenuItem = null;
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            MenuItem subMenuItem = null;
            if (subMenu != null) {
                // OFF, and any mode not listed in the switch, checks the repeat-off entry.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                       id = R.id.repeat_mode_single;
                       break;
                    }

                    case ALL_TRACKS: {
                       id = R.id.repeat_mode_all;
                       break;
                    }
                }
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

// Permission support 
/////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int [] grantResults) {
        // Codes 1 to 3 come from checkPermissionAndSet. A grant sets the sound for the stored
        // index; a refusal, or an empty result from an interrupted request, does nothing.
        switch (requestCode) {
            case 1: {
                // grantResults may be empty when the request was interrupted, so its length is
                // checked before index 0 is read.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset after every result, handled or not, so no later callback acts on an old index.
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

// Activity lifetime support 
/////////////////////////////////////////////////////////////////////////////

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here; a resource-built list does not change
        // between visits.
        if (playlistExpandable) {
            AdManager.refresh();

            // The stored status picks the action: EXPANDED re-expands from the resource arrays,
            // SAVED reloads the JSON file if it is under one day old, and other states do nothing.
            PlaylistStatus status = Audio605685_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist(); 
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onResume() {
        super.onResume();
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is running, so onCreate sees null and
        // starts no fetch otherwise.
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog is open;
        // otherwise the stored value is not written.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The text fields are saved even when the dialog is closed, since onCreate restores them
        // unconditionally.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onStart() {
        super.onStart();

        // Update playerType from user's preferences
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Start the service (if the service is already running, this
        // does nothing)
        if ((!serviceBound) && (!serviceStarting)) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            serviceStarting = true;
            // Binding with BIND_AUTO_CREATE creates the service when it is not running; the START
            // action and player type travel in the intent.
            Intent intent = new Intent("com.obvavik.sayyedmetwali.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
            bindService(intent,
                        playerConnection,
                        BIND_AUTO_CREATE);
        }

        // Register player broadcast receiver 
        if (audioServiceReceiver == null) {
            // The receivers are created and registered only when null, and onStop unregisters and
            // nulls them, so each is registered at most once per start.
            IntentFilter statusIntentFilter = new IntentFilter("com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.obvavik.sayyedmetwali.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.obvavik.sayyedmetwali.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
        }

        // Register SetRingtone broadcast receiver 
        if (setRingtoneReceiver == null) {
            // This receiver gets the ringtone results of SetRingtoneService.
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.obvavik.sayyedmetwali.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
        }

        // Register PlaylistManager broadcast receiver 
        if (playlistManagerReceiver == null) {
            // These five actions cover every answer from the playlist manager: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter managerIntentFilter = new IntentFilter("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
        }

        // Refreshing now shows the state of a service that is already bound, without waiting for a
        // broadcast.
        refreshPlayerUi();
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and when the manager is not already saving or
        // expanding, so the save does not race a running one.
        if ((playlistExpandable) && (!Audio605685_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        // The cache sync task is cancelled with interruption, so a result arriving after onStop
        // does not redraw the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service (it continues running until all clients 
        // unbind, or it is stopped) 
        if (serviceBound) {
            // Both flags are cleared with the unbind, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart registers a fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so refreshPlayerUi and setTrackTitle look them up again after
        // the next start.
        titleView = null;
        seekBar = null;

        // The spinner stops here; onCreate restarts it when the manager is still expanding.
        stopRefreshAnimation();
    }

    // From AndromoActivity
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int highContrastColor) {
        // -1 means no toolbar color; then the control bar keeps its background and only the button
        // colors are refreshed.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // The high contrast color becomes the active color for every player control.
        applyThemeColors(highContrastColor);
    }

    // From android.support.v4.app.FragmentActivity
    @Override
    protected void onUserLeaveHint() {
    }

    // From AndromoActivity
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /// Receives broadcasted information about setting a ringtone 
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone results are received, and neither changes the UI.
            String action = intent.getAction();
            if ("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.obvavik.sayyedmetwali.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /// Receives broadcasted information from playlist manager 
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED falls back to
            // expanding, and ERROR stops the spinner for a failed expansion.
            String action = intent.getAction();

            if ("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the new playlist to the service only if the service
                // has no playlist or is playing ours
                boolean needToResetService = false;
                // Checked before playlist is replaced, because the test compares the service's
                // list with the old local list.
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)))
                        needToResetService = true;
                }
                // Modes are read from the preferences, so the user's choice overrides whatever the
                // loaded list stored.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                // Get playlist object
                Playlist updatedPlaylist = Audio605685_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // The manager's static holder delivers the object; a null result leaves
                    // everything unchanged.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: syncWithService first carries the service's current track
                    // into the new list, and only then is the list shown and saved.
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again so the file carries the applied modes and
                    // synced state.
                    savePlaylist();
                    // The service is reset only if it had no list or was on the old local one; a
                    // service on another list keeps it.
                    if (needToResetService) {
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackState = 0;
                    }
                    refreshPlayerUi();
                    // The blink is restarted because refreshPlayerUi may have stopped it while the
                    // new list was being adopted.
                    if (audioService != null)
                        if (isPlayingCurrent())
                            if (audioService.getState() == AudioService.PlayerState.Paused)
                                if (blinkController != null)
                                    blinkController.start();
                }
            }
            else if ("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Give the new playlist to the service only if the service
                // has no playlist or is playing ours
                boolean needToResetService = false;
                // Same decision as for a loaded list; the expanded list is not saved here, since
                // the expand request itself asked the manager to save it.
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)))
                        needToResetService = true;
                }
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                // Get playlist object
                Playlist updatedPlaylist = Audio605685_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needToResetService) {
                        audioService.setPlaylist(playlist);
                        audioService.nextTrackState = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; valueOf throws IllegalArgumentException
                // for an unknown name.
                String status = intent.getStringExtra("com.obvavik.sayyedmetwali.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner; saving and
                    // loading errors are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /// Receives broadcasted information from the cache service 
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another list are dropped before any action is examined, so a
            // different list playing never changes these controls.
            String action = intent.getAction();
            // Only handle updates if the playlist from the audio service is
            // the same as ours
            if (!isPlayingCurrent())
                return;

            // Each player state sets the buttons, the blink and the time readout, and the list is
            // then redrawn so rows show the new state.
            if ("com.obvavik.sayyedmetwali.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.STATE");
                intent.getIntExtra("com.obvavik.sayyedmetwali.extra.PLAYER_TYPE", 0);
                // STATE holds a PlayerState name; valueOf throws for a null or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Paused keeps the position shown and starts the blinking time readout.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    }

                    // Playing refreshes the whole player UI, which restarts the one-second
                    // polling, and stops any blink.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Stopped zeroes the bar and time and clears the title to "", unless it
                    // already shows no_track.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track text is left in place so a stopped service without a track
                        // keeps its explanatory title.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) { 
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the pause button already, so the user can interrupt while
                    // the track loads.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                }

                // The list is redrawn for every state, including states not listed above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.obvavik.sayyedmetwali.broadcast.POSITION_CHANGED".equals(action)) {
                // The pushed position moves the bar directly; without a seek bar the broadcast is
                // ignored.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.obvavik.sayyedmetwali.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.obvavik.sayyedmetwali.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Text that arrives while the service is stopped and
                // a real title is showing becomes "", matching the Stopped state.
                String title = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.NOW_PLAYING_TEXT");
                // Example: title "X" while playing is shown as "X"; "X" while stopped with "Y"
                // showing is shown as "".
                if ((title == null) || (title.length() == 0))
                    title = getString(R.string.no_track);
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlayerState.Stopped) &&
                         (statusText != null) &&
                         (!statusText.equals(getString(R.string.no_track))))
                    title = "";
                setTrackTitle(title);
            }
            else if ("com.obvavik.sayyedmetwali.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.obvavik.sayyedmetwali.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title, and the state shown otherwise
                // stays as it is.
                String errorMessage = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /// Synchronizes cache with playlist contents 
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // Activity whose playlist is synchronized
        Audio605685 activity;

        // Thread that does the work
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Walks the playlist in the background and reconciles each item's cache record with
            // the files on disk and, when a service exists, with the service's current track. It
            // returns true when any record changed, and onPostExecute then redraws the list.
            Playlist playlist = activity.playlist;
            boolean listChanged = false;
            // Without a playlist or a cache service reference nothing is checked, and false is
            // returned.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // useCache decides whether downloaded files count at all, and autoDownload whether
                // queued items are started here.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as the current track.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameList)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel ends the loop early.
                    for (int i = 0; (i < numTracks) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean sameTrack = item.isSameTrack(currentItem);
                            // Only items the cache service reports as downloaded have a cache
                            // record to reconcile.
                            if (activity.audioCacheService.isDownloaded(trackUrl)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(trackUrl);
                                // A record marked downloaded loses the flag when caching is off or
                                // its file name is empty or missing on disk.
                                if (cachedItem.isDownloaded) {
                                    if ((!useCache) ||
                                        (activity.audioCacheService == null) ||
                                        (cachedItem.fileName == null) ||
                                        (cachedItem.fileName.length() == 0) ||
                                        (!new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists())) {
                                        activity.audioCacheService.setFlag(trackUrl, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((useCache) &&
                                        (activity.audioCacheService != null) &&
                                        (cachedItem.fileName != null) &&
                                        (cachedItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists()))
                                        activity.audioCacheService.setFlag(trackUrl, true);
                                    else
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                // With automatic downloading on, a queued downloadable item that
                                // is not a live stream is started here.
                                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track on this list is set to STOPPED.
                                    if ((!sameList) || (!sameTrack)) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged and does not mark the list changed.
                            if ((sameList) && (sameTrack)) {
                                // isStreaming separates network playback from playback of a cached
                                // file.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                else
                                    continue; 
                                listChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and the play state records are
                    // left as they are.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            // A healthy downloaded record is skipped with continue, so only real
                            // changes set listChanged.
                            if (activity.audioCacheService.isDownloaded(trackUrl)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(trackUrl);
                                if (cachedItem.isDownloaded) {
                                    if ((!useCache) ||
                                        (activity.audioCacheService == null) ||
                                        (cachedItem.fileName == null) ||
                                        (cachedItem.fileName.length() == 0) ||
                                        (!new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists()))
                                        activity.audioCacheService.setFlag(trackUrl, false);
                                    else
                                        continue; 
                                    listChanged = true;
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Same rule as above: the flag is restored when the file
                                    // exists, otherwise the state goes back to NONE.
                                    if ((useCache) &&
                                        (activity.audioCacheService != null) &&
                                        (cachedItem.fileName != null) &&
                                        (cachedItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists()))
                                        activity.audioCacheService.setFlag(trackUrl, true);
                                    else
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Boolean.
            return new Boolean(listChanged);
        }

        // Refreshes the list when the cache states changed
        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it
            // is.
            if ((!isCancelled()) && (listChanged))
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
