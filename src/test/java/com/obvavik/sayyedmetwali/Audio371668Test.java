/*
 * End-to-end Robolectric tests of the Audio371668 screen, opened from HomeActivity. A
 * LocalHttpServer serves the playlist and a stream status page, and a real AudioService is bound
 * in setUp. Robolectric does not run started services, so drain runs them by hand: playlist
 * manager intents execute on the test thread and their action names are logged in managerActions,
 * player intents go to the shared service, and the rest, such as ringtone requests, are kept in
 * others. Each test calls open first and calls drain after every step that may start a service;
 * tearDown destroys the screen and closes the server.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio371668Test {
    /**
     * Served in setUp with one entry, so "Remote song" is the fourth row and its c.mp3 resolves to
     * REMOTE, as the playback test checks.
     */
    private static final String M3U = "/Audio371668/playlist.m3u";
    private static final String REMOTE = LocalHttpServer.BASE + "/Audio371668/c.mp3";
    private static final String LIVE = LocalHttpServer.BASE + "/Audio371668/live";
    /**
     * Prefix of SetRingtoneService's extra names, so RING + "AUDIO_ITEM" equals its
     * EXTRA_AUDIO_ITEM.
     */
    private static final String RING = "com.obvavik.sayyedmetwali.SetRingtoneService.";
    /**
     * Expected row titles in order; only the last one comes from the served playlist.
     */
    private static final List<String> TRACKS = Arrays.asList("Tone A", "Tone B", "Live stream", "Remote song");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerActions = new ArrayList<>();
    private final List<Intent> others = new ArrayList<>();
    private LocalHttpServer server;
    private AudioService service;
    private ActivityController<Audio371668> controller;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer().serve(M3U, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:60,Remote song\nc.mp3\n");
        // Every data source reports a 60000 ms duration and a 10 ms preparation delay; the 1:00
        // total time and idle's 100 ms rely on these values.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService hands out this instance's binder, so the screen and the
        // assertions see one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // The local broadcasts outlive the test: the screen stops listening.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.close();
        }
        // Clears the DataSource transform that the track info test sets.
        DataSource.reset();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms, which covers the 10 ms player
        // preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Hands the started intents to the playlist manager and the player, until none is left.
    private void drain() {
        idle();
        Intent intent;
        // Handling an intent can start further services, so the queue is read again after each
        // one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio371668_PlaylistManager.class.getName())) {
                // Keeps the text after the last dot; for example, a LOAD action is logged as
                // "LOAD".
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // A new IntentService each time, run synchronously on the test thread rather than
                // on a worker thread.
                Robolectric.buildIntentService(Audio371668_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                others.add(intent);
            }
            idle();
        }
    }

    // Opens the screen from the home screen's list.
    private Audio371668 open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Row 0 of the home list was clicked; the started intent is checked and then used to build
        // the screen.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio371668.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio371668.class, started).setup();
        drain();
        return controller.get();
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // An exactly measured, 4000 px tall list lays out all four rows, so a child's index equals
        // its row position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A hidden view gives null, which lets trackInfo tell whether the stream status is shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    // Long-presses the row and picks the context menu item named.
    private void contextMenu(Activity activity, int row, int pick) {
        list(activity).getChildAt(row).performLongClick();
        // The long press shows the context menu as an AlertDialog. Every item titled like the pick
        // string is clicked, then drain runs whatever it started.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(activity.getString(pick))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        drain();
    }

    private static String info(Activity activity, int id) {
        // Reads from the dialog with id 2, the track details dialog that trackInfo opens and
        // removes.
        return text(shadowOf(activity).getDialogById(2).getWindow().getDecorView(), id);
    }

    // Track info of a row: the details dialog's title, and its stream status when shown.
    private String trackInfo(Audio371668 activity, int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it (a device: on every
        // showDialog), so the previous item's dialog is removed first.
        activity.removeDialog(2);
        contextMenu(activity, row, R.string.audio_context_menu_track_info);
        // Blocks until the screen's pending task finishes; the idle after it runs what that task
        // posted to the main thread.
        if (activity.pendingTask != null) {
            activity.pendingTask.get();
        }
        idle();
        String shoutcast = info(activity, R.id.shoutcast_text);
        // For the live row this gives, for example, "Live stream\n\nOn air|Stream is
        // online\nListeners: 3 (2 unique)...".
        return info(activity, R.id.title_text) + (shoutcast != null ? "|" + shoutcast : "");
    }

    @Test
    public void opensFromHomeWithItsTracksKeepsThemOnRecreationAndGoesUp() {
        Audio371668 activity = open();
        assertEquals("Audio 1", activity.getTitle().toString());
        assertEquals(TRACKS, rows(activity));
        // No saved playlist yet: the manager's LOAD fails and its EXPAND builds the list.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);

        activity.findViewById(R.id.play).performClick();
        drain();
        controller.recreate();
        drain();
        // managerActions only grows, so this lists everything since open: play and recreation add
        // SAVE, LOAD, SAVE.
        assertEquals(Arrays.asList("LOAD", "EXPAND", "SAVE", "LOAD", "SAVE"), managerActions);
        assertEquals(TRACKS, rows(controller.get()));
        assertEquals("Tone A", text(controller.get(), R.id.track_title));
        // Saved on stop, the playlist is loaded again on restart.
        controller.pause().stop();
        drain();
        controller.restart().start().resume();
        drain();
        // subList(5, …) skips the five actions already checked.
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), managerActions.subList(5, managerActions.size()));
        assertEquals(TRACKS, rows(controller.get()));

        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonsRowsAndSeekBarDriveThePlayerAndTheScreenFollowsIt() {
        Audio371668 activity = open();
        activity.findViewById(R.id.play).performClick();
        drain();
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        activity.findViewById(R.id.next).performClick();
        drain();
        assertEquals("Tone B", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        drain();
        assertEquals("Tone A", text(activity, R.id.track_title));
        // The 60000 ms from the media info provider, formatted as m:ss.
        assertEquals("1:00", text(activity, R.id.time_total));

        activity.findViewById(R.id.pause).performClick();
        drain();
        assertTrue(service.isPaused());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Progress is in milliseconds: 30000 moves the player to 30000 ms and the screen shows
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        activity.findViewById(R.id.stop).performClick();
        drain();
        assertTrue(service.isStopped());
        // When stopped, the title view stays visible but empty, so text returns "" rather than
        // null.
        assertEquals("", text(activity, R.id.track_title));
        list(activity).getChildAt(3).performClick();
        drain();
        assertEquals("Remote song", text(activity, R.id.track_title));
        assertEquals(REMOTE, service.getCurrentItem().uri);
        shadowOf(activity).clickMenuItem(R.id.stop);
        drain();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuReachTheServiceAndAreKept() {
        Audio371668 activity = open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        // Two clicks step the repeat mode from its starting value to ALL_TRACKS.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());

        // The menu items set the same modes as the indicators and override them.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.recreate();
        drain();
        Menu menu = shadowOf(controller.get()).getOptionsMenu();
        // Called by hand so the menu's checks are read from the recreated screen's state.
        controller.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileTheSpinnerShows() {
        Audio371668 activity = open();
        // The playlist is replaced before refresh, so the new entry appears only if refresh
        // expands the playlist again.
        server.serve(M3U, "audio/x-mpegurl", "#EXTINF:60,New song\nd.mp3\n");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // An action view on the refresh item is the spinner; it is present until drain has run the
        // manager.
        assertNotNull(refresh.getActionView());
        drain();
        assertNull(refresh.getActionView());
        assertEquals("New song", rows(activity).get(3));

        // The server is gone: the expansion fails, the spinner stops and the list stays.
        server.close();
        // Set to null so that tearDown does not close it a second time.
        server = null;
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        drain();
        assertNull(refresh.getActionView());
        assertEquals("New song", rows(activity).get(3));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStreamWithItsErrorPaths() throws Exception {
        // Every asset descriptor maps to the data source "asset", so the metadata below applies to
        // all bundled tones.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // Values are read in PlaylistItemResult constructor order: 3 current listeners, status 1,
        // peak 9, max 32, 2 unique, 128 kbit/s and song "On air"; the 3 and the 2 appear in the
        // assertion below.
        server.serve("/7.html", "text/html", "<html><body>3,1,9,32,2,128,On air</body></html>");
        Audio371668 activity = open();

        assertEquals("Tone A", trackInfo(activity, 0));
        assertEquals("Singer", info(activity, R.id.artist_text));
        assertEquals("Remote song", trackInfo(activity, 3));
        assertEquals("Album", info(activity, R.id.album_text));
        String live = trackInfo(activity, 2);
        // The title line joins the item title and the song title; the status text follows the bar.
        assertTrue(live, live.startsWith("Live stream\n\nOn air|Stream is online\nListeners: 3 (2 unique)"));

        controller.recreate();
        drain();
        activity = controller.get();
        // After recreation, the info dialog comes back shown with the same title text.
        View restored = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(restored.isShown());
        assertEquals("Live stream\n\nOn air", text(restored, R.id.title_text));

        // A stream whose status page is not one is kept as bad and not asked again.
        server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
        assertEquals("Live stream", trackInfo(activity, 2));
        // The failed status URL is stored, so the next request for it is answered without a task.
        assertEquals(LIVE, activity.lastBadStreamUrl);
        activity.removeDialog(2);
        contextMenu(activity, 2, R.string.audio_context_menu_track_info);
        // No task is started this time; the dialog shows the title alone.
        assertNull(activity.pendingTask);
        assertEquals("Live stream", info(activity, R.id.title_text));

        // The progress dialog shown without an item closes and says so.
        activity.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // Rotated while an asset's info is still read: the system shows the restored progress
        // dialog (Robolectric does not) before the playlist is back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The no-op executor leaves this read pending across the recreation.
        contextMenu(activity, 0, R.string.audio_context_menu_track_info);
        controller.recreate();
        controller.get().showDialog(3);
        drain();
        // The list still fills once drain runs the manager after the early progress dialog.
        assertEquals(TRACKS, rows(controller.get()));
    }

    @Test
    public void soundsThroughTheWriteSettingsAndStorageSteps() {
        // Mounted storage and a granted permission let the first request go straight to
        // SetRingtoneService, whose intent is collected in others.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio371668 activity = open();
        contextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        Intent ringtone = others.get(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("Tone A", ((AudioItem) ringtone.getParcelableExtra(RING + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(RING + "RINGTONE_TYPE", 0));

        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With write settings refused and storage permission denied, the screen first asks through
        // a dialog, then opens the settings screen for a result, then requests storage with code
        // 2.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(activity, 1, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from settings with access allowed moves on to the storage permission request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand; drain then collects the notification request for Tone B.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        drain();
        assertEquals("Tone B", ((AudioItem) others.get(1).getParcelableExtra(RING + "AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, others.get(1).getIntExtra(RING + "RINGTONE_TYPE", 0));

        contextMenu(activity, 2, R.string.audio_context_menu_alarm_sound);
        // The screen refuses the live row with a toast.
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheRowAndTheMenuAndGoToCurrentTrack() {
        Audio371668 activity = open();
        contextMenu(activity, 3, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        // The remote row's share text carries its URL; the asset share below carries the title
        // only.
        assertEquals("Listening to Remote song " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.play).performClick();
        drain();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }
}
