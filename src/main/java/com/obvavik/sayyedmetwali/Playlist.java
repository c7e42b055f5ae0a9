/*
 * Holds one screen's tracks as AudioItems, along with the source arrays they came from, a current
 * index and an optional shuffled play order. Navigation walks that order through positionOf and
 * indexAt. Builder turns a screen's parallel arrays into a Playlist and expands remote M3U or PLS
 * playlists over HTTP into their entries. PlaylistLoader writes a playlist to a JSON file in the
 * app's files directory and reads it back with its save time. Only Builder and PlaylistLoader keep
 * their progress in volatile fields, so another thread can cancel or poll them.
 */
package com.obvavik.sayyedmetwali;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and shuffle and repeat modes.
 * <p>
 * The list keeps the order of the screen's arrays. Shuffling does not move the tracks: it draws a
 * play order, which advance and previous follow while the shuffle mode is SHUFFLE.
 */
public class Playlist {
    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * MANUAL is a step the user asks for: it never leaves the list. COMPLETED is the step after a
     * track has played to its end: it repeats the track under ONE_TRACK and gives no current track
     * (-1) after the last one unless the mode is ALL_TRACKS.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist and created lazily by checkInitialized, which shuffle calls first.
     */
    private static Random random;

    /** The class name of the screen the playlist belongs to. */
    public String id;
    /** The playlist's path, e.g. "Audio604963/playlist_839375_350134_604963". */
    public String name;
    /** The asset folder of its asset tracks: the playlist's name. */
    public String folder;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    /**
     * Not written by toJson, so a playlist read back by PlaylistLoader starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    // Copied by the playlist managers into a Builder when they expand a playlist.
    public String description, author, category, imageUrl;
    /** The entries the playlist was built from, before expansion. */
    public String[] files, titles, descriptions, types;
    /**
     * Playlist-level tags copied from the Builder; build() does not copy them into the tracks.
     */
    public String artist, year, album, artwork;
    public String baseUri, genre;

    /**
     * Tracks in list order. currentIndex and the entries of playOrder are indices into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex accepts any value, and the getters treat an
     * out-of-range value as none.
     */
    private int currentIndex = -1;
    /** The shuffled play order (indices into items), or null for the list order. */
    private int[] playOrder;

    /**
     * Package-private, so code outside the package gets playlists from Builder.build() or a
     * PlaylistLoader.
     */
    Playlist() {
    }

    /**
     * True when an entry of the two arrays is a remote playlist that has to be expanded.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Reads both arrays afresh on each call. files must be at least as long as types, or the
        // loop throws ArrayIndexOutOfBoundsException.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (isExpandableEntry(AudioItem.TrackType.fromValue(types[i]), files[i])) return true;
        }
        return false;
    }

    /**
     * A PLAYLIST entry, or a URL entry whose path names an .m3u or .pls file.
     */
    static boolean isExpandableEntry(AudioItem.TrackType type, String file) {
        if (type == AudioItem.TrackType.PLAYLIST) return true;
        if (type != AudioItem.TrackType.URL || file == null) return false;
        // Lower-casing and dropping the query make "list.M3U?x=1" count. A "#fragment" is not
        // stripped, so "a.pls#x" does not count.
        String path = file.toLowerCase();
        int end = path.indexOf('?');
        if (end >= 0) path = path.substring(0, end);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    /**
     * Makes the random source that shuffle draws from, once.
     */
    public static synchronized void checkInitialized() {
        // synchronized so that two threads shuffling at once still create only one Random.
        if (random == null) random = new Random();
    }

    public int size() {
        return items.size();
    }

    /** The same screen's playlist (same id); false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two builds of the same screen with different tracks count as the
        // same playlist; a null id never matches.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same play order; false for null. */
    public boolean sharesOrderWith(Playlist other) {
        // Walks both play orders position by position, so the same tracks shuffled differently do
        // not share an order.
        if (other == null || other.size() != size()) return false;
        for (int position = 0; position < size(); position++) {
            if (!AudioItem.areSame(getItem(indexAt(position)), other.getItem(other.indexAt(position)))) return false;
        }
        return true;
    }

    /** The same playlist with the same tracks and the same current track. */
    public boolean isEqualTo(Object other) {
        if (this == other) return true;
        if (!(other instanceof Playlist)) return false;
        Playlist playlist = (Playlist) other;
        // Besides the id, this requires the same currentIndex and name. Tracks are compared in
        // list order, so play order and modes are ignored.
        if (!isSamePlaylist(playlist) || currentIndex != playlist.currentIndex || size() != playlist.size()
                || (name == null ? playlist.name != null : !name.equals(playlist.name))) return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(items.get(i), playlist.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Draws a new play order that starts with the current track, which stays current.
     */
    public void shuffle() {
        checkInitialized();
        int count = items.size();
        int[] order = new int[count];
        for (int i = 0; i < count; i++) order[i] = i;
        // Fisher–Yates: each position i, from the end, swaps with a random j in 0..i, so every
        // order is equally likely.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track into position 0 so that advancing from it walks the whole order.
        // For example, current 2 in [1,2,0] becomes [2,1,0].
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < count; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        // Replaced whole. isShuffled ignores an order whose length no longer matches items until
        // shuffle runs again.
        playOrder = order;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check. An invalid index makes positionOf return -1, so advance then starts at
        // the first track in play order.
        currentIndex = index;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The uri of item i, which is also its key in the cache. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicate tracks the earlier index is returned.
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive match; the first of duplicate uris wins.
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Steps back in the play order. Before the first track it goes to the last one under
     * ALL_TRACKS and stays on the first one otherwise.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // With no current track positionOf gives -1, which falls to the else branch like position
        // 0. For example, under OFF with 5 tracks, previous from the first track stays on it;
        // under ALL_TRACKS it goes to position 4.
        int position = positionOf(currentIndex);
        if (position > 0) currentIndex = indexAt(position - 1);
        else currentIndex = indexAt(repeatMode == PlaylistRepeatMode.ALL_TRACKS ? count - 1 : 0);
    }

    /**
     * Steps on in the play order (see {@link AdvanceReason}). With no current track it goes to the
     * first one.
     */
    public void advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // Repeats only for COMPLETED with a valid current track; a MANUAL step under ONE_TRACK
        // moves on as under OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == PlaylistRepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return;
        // With no current track position is -1, so position + 1 is 0 and the first track in play
        // order becomes current.
        int position = positionOf(currentIndex);
        if (position + 1 < count) currentIndex = indexAt(position + 1);
        else if (repeatMode == PlaylistRepeatMode.ALL_TRACKS) currentIndex = indexAt(0);
        else if (reason == AdvanceReason.COMPLETED) currentIndex = -1;
    }

    private boolean isShuffled() {
        // Switching the mode back to SEQUENTIAL restores list order without discarding playOrder,
        // so turning SHUFFLE on again reuses the old order.
        return shuffleMode == PlaylistShuffleMode.SHUFFLE && playOrder != null && playOrder.length == items.size();
    }

    /** The index of the track at a position of the play order. */
    private int indexAt(int position) {
        // For example, with playOrder [2,0,1], position 0 is track 2; without shuffle the position
        // is the index.
        return isShuffled() ? playOrder[position] : position;
    }

    /** The position of a track in the play order, -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) return -1;
        if (!isShuffled()) return index;
        // Linear search, so each step costs time in proportion to the list's length while
        // shuffled.
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) return position;
        }
        return -1;
    }

    /**
     * Writes everything fromJson reads. A null value removes its key in JSONObject.put, and
     * fromJson's isNull reads a missing key back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        if (playOrder != null) {
            JSONArray order = new JSONArray();
            for (int index : playOrder) order.put(index);
            json.put("playOrder", order);
        }
        // Keys and values pair up by position, so adding a field means adding it to both arrays in
        // the same slot and reading it in fromJson.
        String[] keys = { "description", "author", "category", "imageUrl", "artist", "year", "album", "artwork", "baseUri", "genre" };
        String[] values = { description, author, category, imageUrl, artist, year, album, artwork, baseUri, genre };
        for (int i = 0; i < keys.length; i++) json.put(keys[i], values[i]);
        json.put("files", toJson(files));
        json.put("titles", toJson(titles));
        json.put("descriptions", toJson(descriptions));
        json.put("types", toJson(types));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("genre", item.genre);
            track.put("uri", item.uri);
            // Stored as the enum constant's name for fromJson's valueOf; a null type is left out.
            track.put("type", item.type != null ? item.type.name() : null);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * shuffleMode, repeatMode, currentIndex and items are required: a missing one throws
     * JSONException, and an unknown enum name throws IllegalArgumentException. PlaylistLoader.load
     * turns both into IOException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = string(json, "id");
        playlist.name = string(json, "name");
        playlist.folder = string(json, "folder");
        playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
        // Restored as saved, with no range check against the items read below.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.optJSONArray("playOrder");
        if (order != null) {
            playlist.playOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++) playlist.playOrder[i] = order.getInt(i);
        }
        playlist.description = string(json, "description");
        playlist.author = string(json, "author");
        playlist.category = string(json, "category");
        playlist.imageUrl = string(json, "imageUrl");
        playlist.artist = string(json, "artist");
        playlist.year = string(json, "year");
        playlist.album = string(json, "album");
        playlist.artwork = string(json, "artwork");
        playlist.baseUri = string(json, "baseUri");
        playlist.genre = string(json, "genre");
        playlist.files = strings(json.optJSONArray("files"));
        playlist.titles = strings(json.optJSONArray("titles"));
        playlist.descriptions = strings(json.optJSONArray("descriptions"));
        playlist.types = strings(json.optJSONArray("types"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            String type = string(track, "type");
            AudioItem item = new AudioItem(string(track, "title"), string(track, "description"), string(track, "uri"),
                    type != null ? AudioItem.TrackType.valueOf(type) : null);
            item.album = string(track, "album");
            item.artist = string(track, "artist");
            item.year = string(track, "year");
            item.genre = string(track, "genre");
            playlist.items.add(item);
        }
        return playlist;
    }

    private static JSONArray toJson(String[] strings) {
        if (strings == null) return null;
        JSONArray array = new JSONArray();
        for (String s : strings) array.put(s);
        return array;
    }

    private static String[] strings(JSONArray array) throws JSONException {
        if (array == null) return null;
        String[] strings = new String[array.length()];
        // Keeps null entries as null instead of the string "null" that getString would return for
        // them.
        for (int i = 0; i < strings.length; i++) strings[i] = array.isNull(i) ? null : array.getString(i);
        return strings;
    }

    private static String string(JSONObject json, String key) throws JSONException {
        // A missing key and an explicit JSON null both read as null, not as the text "null".
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Builds a playlist from the entries of a screen's four arrays. On the activity side it is made
     * with Builder(Context) and gets the screen's name, modes and class name; a playlist manager
     * makes one with Builder(id, name) to expand a playlist on its worker thread. build() turns each
     * entry into a track, except that an expandable entry (a remote playlist) is fetched over HTTP
     * and its entries become the tracks; build() returns null when a fetch fails or cancel() was
     * called.
     */
    public static class Builder {
        public String name;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        /** Becomes the playlist's id. */
        public String activityClassName;
        public String description, author, category, imageUrl;
        /** The entries added so far. */
        public String[] files, titles, descriptions, types;
        public String artist, year, album, artwork;
        public String baseUri, genre;

        /**
         * Volatile because cancel() and the status methods may run on other threads than build().
         * connection lets cancel break off a request in progress.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;
        private volatile HttpURLConnection connection;

        /**
         * Matches lines such as "File2=…" in any case: group 1 is the key, group 2 the entry
         * number and group 3 the raw value.
         */
        private static final Pattern PLS_KEY = Pattern.compile("(?i)(file|title|length)([0-9]+)\\s*=(.*)");

        /**
         * Uses nothing from the context; name, modes and activityClassName are set through the
         * public fields.
         */
        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.activityClassName = id;
            this.name = name;
        }

        /** Adds the entries of the four string arrays. */
        public Builder addTracks(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArr), resources.getStringArray(titlesArr),
                    resources.getStringArray(descriptionsArr), resources.getStringArray(typesArr));
        }

        /** Adds entries after those already added; the four arrays run in parallel. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call appends to the arrays built so far, so entries keep the order in which
            // they were added.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.types = concat(this.types, types);
            return this;
        }

        public Playlist build() {
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = activityClassName;
                playlist.name = name;
                playlist.folder = name;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.author = author;
                playlist.category = category;
                playlist.imageUrl = imageUrl;
                playlist.artist = artist;
                playlist.year = year;
                playlist.album = album;
                playlist.artwork = artwork;
                playlist.baseUri = baseUri;
                playlist.genre = genre;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.types = types;
                // The entry count follows files; titles, descriptions and types need at least as
                // many entries.
                int count = files != null ? files.length : 0;
                // cancelled is checked before each entry. A cancel during an expand disconnects
                // the request, and the resulting IOException ends the build with null.
                for (int i = 0; i < count && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromValue(types[i]);
                    if (isExpandableEntry(type, files[i])) {
                        // A remote playlist's entries take the place of its own row, in the order
                        // they appear in its file.
                        playlist.items.addAll(expand(files[i], titles[i], descriptions[i]));
                    } else {
                        playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                // A cancel that arrives after the last entry still drops the result.
                if (cancelled) return null;
                // A new playlist has currentIndex -1, so shuffle moves no track to the front.
                if (shuffleMode == PlaylistShuffleMode.SHUFFLE) playlist.shuffle();
                return playlist;
            } catch (IOException e) {
                return null;
            } finally {
                running = false;
                // Set on success, failure and cancel alike, so isPending is false after any build
                // attempt.
                built = true;
            }
        }

        /** Stops a build, also one waiting on the network. */
        public void cancel() {
            cancelled = true;
            // Reads the volatile field once, so the null check and the disconnect act on the same
            // connection even if expand clears the field meanwhile.
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made and not built yet. */
        public boolean isPending() {
            return !built && !running && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Fetches a remote playlist (M3U, or PLS when it starts with "[playlist]") and makes a track
         * of each entry. An entry of unknown length (-1) is a live stream, any other a remote file;
         * entries without a title take the playlist entry's title.
         */
        private List<AudioItem> expand(String url, String title, String description) throws IOException {
            List<String> lines = new ArrayList<>();
            HttpURLConnection open = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancelled check below, so a cancel from another thread either
            // finds this connection and disconnects it or is caught by that check.
            connection = open;
            try {
                if (cancelled) throw new IOException("Cancelled");
                open.setConnectTimeout(15000);
                open.setReadTimeout(15000);
                int code = open.getResponseCode();
                // A non-200 status throws, and build() turns that into a null playlist.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are trimmed and blank ones dropped, so index 0 is the first
                        // non-blank line for the PLS check.
                        line = line.trim();
                        if (line.length() > 0) lines.add(line);
                    }
                } finally {
                    reader.close();
                }
            } finally {
                // Cleared before the disconnect, so a later cancel() finds no connection to act
                // on.
                connection = null;
                open.disconnect();
            }
            List<AudioItem> entries = new ArrayList<>();
            // Entry locations resolve against the playlist's URL: a relative one lands beside the
            // playlist file, and an absolute one stays as it is.
            URL base = new URL(url);
            if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
                // The TreeMap orders entries by number, so File2 comes before File10 whatever the
                // line order; Title and Length lines fill the same slot.
                TreeMap<Integer, String[]> numbered = new TreeMap<>();
                for (String line : lines) {
                    Matcher key = PLS_KEY.matcher(line);
                    if (!key.matches()) continue;
                    // Slot 0 holds the file, 1 the title and 2 the length; a repeated key
                    // overwrites the earlier value.
                    int field = "file".equals(key.group(1).toLowerCase()) ? 0 : "title".equals(key.group(1).toLowerCase()) ? 1 : 2;
                    Integer number = Integer.valueOf(key.group(2));
                    String[] entry = numbered.get(number);
                    if (entry == null) numbered.put(number, entry = new String[3]);
                    entry[field] = key.group(3).trim();
                }
                for (String[] entry : numbered.values()) {
                    // Numbers that have a Title or Length but no File are skipped.
                    if (entry[0] != null) entries.add(entry(base, entry[0], entry[1], entry[2], title, description));
                }
            } else {
                String entryTitle = null;
                String length = null;
                for (String line : lines) {
                    // Keeps the length and title for the next location line. For example,
                    // "#EXTINF:-1,Radio" gives length -1 and title "Radio".
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        length = (comma >= 0 ? info.substring(0, comma) : info).trim();
                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (!line.startsWith("#")) {
                        entries.add(entry(base, line, entryTitle, length, title, description));
                        entryTitle = null;
                        length = null;
                    }
                }
            }
            return entries;
        }

        private static AudioItem entry(URL base, String location, String entryTitle, String length, String title, String description) throws IOException {
            boolean live = false;
            if (length != null) {
                try {
                    // A negative length marks a live stream; a missing or non-numeric length
                    // counts as a remote file.
                    live = Integer.parseInt(length) < 0;
                } catch (NumberFormatException e) {
                    live = false;
                }
            }
            // An empty entry title falls back to the playlist row's title, and every entry gets
            // the row's description.
            return new AudioItem(entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description,
                    new URL(base, location).toString(), live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.URL);
        }

        private static String[] concat(String[] first, String[] second) {
            // Returns the other array itself, not a copy, when one side is null.
            if (first == null) return second;
            if (second == null) return first;
            String[] both = new String[first.length + second.length];
            System.arraycopy(first, 0, both, 0, first.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            return both;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files directory. The file keeps the
     * time it was saved, which load puts in timestamp (ms).
     */
    public static class PlaylistLoader {
        public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so other threads can see the state and set it to CANCELLED. The class itself
         * never sets CANCELLED; it only reacts to it.
         */
        public volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch: the saved time after load, or the write time after save.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, an unreadable or malformed
         * one IOException. A cancel while reading drops what was read.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and throws nothing.
            if (state == State.CANCELLED) return;
            state = State.LOADING;
            byte[] bytes;
            try {
                InputStream in = new FileInputStream(new File(context.getFilesDir(), filename));
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1 && state != State.CANCELLED) out.write(buffer, 0, read);
                    bytes = out.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.CANCELLED) return;
            try {
                // The file holds one object with a timestamp (long) and the playlist in toJson's
                // form.
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
                // timestamp and playlist change only after the file parsed in full, so on failure
                // the earlier values stay.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // A cancel during parsing leaves the state CANCELLED even though playlist has been
            // replaced.
            if (state != State.CANCELLED) state = State.DONE;
        }

        /** Writes the playlist with the time now. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, this runs even when the state is already CANCELLED.
            state = State.SAVING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                // Needs a playlist from the constructor or an earlier load; with none this throws
                // NullPointerException.
                json.put("playlist", playlist.toJson());
                // Replaces any existing file of that name in the app's files directory.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // Updated only after the bytes are written and the stream has closed.
                timestamp = now;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state != State.CANCELLED) state = State.DONE;
        }

        /** The playlist loaded, or the one given to save; null when none. */
        public Playlist getPlaylist(Context context) {
            // The context is not used; the stored object itself is returned.
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }
    }
}
