package com.callazo.green.core.access;

import com.callazo.green.core.data.CoreHWDevice;

/**
 * A BACnet access method whose value may be cached on another device as a "prime" or "color" item.
 */
public interface CachedBACnetAccessMethod {

    static final int serviceNumber = 6;

    static final int ITEM_TYPE_COLOR = 24;

    static final int ITEM_TYPE_PRIME = 25;


    /**
     * Is this access point cached on a device?
     * @return True if caches on a device; otherwise false.
     */
    boolean isCached();
    /**
     * Get the type of data that is cached on the device. Returns
     * ITEM_TYPE_PRIME or ITEM_TYPE_COLOR, which are defined in this
     * interface.
     * @return The type of data that is cached on the device.
     */
    int getCacheItemType();

    /**
     * Get the access instruction to extract the cached value.
     * @return The access instruction to extract the cached value.
     */
    String getMyCache();

    /**
     * Get the cached object number.
     * @return The cached object number.
     */
    int getMyCacheAsInt();

    /**
     * Get the device where cached information resides.
     * @return The device where cached information resides.
     */
    CoreHWDevice getMyCacheDevice();
}
