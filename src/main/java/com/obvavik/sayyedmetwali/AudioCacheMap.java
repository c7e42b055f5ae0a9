/*
 * Keeps per-track cache state (file name, state, downloaded flag, progress) in one HashMap,
 * guarded by the map's own monitor. Setters create an entry on first use, so a key written once is
 * contained from then on. Readers give defaults ("", NONE, an empty item, false) for keys never
 * written. writeTo and readFrom use a flat binary format that the loader, saver and updater
 * services move between the map and a private file. Merging and reading build their entries
 * outside the lock and add them in one step.
 */
package com.obvavik.sayyedmetwali;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a track key (its URI) to its CacheItem. Cached files live in one directory; an entry keeps
 * only the file's name in it. The map is read from worker threads (loader, saver, updater, the
 * screens' sync tasks), so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told the result when the map deletes a cached file.
     */
    public interface CacheDeleteCallback {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * A shared instance with no delete callback.
     */
    public static final AudioCacheMap DEFAULT_CACHE_MAP = new AudioCacheMap(null);

    /**
     * Read once per change in setState. When it is null, state changes go unreported.
     */
    public CacheStatusListener statusListener;

    public CacheDeleteCallback deleteCallback;

    /**
     * Touched only while holding this map's monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The caller must hold the monitor. An unknown key gets a new CacheItem, which is how setters
     * on a new key create its entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies the entries of other into this map. Where both hold a key, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and added under this one, never holding both locks
        // at once, so two maps merging into each other from different threads can't deadlock. Each
        // entry added is a CacheItem built from the original through its constructor.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The status listener is told when the state actually changes.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the same state again writes nothing and notifies no one.
            if (item.state == state) return;
            item.state = state;
        }

        // The field is read into a local so another thread setting it to null can't slip in
        // between the check and the call. The call comes after the lock is released, so other
        // threads aren't kept waiting on the map while the listener runs.
        CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized void setFlag(String key, boolean flag) {
        // The downloaded flag is kept apart from state, and isCached looks only at this flag.
        obtain(key).isDownloaded = flag;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isDownloaded;
    }

    /**
     * Takes a key or, as the screens pass it, an entry's fileName. For a key the path of its file
     * is returned ("" when it names none); a plain file name is placed in the cache directory. A
     * key the map does not hold gives "".
     */
    public synchronized String getFilePath(String keyOrFileName) {
        // Examples: a known key whose fileName is "1f_a.mp3" gives "<dir>/1f_a.mp3". An unknown
        // "a.mp3" gives "<dir>/a.mp3". An unknown "x/a.mp3" gives "", and so does a known key with
        // an empty or null fileName.
        CacheItem item = items.get(keyOrFileName);
        String fileName = item != null ? item.fileName : keyOrFileName;

        if (fileName == null || fileName.length() <= 0) return "";
        // Only bare names are placed in the directory; an unknown string containing a slash is
        // refused.
        if (item == null && fileName.indexOf('/') >= 0) return "";

        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * The app's own folder on the shared storage; it needs no Context to be found.
     */
    public String getDirectory() {
        // Built on each call from whatever storage root Environment reports at that moment.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.obvavik.sayyedmetwali/files/audio_cache").getPath();
    }

    /**
     * The same key always gives the same path: a hash of the key, then the last part of its path.
     */
    public String generatePath(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        // The hash is taken over the whole key, query included, so keys that differ only in their
        // query get different names.
        String fileName = Integer.toHexString(key.hashCode());
        if (name.length() > 0) fileName = fileName + "_" + name;

        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Only the file's name is kept; getFilePath places it in the cache directory.
     */
    public synchronized void setPath(String key, String path) {
        // Example: "/a/b/c.mp3" is stored as "c.mp3". A null path clears the name.
        obtain(key).fileName = path != null ? new File(path).getName() : null;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A stored item is returned as the same object, so later changes made through the map show
        // in it. An unknown key returns CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Adds the entries written by writeTo. The stream is left open.
     */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The count is taken from the stream as written. A stream cut short throws EOFException
        // partway through the loop.
        int count = data.readInt();

        // Entries are gathered without the lock and added in one step. An IOException partway
        // therefore leaves this map unchanged, and a key already present is overwritten by the
        // read one.
        Map<String, CacheItem> read = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            // An entry saved with a null file name comes back as "". getFilePath treats "" and
            // null alike.
            item.fileName = data.readUTF();
            // A name that isn't a CacheState constant makes valueOf throw
            // IllegalArgumentException, which is not an IOException.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.isDownloaded = data.readBoolean();
            item.progress = data.readInt();
            read.put(key, item);
        }

        synchronized (this) {
            items.putAll(read);
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // The field order below must match readFrom exactly. Entries follow HashMap iteration
        // order, which readFrom does not depend on.
        data.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
            // encoded bytes.
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeUTF(item.state.name());
            data.writeBoolean(item.isDownloaded);
            data.writeInt(item.progress);
        }

        // The stream is flushed but not closed; the caller owns out and closes it.
        data.flush();
    }
}
