/*
 * Drives the Audio604963 screen end to end under Robolectric, against one real AudioService object
 * and a local HTTP server that serves a one-track M3U playlist. setUp routes the screen's
 * bindService to that single service, so assertions on it see what the screen did. Every helper
 * that acts on the screen (open, click, menu, trackInfo) ends with pump. Robolectric only records
 * startService intents, so pump idles the main looper and hands each queued intent to the service,
 * the playlist manager or the ringtone service. Rows are read only after forcing a measure and
 * layout of the RecyclerView, because a list that was never laid out has no children.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio604963Test {
    /**
     * Entries of the served playlist point under this URL, and the expected share text and the
     * metadata data source are built from it, so changing this path changes those assertions too.
     */
    private static final String BASE = LocalHttpServer.BASE + "/Audio604963/";
    /**
     * The server answers this path with the remote playlist; the refresh test serves new content
     * at the same path to make the screen expand a different list.
     */
    private static final String M3U = "/Audio604963/playlist.m3u";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private AudioService service;
    private ActivityController<Audio604963> controller;
    private Audio604963 activity;

    @Before
    public void setUp() throws Exception {
        // The playlist has one EXTINF entry, so the screen lists its built-in tracks followed by
        // "Remote one".
        server = new LocalHttpServer().serve(M3U, "audio/x-mpegurl", "#EXTINF:5,Remote one\n" + BASE + "one.mp3\n");
        // Every source reports a 5000 ms duration and a 10 ms preparation delay, so the remote
        // track can be sought to 3000 ms and reads "0:01" after 1.5 s of play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // Both the binding below and pump's onStartCommand calls reach this one object.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Without this Robolectric binds nothing; with it the screen's bindService receives a
        // LocalBinder that wraps the service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new LocalBinder<>(service));
    }

    @After
    public void tearDown() {
        // Receivers and the service would otherwise outlive the test.
        controller.pause().stop().destroy();
        // The service was created by hand rather than through a controller, so it is destroyed
        // here.
        service.onDestroy();
        // The refresh test closes the server itself and clears the field, and this check keeps it
        // from being closed a second time.
        if (server != null) {
            server.close();
        }
    }

    // Hands the started services their intents, as the system would, until none is left.
    private void pump() {
        Intent intent;
        do {
            // The 50 ms idle lets posted callbacks and delayed UI updates run before the next
            // intent is looked for; handling one intent can start another, so the loop runs until
            // the queue is empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            intent = shadowOf(app).getNextStartedService();
            // A null intent maps to an empty name that matches no branch, so the last pass only
            // idles and then ends the loop.
            String target = intent != null ? intent.getComponent().getClassName() : "";
            if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (target.equals(Audio604963_PlaylistManager.class.getName())) {
                // A fresh intent service is built for each intent, and onHandleIntent runs
                // synchronously on the test thread.
                Robolectric.buildIntentService(Audio604963_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (target.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
        } while (intent != null);
    }

    private void open(Intent intent) {
        // setup() takes the screen through create, start and resume; the pump that follows lets
        // the bind and the playlist requests complete.
        controller = Robolectric.buildActivity(Audio604963.class, intent).setup();
        activity = controller.get();
        pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Zero measure specs followed by a layout into a fixed 480x2000 box make the RecyclerView
        // create views for every row; the four or five rows used here fit in that height.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private List<String> titles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        // Only laid-out children are read, so the list holds the visible rows in adapter order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    // Long-presses a row and picks the context menu item of the group.
    private void contextItem(int position, int group) {
        // This builds the same menu that a long press would, filled by the creator registered on
        // the row's itemView.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are picked by group id rather than by position, and every item in the group is
            // passed to onContextItemSelected.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    // Picks Track info of the row and waits for its metadata task. Robolectric prepares a managed
    // dialog only when it creates it (a device does on every show), so the shown one is removed.
    private void trackInfo(int position) throws Exception {
        activity.removeDialog(2);
        contextItem(position, 6);
        // Blocks until the metadata task has finished its work; pump then runs whatever it posted
        // to the main looper, so the dialog is filled before it is read.
        activity.pendingTask.get();
        pump();
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A field the dialog hid returns null, so assertNull checks that it is hidden rather than
        // empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void opensFromHomeShowsItsTracksAndKeepsThemOnRecreate() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Position 1 of the home list starts this screen, and the intent the home screen started
        // is reused unchanged so that its extras are kept.
        home.<ListView>findViewById(android.R.id.list).performItemClick(null, 1, 1);
        open(shadowOf(home).getNextStartedActivity());
        List<String> tracks = List.of("Tone A", "Tone B", "Live stream", "Remote one");
        assertEquals(tracks, titles());
        click(R.id.play);

        // The screen is recreated while playing: the rows, the current title and the visible pause
        // button must all come back from the running service.
        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals(tracks, titles());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theTrackALaunchAsksForPlaysOnceAndNotAgainOnRecreate() {
        // AutoPlayTrack 1 selects the second row, "Tone B". After a stop and a recreation the
        // service must still be stopped, so the extra is acted on only once.
        open(new Intent(app, Audio604963.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Tone B", service.getCurrentItem().title);
        click(R.id.stop);
        controller.recreate();
        activity = controller.get();
        pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void controlsAndRowTapDriveTheServiceAndTheTitleAndTimeFollow() {
        open(new Intent(app, Audio604963.class));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        // A tap on row 3 plays "Remote one"; the later clock and seek checks run against that
        // track's 5000 ms duration.
        list().findViewHolderForAdapterPosition(3).itemView.performClick();
        pump();
        assertEquals("Remote one", text(R.id.track_title));
        // Idling 1500 ms moves the position to 1500 ms, which the label shows as "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true marks a drag, so the screen seeks the service; 3000 ms shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 3000);

        // share the playing track (options menu) and a row (context menu)
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        // The share text of the playing remote track ends with its URL, while the context-menu
        // share of row 0, an asset, has only the title.
        assertEquals("Listening to Remote one " + BASE + "one.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(0, 4);
        pump();
        assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuReachTheServiceAndPreferences() {
        open(new Intent(app, Audio604963.class));
        // The file name and keys must match what the screen writes, and modes are stored under
        // their enum names.
        SharedPreferences prefs = app.getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        List<Playlist.PlaylistRepeatMode> cycle = new ArrayList<>();
        // Three taps on the indicator step ONE_TRACK, ALL_TRACKS and then back to OFF, so the mode
        // is expected to start at OFF.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            cycle.add(service.getRepeatMode());
        }
        assertEquals(List.of(Playlist.PlaylistRepeatMode.ONE_TRACK, Playlist.PlaylistRepeatMode.ALL_TRACKS,
                Playlist.PlaylistRepeatMode.OFF), cycle);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void refreshExpandsAgainWithSpinnerAndAFailedRefreshKeepsTheList() {
        open(new Intent(app, Audio604963.class));
        // New content is served before the refresh, so the expanded list replaces "Remote one"
        // with "New one" and "Radio" after the built-in tracks.
        server.serve(M3U, "audio/x-mpegurl", "#EXTINF:5,New one\n" + BASE + "new.mp3\n#EXTINF:-1,Radio\n" + BASE + "radio\n");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // clickMenuItem is called directly instead of menu() so that the spinner action view can
        // be seen before pump runs the playlist manager.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        pump();
        assertNull(refresh.getActionView());
        List<String> tracks = List.of("Tone A", "Tone B", "Live stream", "New one", "Radio");
        assertEquals(tracks, titles());

        // With no server the refresh fails; the spinner must still be cleared and the previous
        // list kept.
        server.close();
        server = null;
        menu(R.id.refresh);
        assertNull(refresh.getActionView());
        assertEquals(tracks, titles());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStreamWithOrWithoutStatusPage() throws Exception {
        open(new Intent(app, Audio604963.class));
        trackInfo(0);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("A one-second tone at 440 Hz", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));

        // Metadata is keyed by the remote file's URL, so row 3 shows an artist while row 0's
        // artist field stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(BASE + "one.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        trackInfo(3);
        assertEquals("Singer", dialogText(R.id.artist_text));

        // With no status page the stream shows only its title. Once the page is served, its last
        // field is added to the title after a blank line, and the numbers fill the status text: 3
        // listeners, 2 unique, peak 9, maximum 32, bitrate 128.
        trackInfo(2);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        server.serve("/7.html", "text/html", "<html><body>3,1,9,32,2,128,Artist - Song</body></html>");
        trackInfo(2);
        assertEquals("Live stream\n\nArtist - Song", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 32\n"
                + "Bitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));

        // rotated while an asset's info is still read: the system shows the restored progress
        // dialog (Robolectric does not) before the playlist is back
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The no-op executor means the task never runs, so the request is still pending when the
        // screen is recreated.
        contextItem(0, 6);
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        pump();
        // The rows must come back even though the restored dialog is showing while the playlist
        // reloads.
        assertEquals(List.of("Tone A", "Tone B", "Live stream", "Remote one"), titles());
    }

    @Test
    public void alarmSoundAfterTheWriteSettingsAndStoragePermissionSteps() {
        // Mounted storage together with an errored WRITE_SETTINGS op make confirming row 0's
        // group-3 item send the user to ACTION_MANAGE_WRITE_SETTINGS first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(new Intent(app, Audio604963.class));
        contextItem(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, a RESULT_OK from settings leads to a storage permission request
        // with code 3; granting it and pumping lets the ringtone service set the default alarm
        // sound.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
