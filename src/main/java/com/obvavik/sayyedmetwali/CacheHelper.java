/*
 * Declares the per-key cache operations: starting and cancelling a download, deleting, and
 * querying an entry's state and file path.
 */
package com.obvavik.sayyedmetwali;

/**
 * The cache API that AudioCacheService offers to the screens. Keys are track URIs.
 */
public interface CacheHelper {

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
