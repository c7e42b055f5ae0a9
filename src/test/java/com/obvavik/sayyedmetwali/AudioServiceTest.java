/*
 * Tests AudioService by calling onStartCommand and its public methods directly, with no screen
 * involved. Each URL gets a shadowed media player with a 5000 ms track prepared after 100 ms, so
 * idling the main looper for 100 ms finishes preparing and for 5000 ms reaches the track's end.
 * The service's local broadcasts are collected in received; states() and last() read them back.
 * The playlist has three tracks, the third typed "live".
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PLAY = "com.obvavik.sayyedmetwali.audio.action.PLAY";
    private static final String EXTRA = "com.obvavik.sayyedmetwali.extra.";
    private static final String BROADCAST = "com.obvavik.sayyedmetwali.broadcast.";
    /**
     * The playlist id used for the screen; its name plus "_PlaylistManager" is also the class that
     * loads that playlist.
     */
    private static final String SCREEN = "com.obvavik.sayyedmetwali.Audio604963";
    private static final String[] URLS = {
            LocalHttpServer.BASE + "/a.mp3", LocalHttpServer.BASE + "/b.mp3", LocalHttpServer.BASE + "/c.mp3" };

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // MediaInfo takes the duration and then the preparation delay, both in milliseconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        for (String name : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(BROADCAST + name);
        }
        // Without the default category in the filter, broadcasts that carry it would not be
        // received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = newPlaylist(SCREEN);
    }

    private static Playlist newPlaylist(String id) {
        // The arrays line up by index: URL, title, an empty third field and the track type.
        return new Playlist.Builder(id, "Audio604963/playlist").addTracks(URLS, new String[] { "A", "B", "C" },
                new String[] { "", "", "" }, new String[] { "url", "url", "live" }).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves out the extra, for commands that need no track.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plays the track and lets it get prepared; clears the broadcasts seen so far.
    private void playPrepared(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
        // Looper time moves past the 100 ms preparation delay, so the track is playing before the
        // broadcasts are cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        received.clear();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playThroughTheBinderPlaylistAndPlayAction() {
        // onBind returns a LocalBinder whose reference leads back to this very service.
        AudioService bound = (AudioService) ((LocalBinder<?>) service.onBind(
                new Intent("com.obvavik.sayyedmetwali.audio.action.START", null, context, AudioService.class)))
                .serviceReference.get();
        assertSame(service, bound);
        bound.setPlaylist(playlist);
        send(PLAY, 1);
        assertEquals("B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        // Until preparation ends, the duration reads -1; after the 100 ms idle it is the 5000 ms
        // from MediaInfo.
        assertEquals(-1, service.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        assertTrue(service.isPlaying() && service.hasCurrentTrack());
        assertEquals(5000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("B", service.getCurrentItem().title);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        service.setPlaylist(playlist);
        playPrepared(0);
        send(service.getPauseAction(), -1);
        // Pausing leaves the foreground, and the later PLAY on the same index resumes without a
        // track change.
        assertEquals(List.of("Paused"), states());
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        send(PLAY, 0);
        assertEquals(List.of("Paused", "Playing"), states());
        assertEquals(null, last("TRACK_CHANGED"));
    }

    @Test
    public void nextAtTheEndOfTheListAndTheEndOfTheLastTrackFollowTheRepeatMode() {
        // Each row gives the mode, then the index and last state once track 2 has ended, then the
        // index after NEXT on track 2; with OFF the end stops the player and clears the index,
        // while NEXT stays on 2.
        Object[][] cases = {
                // mode, index and state after the last track ends, index after NEXT on the last
                { Playlist.PlaylistRepeatMode.OFF, -1, "Stopped", 2 },
                { Playlist.PlaylistRepeatMode.ONE_TRACK, 2, "Preparing", 2 },
                { Playlist.PlaylistRepeatMode.ALL_TRACKS, 0, "Preparing", 0 } };
        service.setPlaylist(playlist);
        for (Object[] c : cases) {
            Playlist.PlaylistRepeatMode mode = (Playlist.PlaylistRepeatMode) c[0];
            service.setRepeatMode(mode);
            // The mode is saved in the same preferences file the screens read.
            assertEquals(mode.name(), context.getSharedPreferences("com.obvavik.sayyedmetwali.AudioActivity", 0)
                    .getString("REPEAT_MODE", null));
            // Stopping first gives every case the same starting point.
            send(service.getStopAction(), -1);
            playPrepared(2);
            // 5000 ms of looper time reaches the end of the 5000 ms track.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
            assertEquals(mode.name(), c[1], playlist.getCurrentIndex());
            assertEquals(mode.name(), c[2], states().get(states().size() - 1));
            playPrepared(2);
            send(service.getNextAction(), -1);
            assertEquals(mode.name(), c[3], playlist.getCurrentIndex());
        }
    }

    @Test
    public void previousPlaysTheTrackBefore() {
        service.setPlaylist(playlist);
        playPrepared(1);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(List.of("Preparing"), states());
        assertEquals("A", service.getNowPlayingText());
    }

    @Test
    public void seekMovesThePlayerAndBroadcastsThePosition() {
        service.setPlaylist(playlist);
        playPrepared(0);
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void stopReleasesThePlayer() {
        service.setPlaylist(playlist);
        playPrepared(0);
        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), states());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTrackThatFailsIsReportedAndSkippedUntilEveryTrackHasFailed() {
        // URL 0 now throws on preparation: the service reports it, moves on to B, and sets
        // nextTrackState to 1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[0]), new IOException("unreachable"));
        service.setPlaylist(playlist);
        send(PLAY, 0);
        assertEquals(context.getString(R.string.audio_service_unable_to_play, "A"),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(1, service.nextTrackState);
        assertEquals("B", service.getCurrentItem().title);

        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("unreachable"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[2]), new IOException("unreachable"));
        received.clear();
        // With all three URLs failing, starting at A gives one error per track, and the service
        // then stops instead of going round again.
        send(PLAY, 0);
        assertEquals(3, received.stream().filter(i -> (BROADCAST + "ERROR").equals(i.getAction())).count());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistHasItLoadedThenPlaysIt() {
        // The service holds a playlist with another id, so the PLAY below names its own playlist
        // and a pending intent that loads it.
        service.setPlaylist(newPlaylist("com.obvavik.sayyedmetwali.Audio605680"));
        Intent load = new Intent("com.obvavik.sayyedmetwali.Audio604963.PlaylistManager.action.LOAD")
                .setClassName(context, SCREEN + "_PlaylistManager");
        Intent play = new Intent(PLAY, null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", SCREEN)
                .putExtra(EXTRA + "TITLE", "C")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service fires the load intent and shows the requested title, but stays stopped until
        // the playlist arrives.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("C", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // onPlaylistLoaded is static; after idling, the service takes the playlist and starts
        // preparing track 2.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing"), states());
    }

    @Test
    public void aLoadedPlaylistReplacesTheSameOneAndKeepsTheTrack() throws Exception {
        service.setPlaylist(playlist);
        playPrepared(1);
        Playlist other = newPlaylist("com.obvavik.sayyedmetwali.Audio605680");
        // A loaded playlist with a different id is ignored; one with the current id replaces it
        // and keeps the track index and play state.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());

        Playlist loaded = newPlaylist(SCREEN);
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A refresh that ends with no screen listening: the player takes the expanded tracks.
        Audio604963_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.template("604963"));
        IntentService manager = PlaylistManagerTest.create(Audio604963_PlaylistManager.class);
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/Audio604963/playlist.m3u", "audio/x-mpegurl",
                    "#EXTINF:5,B\n" + URLS[1] + "\n#EXTINF:5,C\n" + URLS[2] + "\n");
            PlaylistManagerTest.handle(manager, PlaylistManagerTest.expandIntent("604963", Audio604963_PlaylistManager.class));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Expanded, then saved as the screen asks.
        assertEquals(PlaylistStatus.SAVED, Audio604963_PlaylistManager.getStatus(manager));
        Playlist expanded = Audio604963_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.getPlaylist());
        // after the screen's three tracks, B keeps playing
        assertEquals(3, expanded.getCurrentIndex());
        // NEXT goes from the expanded entry at index 3 to index 4, "C".
        send(service.getNextAction(), -1);
        assertEquals(4, expanded.getCurrentIndex());
        assertEquals("C", service.getCurrentItem().title);
    }
}
