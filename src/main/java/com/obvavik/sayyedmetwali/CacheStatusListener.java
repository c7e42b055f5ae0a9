/*
 * Callback interface receiving a cache key and its new state.
 */
package com.obvavik.sayyedmetwali;

/**
 * Told by AudioCacheMap whenever the state of an entry changes.
 */
public interface CacheStatusListener {

    void onStatusChanged(String key, CacheItem.CacheState status);
}
