/*
 * Drives the Audio605681 playlist screen end to end under Robolectric. A local HTTP server
 * supplies the remote M3U playlist, the stream status page and the remote track, and one real
 * AudioService and one Audio605681_PlaylistManager instance play the parts of the bound and
 * started services. setUp opens the screen the way a user would, by tapping entry 3 of
 * HomeActivity's list. Every interaction is followed by pump, which alternately idles the main
 * looper and feeds queued service intents to those two instances until none are left; without it,
 * service commands and playlist loads never happen. Each test then checks the service state and
 * the views that follow it, including across recreation.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// Tall enough for every row of the list to be laid out.
@Config(qualifiers = "h1200dp")
@RunWith(RobolectricTestRunner.class)
public class Audio605681Test {
    /**
     * Full URL of the remote track, which the served playlist names only by a relative path; the
     * shared text and the metadata key are compared against this form, so the screen is expected
     * to resolve the entry against the playlist's location.
     */
    private static final String REMOTE = LocalHttpServer.BASE + "/Audio605681/remote_one.mp3";
    /**
     * Expected row order: the three built-in entries, then the single entry expanded from the
     * served playlist, whose title comes from its EXTINF line.
     */
    private static final List<String> TITLES = Arrays.asList("Tone A", "Tone B", "Live stream", "Remote one");

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    /**
     * One instance per test receives both the binder calls and the started commands, so its state
     * is what the assertions read.
     */
    private AudioService service;
    private Audio605681_PlaylistManager manager;
    private ActivityController<Audio605681> controller;
    private Audio605681 activity;

    @Before
    public void setUp() throws IOException {
        // The EXTINF title and relative path in this M3U become the fourth row.
        server = new LocalHttpServer().serve("/Audio605681/playlist.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:5,Remote one\nremote_one.mp3\n");
        // Every media source reports a 5000 ms duration, which the screen shows as 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The track-info tasks run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService for AudioService is answered with this instance's binder, so the screen
        // and the test use the same player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        manager = Robolectric.buildIntentService(Audio605681_PlaylistManager.class).create().get();

        // Position 3 of the home list starts this screen; the test builds it from the exact intent
        // the home screen sent, so that intent's extras are part of what is checked.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        controller = Robolectric.buildActivity(Audio605681.class, shadowOf(home).getNextStartedActivity()).setup();
        activity = controller.get();
        // Lets the first playlist load, the expand request and the service binding finish before
        // any test looks at the rows.
        pump();
    }

    @After
    public void tearDown() {
        // Its receivers stay in the shared LocalBroadcastManager until onStop.
        controller.pause().stop().destroy();
        server.close();
    }

    /** Runs the main looper and hands each started service intent to its service, until none is left. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each handled intent may start more services or post to the looper, so the queue is read
        // again after every idle rather than collected once.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents for any other component are taken off the queue and dropped.
            String target = next.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            } else if (target.equals(Audio605681_PlaylistManager.class.getName())) {
                manager.onHandleIntent(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads only the rows currently laid out, in order; rows off screen would be missing, which is
     * why the class asks for a tall screen.
     */
    private List<String> titles() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Child index matches adapter position only while every row is laid out from the top.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    /** Long-presses the row, picks the context menu entry at index pick, and gives the entries. */
    private List<String> contextMenu(int position, int pick) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is a framework AlertDialog, while the track-info dialog closed in
        // closeInfo is the support-library one.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        // The pump afterwards lets the picked action start its service work or its dialog task.
        shadowOf(entries).performItemClick(pick);
        pump();
        return titles;
    }

    /** Closes the track-info dialog with its button. */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android on every showDialog.
        activity.removeDialog(2);
    }

    private static TextView infoView(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromHomeShowsItsTracksARowTapPlaysItAndRecreationKeepsThem() {
        assertEquals(TITLES, titles());
        // Once the served playlist has been written out, the manager reports SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio605681_PlaylistManager.readStatus(activity));

        row(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));

        // The server is gone: the recreated screen loads the saved playlist file.
        server.close();
        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals(TITLES, titles());
        assertEquals("Tone B", text(R.id.track_title));
        // The current track's row is marked activated after recreation.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void buttonsAndTheStopItemReachTheServiceAndTitleAndTimeFollowIt() {
        // Play with nothing selected starts the first entry, Tone A.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Simulates a drag to 3000 ms reported as coming from the user; the screen forwards it to
        // the service and shows it as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        pump();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Stop is reached through the options menu here, and stopping clears the title.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenuAndAreKept() {
        // Preferences file where the indicator and menu choices are stored as enum names.
        SharedPreferences prefs = app.getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity", 0);
        // From the default mode, one tap on the shuffle indicator gives SHUFFLE.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // The first tap on the repeat indicator gives ONE_TRACK, which the menu then replaces with
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());

        controller.recreate();
        activity = controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The new activity's menu is prepared by hand so its checked state is read from the kept
        // mode.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShowingUntilItEnds() {
        // The new playlist has an untitled entry and a live entry with duration -1; the untitled
        // one is expected to show as Remote playlist.
        server.serve("/Audio605681/playlist.m3u", "audio/x-mpegurl",
                "remote_one.mp3\n#EXTINF:-1,Remote live\nremote_live\n");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // Checked before pump, this shows the spinner action view is set at once when refresh is
        // chosen and cleared only when the expand ends.
        assertNotNull(refresh.getActionView());
        pump();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Tone A", "Tone B", "Live stream", "Remote playlist", "Remote live"), titles());

        // Without the server the expand fails: the spinner goes and the list stays.
        server.close();
        // With no server the expand fails, yet the spinner is still removed and the five rows
        // stay.
        activity.onOptionsItemSelected(refresh);
        pump();
        assertNull(refresh.getActionView());
        assertEquals(5, titles().size());
    }

    @Test
    public void trackInfoComesFromTheAssetTheUrlAndTheStreamsStatusPage() {
        // Every asset file descriptor maps to the data source key asset, so metadata added under
        // that key is what the built-in tones report.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        // Remote metadata is keyed by the full resolved URL with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        // Status page for the live stream; the dialog is expected to show the Song title and the
        // listener counts taken from it.
        server.serve("/7.html", "text/html", "<html><body>3,1,9,32,2,128,Song</body></html>");

        // No ringtone, notification or alarm entries: this screen does not enable them.
        assertEquals(Arrays.asList("Track info", "Share"), contextMenu(0, 0));
        assertEquals("Tone A", infoView(R.id.title_text).getText().toString());
        assertEquals("Asset artist", infoView(R.id.artist_text).getText().toString());

        closeInfo();
        contextMenu(3, 0);
        assertEquals("Remote album", infoView(R.id.album_text).getText().toString());
        // The remote track has no artist metadata, so the artist line is hidden.
        assertEquals(View.GONE, infoView(R.id.artist_text).getVisibility());

        closeInfo();
        contextMenu(2, 0);
        assertEquals("Live stream\n\nSong", infoView(R.id.title_text).getText().toString());
        assertTrue(infoView(R.id.shoutcast_text).getText().toString().startsWith("Stream is online\nListeners: 3 (2 unique)"));

        // A stream whose server cannot be reached shows its title and description only.
        server.close();
        closeInfo();
        contextMenu(2, 0);
        assertEquals("Live stream", infoView(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
        assertEquals("A live stream from the local server", infoView(R.id.description_text).getText().toString());

        // Rotated while an asset's info is still read: the system shows the restored progress
        // dialog (Robolectric does not) before the playlist is back.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        closeInfo();
        contextMenu(0, 0);
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        pump();
        // The playlist comes back even though the info task never finished.
        assertEquals(TITLES, titles());
    }

    @Test
    public void theTrackALaunchAsksForPlaysOnceAndNotAgainOnRecreate() {
        // Discards the screen from setUp so this one is launched with the AutoPlayTrack extra
        // instead.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio605681.class,
                new Intent(app, Audio605681.class).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        pump();
        assertEquals("Tone B", service.getCurrentItem().title);
        click(R.id.stop);
        // Recreation reuses the launch intent; the service staying stopped shows that the extra is
        // acted on only once.
        controller.recreate();
        activity = controller.get();
        pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndGoToCurrentTrackSaysThereIsNone() {
        click(R.id.play);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The share text for an asset track is the title alone.
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Entry 1 of the context menu is Share; for the remote row the text also carries its
        // resolved URL.
        contextMenu(3, 1);
        assertEquals("Listening to Remote one " + REMOTE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }
}
