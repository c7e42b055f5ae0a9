/*
 * Drives the Audio605685 screen end to end under Robolectric. Each test opens the screen from the
 * home list and lets its playlist expand from an m3u served by LocalHttpServer. It then works the
 * buttons, rows, menus and dialogs, and checks the bound AudioService, the preferences, the toasts
 * and the started intents. Robolectric only queues started services, so runStarted takes each
 * intent off that queue and runs it on the test thread, idling the main looper after each so
 * broadcasts reach the screen. setUp binds the already-created service, so the screen and the
 * assertions share one AudioService.
 */
package com.obvavik.sayyedmetwali;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * rows() reads only the RecyclerView's attached children, so the tall screen leaves room for every
 * row to be laid out; on a short screen fewer rows would be counted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class Audio605685Test {
    /**
     * The m3u's single entry is a relative path, so it resolves against the server and becomes the
     * fourth row, "Remote tone", after the screen's three own tracks.
     */
    private static final String M3U = "/Audio605685/playlist.m3u";
    /**
     * The live-stream row's URL; the track-info test expects it back as the last stream whose
     * status page was bad.
     */
    private static final String STREAM = LocalHttpServer.BASE + "/Audio605685/live";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private ServiceController<AudioService> player;
    private AudioService service;
    private ActivityController<Audio605685> screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer().serve(M3U, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:60,Remote tone\n/Audio605685/remote.ogg\n");
        // Every data source reports a 60000 ms duration and is prepared with no delay, so a seek
        // to 30000 lands inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        service = player.get();
        // Binding from the screen returns this service's binder rather than creating another
        // instance, which is what lets the tests assert on service directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Ends the screen, so that its receivers leave the process-wide LocalBroadcastManager,
        // which later tests share.
        screen.pause().stop().destroy();
        server.close();
        player.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what was started, in order: the playlist manager's work and the player's commands. */
    private void runStarted() {
        Intent intent;
        // The loop runs until the queue is empty, so services started while one is handled run in
        // the same call, in start order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio605685_PlaylistManager.class.getName())) {
                // A fresh manager is built for each intent, and onHandleIntent is called directly
                // because the test thread stands in for the worker thread.
                Robolectric.buildIntentService(Audio605685_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                // Player commands go straight to the shared instance; intents for any class other
                // than these two are taken off the queue without running.
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent delivers the broadcasts that intent caused before the next
            // intent runs, which keeps the screen in step with the service.
            idle();
        }
    }

    /** Opens the screen as the home screen's list does, and lets its playlist load. */
    private ActivityController<Audio605685> open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // position is the screen's index in the home list's class array; clicking that row makes
        // HomeActivity start the screen, and its started intent builds the activity, so any extras
        // the home list adds come along.
        int position = asList(app.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio605685.class.getName());
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, position, position);
        screen = Robolectric.buildActivity(Audio605685.class, shadowOf(home).getNextStartedActivity())
                .setup();
        // Idling lets the bind to AudioService complete before the playlist work queued by the
        // screen is run.
        idle();
        runStarted();
        return screen;
    }

    private static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Rows are read in on-screen order, so the list compares directly with the expected
        // titles.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        runStarted();
    }

    private static String text(Activity a, int id) {
        // Searching from the decor view also finds views outside the content layout.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row: the row builds its context menu, and the item of the group is chosen. */
    private void contextItem(Audio605685 a, int row, int group) {
        // The row's own view fills the menu exactly as a long press would; the first item whose
        // group matches is handed to the activity, and a missing group fails the test.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                a.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** Waits for the running track-info task, then gives the track-info dialog's view. */
    private static View trackInfo(Audio605685 a) throws Exception {
        // get() blocks until the background task ends; the idle that follows then runs its
        // onPostExecute on the main looper.
        if (a.metadataTask != null) {
            a.metadataTask.get();
        }
        idle();
        // Android prepares a managed dialog on every showDialog; Robolectric only when it creates it.
        Dialog dialog = shadowOf(a).getDialogById(2);
        a.onPrepareDialog(2, dialog);
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void opensFromHomeWithItsTracksAndReloadsThemWhenRecreated() {
        open();
        List<String> tracks = asList("Tone A", "Tone B", "Live stream", "Remote tone");
        assertEquals(tracks, rows(screen.get()));

        // With the server closed, the recreated screen cannot fetch the m3u again, so the fourth
        // row can only come from what the first load kept.
        server.close();
        screen.recreate();
        idle();
        runStarted();
        assertEquals(tracks, rows(screen.get()));
    }

    @Test
    public void buttonsAndRowTapsDriveThePlayerAndTheControlsFollowIt() {
        Audio605685 a = open().get();
        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        click(a, R.id.next);
        assertEquals("Tone B", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);

        // The listener is called as if the user dragged the bar (fromUser true); 30000 ms shows as
        // "0:30".
        shadowOf((SeekBar) a.findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
                .onProgressChanged(a.findViewById(R.id.seekbar), 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(a, R.id.time_current));

        click(a, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(a, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(a, R.id.track_title));

        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(3).performClick();
        runStarted();
        assertEquals("Remote tone", service.getCurrentItem().title);
        // The options menu's stop item shares its id with the stop button and must stop the player
        // too.
        shadowOf(a).clickMenuItem(R.id.stop);
        runStarted();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuReachThePlayerAndPreferences() {
        Audio605685 a = open().get();
        // The screen and AudioService keep their modes in this shared preferences file.
        SharedPreferences prefs =
                app.getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity", 0);
        // One tap on each indicator moves it one step, giving shuffle on and repeat of one track,
        // and the shuffle step also shows a toast.
        click(a, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());
        Menu menu = shadowOf(a).getOptionsMenu();
        // The checked state is only set in onPrepareOptionsMenu, so it is called by hand before
        // the menu is read.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerWhileItRuns() {
        Audio605685 a = open().get();
        // The new m3u has two bare entries and no header; after the refresh they replace "Remote
        // tone", giving 3 + 2 = 5 rows.
        server.serve(M3U, "audio/x-mpegurl", "/Audio605685/one.ogg\n/Audio605685/two.ogg\n");
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        // While the refresh runs, the refresh item shows a spinner as its action view, and the
        // spinner is removed when the work ends.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        runStarted();
        assertNull(refresh.getActionView());
        assertEquals(5, rows(a).size());

        // A refresh that fails still removes the spinner and leaves the five rows it had.
        server.close();
        shadowOf(a).clickMenuItem(R.id.refresh);
        runStarted();
        assertNull(refresh.getActionView());
        assertEquals(5, rows(a).size());
    }

    @Test
    public void theTrackALaunchAsksForPlaysOnceAndNotAgainOnRecreate() {
        // The launch asks for track index 1, "Tone B", without the home list; after a stop, the
        // recreated screen gets the same intent but must not start that track again.
        screen = Robolectric.buildActivity(Audio605685.class,
                new Intent(app, Audio605685.class).putExtra("AutoPlayTrack", 1)).setup();
        runStarted();
        assertEquals("Tone B", service.getCurrentItem().title);
        click(screen.get(), R.id.stop);
        screen.recreate();
        runStarted();
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoOfAnAssetAFileAndALiveStreamAndABadStatusPage() throws Exception {
        Audio605685 a = open().get();
        // Every asset file descriptor maps to the data source "asset", so metadata added for
        // "asset" is found for any built-in track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(LocalHttpServer.BASE + "/Audio605685/remote.ogg",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // Group 6 is the track-info item, here on row 0, "Tone A".
        contextItem(a, 0, 6);
        View info = trackInfo(a);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Singer", text(info, R.id.artist_text));
        contextItem(a, 3, 6);
        assertEquals("Album", text(trackInfo(a), R.id.album_text));

        // The live stream's status page is served on the same host; its body is shown as served,
        // so only the title's end and the status prefix are checked.
        server.serve("/7.html", "text/html", "<html><body>4,1,9,32,2,128,Song</body></html>");
        contextItem(a, 2, 6);
        info = trackInfo(a);
        assertTrue(text(info, R.id.title_text).endsWith("Song"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));

        // A page that cannot be read as a status page marks the stream's URL as bad and hides the
        // status line.
        server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
        contextItem(a, 2, 6);
        info = trackInfo(a);
        assertEquals(STREAM, a.lastBadStreamUrl);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // A page known to be bad is not asked for again.
        server.serve("/7.html", "text/html", "<html><body>4,1,9,32,2,128,Song</body></html>");
        contextItem(a, 2, 6);
        // No task starts for a URL already marked bad, yet the dialog still opens without the
        // status line.
        assertNull(a.metadataTask);
        assertEquals(View.GONE, trackInfo(a).findViewById(R.id.shoutcast_text).getVisibility());

        // Rotated while an asset's info is still read: the system shows the restored progress
        // dialog (Robolectric does not) before the playlist is back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(a, 0, 6);
        screen.recreate();
        screen.get().showDialog(3);
        runStarted();
        assertEquals(asList("Tone A", "Tone B", "Live stream", "Remote tone"), rows(screen.get()));
    }

    @Test
    public void setAsAlarmTakesTheWriteSettingsAndStorageStepsToSetRingtoneService() {
        Audio605685 a = open().get();
        // Mounted external storage lets the ringtone path reach the permission steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // With the write-settings op refused, choosing a ringtone type first sends the user to the
        // system's write-settings screen.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Group 3 on row 1 ("Tone B") is the alarm item; the dialog's positive button leads to the
        // settings intent.
        contextItem(a, 1, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, the returned result moves the screen on to ask for storage
        // permission.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        assertEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        // Request code 3 is the one the screen's permission result handler expects; granting it
        // starts SetRingtoneService.
        a.onRequestPermissionsResult(3, new String[] {storage}, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ring.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM,
                ring.getIntExtra("com.obvavik.sayyedmetwali.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone B", ((AudioItem) ring.getParcelableExtra(
                "com.obvavik.sayyedmetwali.SetRingtoneService.AUDIO_ITEM")).title);
        // Group 2 on the live-stream row asks for a notification sound, which is refused with a
        // toast naming that sound type.
        contextItem(a, 2, 2);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNoneAndShareIsNotOffered() {
        Audio605685 a = open().get();
        // Nothing is playing after open(), so the screen reports there is no current track, and
        // the share item is not in the menu.
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.share));
    }
}
