/*
 * Marker type shared by all cache listeners; it declares no methods.
 */
package com.callazo.green.cachemanager;

import java.util.EventListener;

public interface CacheEntryListener<K,V> extends EventListener {
}
