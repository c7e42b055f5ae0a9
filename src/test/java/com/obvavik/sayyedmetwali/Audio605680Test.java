/*
 * Exercises the Audio605680 screen through Robolectric: the screen is opened from the home
 * screen's list, its playlist comes from a local HTTP server, and its playback goes to one
 * AudioService that setUp creates and hands to every bindService call. runServices must follow
 * each action that starts services, because Robolectric only records startService intents. It
 * gives each intent to a fresh playlist manager or to the shared service, idling the main looper
 * 100 ms between them. Rows are read after the RecyclerView is measured and laid out at a fixed
 * size, and options and context menus are built directly with menu builders instead of through an
 * action bar or a long press.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio605680Test {
    /**
     * The relative entry one.ogg resolves against the playlist's URL, which gives the remote data
     * source used in the track-info test; the refresh test appends a second entry to this same
     * text.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:30,Remote one\none.ogg\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    /**
     * Kept as a controller so that tearDown can destroy the service through its lifecycle.
     */
    private ServiceController<AudioService> player;
    private AudioService service;
    /**
     * tearDown destroys both controllers without checking them, so every test must assign home and
     * controller.
     */
    private ActivityController<HomeActivity> home;
    private ActivityController<Audio605680> controller;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer().serve("/Audio605680/playlist.m3u", "audio/x-mpegurl", M3U);
        // Every source lasts 1000 ms and prepares in 10 ms, so a seek to 600 ms lands inside the
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        player = Robolectric.buildService(AudioService.class).create();
        service = player.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new LocalBinder<>(service));
    }

    @After
    public void tearDown() {
        server.close();
        // A screen left on its window asks for frames, moving the clock of later tests.
        home.pause().stop().destroy();
        controller.pause().stop().destroy();
        player.destroy();
    }

    /** Runs what the screen started: its playlist manager's requests and the player's actions. */
    private void runServices() {
        Intent intent;
        // The loop runs until the queue is empty, and an intent for any other class is dropped.
        // The 100 ms idle after each intent lets posted results and UI updates land before the
        // next one is handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Audio605680_PlaylistManager.class.getName())) {
                // A new intent service is built for each intent, and onHandleIntent runs
                // synchronously on the test thread.
                Robolectric.buildIntentService(Audio605680_PlaylistManager.class).create().get().onHandleIntent(intent);
            } else if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Opens the screen from the home screen's list, as the launcher does, and lets it load. */
    private Audio605680 openFromHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = home.get().getListView();
        // Position 2 of the home list opens this screen, as the next assertion checks; the
        // recorded intent is then used to build the activity so its extras are exactly those the
        // home screen set.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio605680.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio605680.class, started).setup();
        runServices();
        return controller.get();
    }

    private static List<String> rowTitles(Audio605680 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Exact 480x1600 specs force a full layout, so every row has a child view to read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void opensFromHomeShowsTracksAndSurvivesRecreate() {
        Audio605680 activity = openFromHome();
        List<String> expected = List.of("Tone A", "Tone B", "Live stream", "Remote one");
        assertEquals(expected, rowTitles(activity));
        // After recreation, runServices reloads the playlist, and the rows must match the ones
        // seen before.
        controller.recreate();
        runServices();
        assertEquals(expected, rowTitles(controller.get()));
    }

    @Test
    public void theTrackALaunchAsksForPlaysOnceAndNotAgainOnRecreate() {
        // The home screen is built even though it is not used, because tearDown destroys it.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // AutoPlayTrack 1 selects the second row, "Tone B"; after a stop and a recreation the
        // service stays stopped, so the request is not replayed.
        controller = Robolectric.buildActivity(Audio605680.class,
                new Intent(app, Audio605680.class).putExtra("AutoPlayTrack", 1)).setup();
        runServices();
        assertEquals("Tone B", service.getCurrentItem().title);
        controller.get().findViewById(R.id.stop).performClick();
        runServices();
        controller.recreate();
        runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void buttonsAndRowTapReachThePlayerAndTheControlsFollowIt() {
        Audio605680 activity = openFromHome();
        TextView title = activity.findViewById(R.id.track_title);
        activity.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Tone A", title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser true makes the screen seek; idle() runs the posted update, so both the service
        // position and the label show 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, service.getCurrentPosition());
        assertEquals(TimeFormat.format(600), ((TextView) activity.findViewById(R.id.time_current)).getText().toString());

        activity.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Tone B", title.getText().toString());
        activity.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Tone A", service.getCurrentItem().title);
        activity.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(service.isStopped());
        assertEquals("", title.getText().toString());

        // Called only to lay out the list, so that child 3 exists to be tapped.
        rowTitles(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(3).performClick();
        runServices();
        assertEquals("Remote one", title.getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuReachThePlayerAndAreKept() {
        Audio605680 activity = openFromHome();
        activity.findViewById(R.id.play).performClick();
        runServices();
        // The shuffle tap also shows the audio_shuffle_is_on toast; two repeat taps step from
        // ONE_TRACK to ALL_TRACKS.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The recreated screen builds a fresh menu whose checked items must reflect the modes set
        // before, which shows they were kept.
        controller.recreate();
        runServices();
        Menu menu = optionsMenu(controller.get());
        // optionsMenu only runs onCreateOptionsMenu, so onPrepareOptionsMenu is called here for
        // the check marks to be set.
        controller.get().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.PlaylistRepeatMode.OFF, service.getRepeatMode());
        assertEquals("OFF", app.getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    /** The options menu as the screen builds it. */
    private static Menu optionsMenu(Audio605680 activity) {
        // A support MenuBuilder lets the screen inflate its menu without an action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndAFailedOneKeepsTheList() {
        Audio605680 activity = openFromHome();
        // The refresh item comes from a menu built here and is passed straight to
        // onOptionsItemSelected, so its action view shows whatever the screen set on that item.
        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        // The same playlist with a second entry is served, so the refresh must add "Remote two"
        // after "Remote one".
        server.serve("/Audio605680/playlist.m3u", "audio/x-mpegurl", M3U + "#EXTINF:30,Remote two\ntwo.ogg\n");
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView());
        List<String> expanded = List.of("Tone A", "Tone B", "Live stream", "Remote one", "Remote two");
        assertEquals(expanded, rowTitles(activity));

        // With the server closed the refresh fails, yet the spinner must show and clear and the
        // expanded list must stay.
        server.close();
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView());
        assertEquals(expanded, rowTitles(activity));
    }

    /** The context menu of a row, as a long press builds it. */
    private static ContextMenuBuilder contextMenu(Audio605680 activity, int row) {
        // Lays out the list first so that getChildAt(row) has a view to build the menu from.
        rowTitles(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** Chooses Track info on the row and waits for the track-info dialog the lookup opens. */
    private static Dialog trackInfo(Audio605680 activity, int row) throws InterruptedException {
        ContextMenuBuilder menu = contextMenu(activity, row);
        // Item 0 must be Track info; the assertion fails at once if the menu order changes.
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        activity.onContextItemSelected(menu.getItem(0));
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each time (about 5 s at
        // most), because the lookup runs off the main thread; it stops only when the latest dialog
        // is a showing AlertDialog.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field returns null, so assertNull means the dialog hid it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetAndOfARemoteFile() throws Exception {
        // Every file-descriptor source maps to the key "asset", so the metadata registered below
        // matches the screen's asset track whatever descriptor it opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // This URL is the playlist's relative one.ogg resolved against the server's path.
        DataSource remote = DataSource.toDataSource(LocalHttpServer.BASE + "/Audio605680/one.ogg");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Audio605680 activity = openFromHome();

        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Singer", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A one-second tone at 440 Hz", text(dialog, R.id.description_text));
        // The dialog is cancelled before the screen is recreated, so the next lookup opens a new
        // one.
        dialog.cancel();

        // Robolectric prepares a managed dialog only when it first makes it: a fresh screen.
        controller.recreate();
        runServices();
        dialog = trackInfo(controller.get(), 3);
        assertEquals("Remote one", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));

        // Rotated while an asset's info is still read: the system shows the restored progress
        // dialog (Robolectric does not) before the playlist is back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        controller.get().onContextItemSelected(contextMenu(controller.get(), 0).getItem(0));
        controller.recreate();
        // The dialog is shown by hand, as the existing comment explains; the rows must still come
        // back underneath it.
        controller.get().showDialog(3);
        runServices();
        assertEquals(List.of("Tone A", "Tone B", "Live stream", "Remote one"), rowTitles(controller.get()));
    }

    @Test
    public void trackInfoOfALiveStreamAndOfOneWithABadStatusPage() throws Exception {
        // The last field, "Song", is added to the title after two line separators, and the bitrate
        // field of 128 ends the status text.
        server.serve("/7.html", "text/html", "<html><body>5,1,10,100,7,128,Song</body></html>");
        Audio605680 activity = openFromHome();
        Dialog dialog = trackInfo(activity, 2);
        // The title is joined with the platform line separator, so the expected text is built with
        // the same separator.
        String newLine = System.getProperty("line.separator");
        assertEquals("Live stream" + newLine + newLine + "Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 128 kbit/s"));
        dialog.cancel();

        // A bad status page leaves the item's own details; that stream is not asked again, even
        // after re-creation.
        server.serve("/7.html", "text/html", "<html><body>not a status</body></html>");
        controller.recreate();
        runServices();
        dialog = trackInfo(controller.get(), 2);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.cancel();
        server.serve("/7.html", "text/html", "<html><body>5,1,10,100,7,128,Song</body></html>");
        controller.recreate();
        runServices();
        // A valid page is served again, yet the status stays hidden, so an earlier failure for a
        // stream is remembered across recreation.
        assertNull(text(trackInfo(controller.get(), 2), R.id.shoutcast_text));
    }

    private static String sharedText(Audio605680 activity) {
        // Each call consumes the next started activity, so shares must be read once each and in
        // order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheMenuAndARowAndGoToCurrentTrack() {
        Audio605680 activity = openFromHome();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Before anything plays the share text is fixed; after play it names the current track.
        assertEquals("Listening to Sayyed Metwali", sharedText(activity));
        activity.findViewById(R.id.play).performClick();
        runServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", sharedText(activity));

        // Ringtone, notification and alarm sound are switched off on this screen.
        ContextMenuBuilder menu = contextMenu(activity, 2);
        // This row's menu has only two items, with Share second, and the shared text for a live
        // stream includes its URL.
        assertEquals(2, menu.size());
        assertEquals("Share", menu.getItem(1).getTitle().toString());
        activity.onContextItemSelected(menu.getItem(1));
        assertEquals("Listening to Live stream " + LocalHttpServer.BASE + "/Audio605680/live", sharedText(activity));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
