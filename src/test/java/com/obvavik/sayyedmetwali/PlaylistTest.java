/*
 * Tests Playlist and AudioItem directly. It covers building from a screen's resource arrays with a
 * remote M3U expanded into the list, moving through tracks under each repeat mode, shuffling,
 * null-tolerant comparisons, parceling, and saving and loading through PlaylistLoader. threeTracks
 * gives a small all-asset playlist that needs no context or server, and most tests build on it.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Two entries: a relative "stream" with duration -1 titled Radio, and an absolute URL with
     * duration 61 titled Song.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Radio\nstream\n#EXTINF:61,Song\nhttp://127.0.0.1:18080/files/song.ogg\n";

    /** Three asset tracks, built without a context. */
    private static Playlist threeTracks(Playlist.PlaylistRepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder("com.obvavik.sayyedmetwali.Audio605685", "Audio605685/p");
        builder.repeatMode = repeatMode;
        // The four arrays are parallel: the file, title, description and type of each track, by
        // index.
        return builder.addTracks(new String[] { "a.ogg", "b.ogg", "c.ogg" }, new String[] { "A", "B", "C" },
                new String[] { "", "", "" }, new String[] { "asset", "asset", "asset" }).build();
    }

    @Test
    public void screenArraysBuildTheScreensPlaylistWithTheRemotePlaylistExpanded() throws Exception {
        // Checked from the arrays alone; no server is open yet.
        assertTrue(Playlist.isExpandable(context, R.array.Audio604963_track_types, R.array.Audio604963_track_files));
        Playlist playlist;
        // The server is open only while the playlist is built, so the remote playlist must be
        // fetched during addTracks or build.
        try (LocalHttpServer server = new LocalHttpServer().serve("/Audio604963/playlist.m3u", "audio/x-mpegurl", M3U)) {
            Playlist.Builder builder = new Playlist.Builder(context);
            builder.name = "Audio604963/playlist_839375_350134_604963";
            builder = builder.addTracks(context, R.array.Audio604963_track_files, R.array.Audio604963_track_titles,
                    R.array.Audio604963_track_descriptions, R.array.Audio604963_track_types);
            builder.activityClassName = "com.obvavik.sayyedmetwali.Audio604963";
            playlist = builder.build();
        }
        assertEquals("com.obvavik.sayyedmetwali.Audio604963", playlist.id);
        assertEquals(5, playlist.size());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        assertEquals("Tone A", asset.title);
        // The asset is where the activities open it: folder + '/' + uri.
        context.getAssets().open(playlist.folder + '/' + asset.uri).close();
        assertTrue(playlist.getItem(2).type.isLiveStream());
        AudioItem radio = playlist.getItem(3);
        assertEquals("Radio", radio.title);
        // The relative "stream" line is resolved against the folder of the playlist URL,
        // /Audio604963/.
        assertEquals("http://127.0.0.1:18080/Audio604963/stream", radio.uri);
        // The entry with duration -1 is treated as live: shareable but not downloadable, unlike
        // the timed song at index 4.
        assertTrue(radio.type.isLiveStream() && radio.hasShareableUri() && !radio.isDownloadable());
        assertTrue(playlist.getItem(4).isDownloadable());
        assertEquals(4, playlist.indexOfUri("http://127.0.0.1:18080/files/song.ogg"));
        // A new playlist has no current track, shown as index -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = threeTracks(Playlist.PlaylistRepeatMode.OFF);
        // From -1, a manual advance goes to the first track.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.advance(Playlist.AdvanceReason.COMPLETED);
        // With OFF, previous stops at 0 and a manual advance stops at the last track; only a
        // completed last track ends play with -1.
        assertEquals(-1, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.PlaylistRepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.advance(Playlist.AdvanceReason.COMPLETED);
        // ONE_TRACK repeats only on completion; a manual advance still moves on.
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = threeTracks(Playlist.PlaylistRepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        // ALL_TRACKS wraps both ways: 2 completes to 0, and previous from 0 goes back to 2.
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherTrackOnce() {
        Playlist playlist = threeTracks(Playlist.PlaylistRepeatMode.OFF);
        Playlist sequential = threeTracks(Playlist.PlaylistRepeatMode.OFF);
        playlist.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        // Index 1 is still list position 1 after shuffling, so getCurrentIndex reports positions,
        // not places in the play order.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", playlist.getCurrentItem().title);
        assertTrue(playlist.sharesOrderWith(playlist));
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        // The two remaining tracks are compared as a set because their order is random.
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 2)), played);
        // The list itself keeps its order.
        assertEquals("A", playlist.getItem(0).title);
        // The play order starts with B, so it is not the list order.
        assertFalse(playlist.sharesOrderWith(sequential));
    }

    @Test
    public void equalityChecksTolerateNull() {
        Playlist playlist = threeTracks(Playlist.PlaylistRepeatMode.OFF);
        assertFalse(playlist.isSamePlaylist(null));
        assertFalse(playlist.sharesOrderWith(null));
        assertFalse(playlist.isEqualTo(null));
        assertTrue(playlist.isEqualTo(threeTracks(Playlist.PlaylistRepeatMode.OFF)));
        AudioItem item = playlist.getItem(0);
        assertFalse(item.isSameTrack(null));
        assertFalse(item.isSameTrack(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, item));
        assertFalse(AudioItem.areSame(item, null));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // Index 3 is out of range on a three-track list and gives null instead of throwing.
        assertNull(playlist.getUri(3));
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = threeTracks(Playlist.PlaylistRepeatMode.OFF).getItem(1);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        // Compared with isSameTrack, not equals; the artist set after building must survive too.
        assertTrue(copy.isSameTrack(item));
        assertTrue(copy.isAsset());
        assertEquals("Artist", copy.artist);
    }

    @Test
    public void loaderSavesAndLoadsAPlaylistFileAndReportsAMissingOne() throws Exception {
        Playlist playlist = threeTracks(Playlist.PlaylistRepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertFalse(loader.hasFailed() || loader.isCancelled() || loader.isRunning());
        // The loader's timestamp is the save time, so it must lie between before and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isEqualTo(playlist));
        // sharesOrderWith shows that the shuffled play order was saved as well as the tracks.
        assertTrue(loaded.sharesOrderWith(playlist));
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio605685/p", loaded.folder);

        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
    }
}
