/*
 * Exercises the Audio605682 playlist screen against one real AudioService and a local HTTP server:
 * launch from HomeActivity, transport controls, shuffle and repeat, playlist refresh, track-info
 * dialogs, auto-play on launch, and setting an alarm sound through the write-settings and
 * storage-permission steps. Every screen a test opens is recorded so that tearDown can stop it.
 * drain runs after each action: it advances the main looper 100 ms at a time and routes started
 * intents, giving the playlist manager a new instance per intent, AudioService the shared one, and
 * keeping any other intent in others for the test to inspect. Rows are read after forcing a 480 by
 * 4000 pixel layout, so every row exists as a child.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio605682Test {
    private static final String M3U = "/Audio605682/playlist.m3u";
    private static final String REMOTE = LocalHttpServer.BASE + "/Audio605682/one.mp3";
    /**
     * Prefix of the SetRingtoneService extra keys; the test appends RINGTONE_TYPE and AUDIO_ITEM
     * to it.
     */
    private static final String RING = "com.obvavik.sayyedmetwali.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started intents that drain does not route, in start order; the alarm-sound test reads the
     * first one.
     */
    private final List<Intent> others = new ArrayList<>();
    private final List<ActivityController<Audio605682>> opened = new ArrayList<>();
    private LocalHttpServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Here the playlist names the remote track by its absolute URL, with a 10-second EXTINF.
        server = new LocalHttpServer().serve(M3U, "audio/x-mpegurl", "#EXTINF:10,Remote one\n" + REMOTE + "\n");
        // Every source reports a 60000 ms duration, shown on screen as 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // The screens stop listening to the broadcasts, which outlive the test.
        for (ActivityController<Audio605682> controller : opened) {
            controller.pause().stop().destroy();
        }
        server.close();
        // Drops the file-descriptor transform that the track-info test installs, so later tests
        // are unaffected.
        DataSource.reset();
    }

    private void idle() {
        // Idling for a span also runs messages delayed by up to 100 ms, not only those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Hands the intents the screen started to their services, until none is left.
    private void drain() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio605682_PlaylistManager.class.getName())) {
                // A new manager per intent, as the system does for an IntentService.
                Robolectric.buildIntentService(Audio605682_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                others.add(intent);
            }
            idle();
        }
    }

    private ActivityController<Audio605682> open(Intent intent) {
        // The controller is recorded before draining, so tearDown still stops it if draining
        // throws.
        ActivityController<Audio605682> controller = Robolectric.buildActivity(Audio605682.class, intent).setup();
        opened.add(controller);
        drain();
        return controller;
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measured and laid out by hand at 4000 px tall, so every row is a child and child index
        // equals position.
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
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    // Long-presses the row: the context menu's titles; picks the one named, if any.
    private List<String> contextMenu(Audio605682 activity, int row, int pick) {
        // pick is a string resource id, 0 meaning look only; the entry is found by its title, so
        // the test does not rely on entry order.
        list(activity).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The adapter holds MenuItems, and their titles are what is compared.
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        if (pick != 0) {
            shadowOf(menu).clickOnItem(titles.indexOf(activity.getString(pick)));
            drain();
        }
        return titles;
    }

    @Test
    public void opensFromHomeShowsTheTracksAndSurvivesRecreation() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio605682.class.getName(), started.getComponent().getClassName());

        ActivityController<Audio605682> controller = open(started);
        List<String> tracks = List.of("Tone A", "Tone B", "Live stream", "Remote one");
        assertEquals(tracks, rows(controller.get()));
        controller.get().findViewById(R.id.play).performClick();
        drain();
        // After recreation, the rows and the playing title must come back.
        controller.recreate();
        drain();
        assertEquals(tracks, rows(controller.get()));
        assertEquals("Tone A", text(controller.get(), R.id.track_title));
        // A stop and restart without recreation must also keep the rows.
        controller.pause().stop();
        drain();
        controller.restart().start().resume();
        drain();
        assertEquals(tracks, rows(controller.get()));
    }

    @Test
    public void transportRowTapAndSeekReachTheServiceAndTheScreenFollowsIt() {
        Audio605682 activity = open(null).get();
        activity.findViewById(R.id.play).performClick();
        drain();
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        activity.findViewById(R.id.pause).performClick();
        drain();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.next).performClick();
        drain();
        assertEquals("Tone B", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        drain();
        assertEquals("Tone A", text(activity, R.id.track_title));
        // 60000 ms of reported duration shows as 1:00.
        assertEquals("1:00", text(activity, R.id.time_total));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user drag to 30000 ms shows as 0:30; the service position is only checked as at least
        // that, since playback may advance during the idle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals("0:30", text(activity, R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 30000);

        shadowOf(activity).clickMenuItem(R.id.stop);
        drain();
        assertTrue(service.isStopped());
        assertEquals("", text(activity, R.id.track_title));

        // The remote row plays its URL exactly as the playlist gives it.
        list(activity).getChildAt(3).performClick();
        drain();
        assertTrue(service.isPlaying());
        assertEquals("Remote one", text(activity, R.id.track_title));
        assertEquals(REMOTE, service.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        Audio605682 activity = open(null).get();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        // The repeat indicator cycles: the first tap gives ONE_TRACK, the second repeat-all with
        // its toast.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Menu choices override what the indicators set.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());

        // A second screen, opened fresh rather than recreated, must show the same choices checked,
        // so they are not held by the first instance.
        Audio605682 again = open(null).get();
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileTheSpinnerShows() {
        Audio605682 activity = open(null).get();
        server.serve(M3U, "audio/x-mpegurl", "#EXTINF:10,Remote two\n" + REMOTE + "\n");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        drain();
        assertNull(refresh.getActionView());
        // Row 3 takes its title from the new playlist's EXTINF line.
        assertEquals("Remote two", rows(activity).get(3));

        // A failed refresh still shows and then clears the spinner, and the previous rows stay.
        server.close();
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        drain();
        assertNull(refresh.getActionView());
        assertEquals("Remote two", rows(activity).get(3));
    }

    /**
     * Removes the earlier info dialog (id 2) so the next one is built afresh, opens Track info for
     * the row, waits for the screen's metadata task if one was started, and returns the title
     * text, followed after a bar by the status text when that view is visible.
     */
    private String trackInfo(Audio605682 activity, int row) throws Exception {
        activity.removeDialog(2);
        contextMenu(activity, row, R.string.audio_context_menu_track_info);
        // The task field is read directly; get blocks until its background work ends, and the idle
        // that follows delivers its result.
        if (activity.metadataTask != null) {
            ((AsyncTask<?, ?, ?>) activity.metadataTask).get();
        }
        idle();
        View info = shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview);
        String shoutcast = info.findViewById(R.id.shoutcast_text).getVisibility() == View.VISIBLE
                ? "|" + text(info, R.id.shoutcast_text) : "";
        return text(info, R.id.title_text) + shoutcast;
    }

    @Test
    public void trackInfoFromAssetUrlAndLiveStreamAndWithoutStatusPage() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ActivityController<Audio605682> controller = open(null);
        Audio605682 activity = controller.get();

        // Before any status page is served, the live stream shows only its title.
        assertEquals("Live stream", trackInfo(activity, 2));
        server.serve("/7.html", "text/html", "<html><body>3,1,9,32,2,128,Song</body></html>");
        String live = trackInfo(activity, 2);
        assertTrue(live, live.startsWith("Live stream\n\nSong|Stream is online\nListeners: 3 (2 unique)"));
        // Tone A shows the asset artist, and its status line reads offline.
        assertTrue(trackInfo(activity, 0).startsWith("Tone A\n\nSinger|Stream is offline"));
        assertTrue(trackInfo(activity, 3).startsWith("Remote one\n\nAlbum|"));
        // After recreation the info dialog is shown again with the last track's content.
        controller.recreate();
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Remote one\n\nAlbum", text(restored.getWindow().getDecorView(), R.id.title_text));

        // Rotated while an asset's info is still read: the system shows the restored progress
        // dialog (Robolectric does not) before the playlist is back.
        drain();
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
        controller.recreate();
        controller.get().showDialog(3);
        drain();
        assertEquals(List.of("Tone A", "Tone B", "Live stream", "Remote one"), rows(controller.get()));
    }

    @Test
    public void theTrackALaunchAsksForPlaysOnceAndNotAgainOnRecreate() {
        // Extra value 1 selects the second entry, Tone B.
        ActivityController<Audio605682> controller = open(new Intent(app, Audio605682.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Tone B", service.getCurrentItem().title);
        controller.get().findViewById(R.id.stop).performClick();
        drain();
        // The stopped state must hold after recreation, so the launch extra is not acted on twice.
        controller.recreate();
        drain();
        assertTrue(service.isStopped());
    }

    @Test
    public void alarmSoundAfterTheWriteSettingsAndStoragePermissionSteps() {
        // Mounted storage lets the alarm-sound step get as far as the permission checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings access is denied at first, so confirming sends the user to the system
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio605682 activity = open(null).get();
        // Only reads the entries: Share is not offered in this screen's context menu.
        assertFalse(contextMenu(activity, 0, 0).contains(activity.getString(R.string.audio_context_menu_share)));
        contextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Settings are opened for a result, which the screen uses to continue the flow.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Access is granted before the result returns, and the screen then asks for storage
        // permission with request code 3.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant by hand, since Robolectric does not call back on its own.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        drain();
        // The SetRingtoneService intent lands in others because drain does not route it.
        Intent set = others.get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(RING + "RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) set.getParcelableExtra(RING + "AUDIO_ITEM")).title);
        // Running that intent sets the default alarm sound.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(set);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // A live stream row cannot become an alarm sound; the screen says so in a toast.
        contextMenu(activity, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio605682 activity = open(null).get();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // This screen's options menu has no share item.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
    }
}
