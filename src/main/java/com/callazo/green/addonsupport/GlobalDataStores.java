package com.callazo.green.addonsupport;

import com.callazo.green.addonsupport.access.DataStore;

import java.nio.file.Watchable;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Per-add-on access to named key-value data stores and a Watchable for change events.
 */
public interface GlobalDataStores
{
    /**
     * Retrieve the watchable object from the addon, that can be used to listen for
     * {@link java.nio.file.WatchEvent}s.
     *
     * @return the Watchable for the addon.
     */
    public @NotNull Watchable getWatchable();

    /**
     * Returns the data store with the given name. 
     * If no such data store exists, a new (empty) data store will be created.
     *
     * @param dataStoreName The name of the k:v data store.
     * @return The data store if it exists or a new (empty) data store if the given data 
     * store name is not valid.
     */
    public @NotNull DataStore getDataStore(@NotNull String dataStoreName);

    /**
     * Returns a collection of all of the data stores for the current addon.
     *
     * @return a collection of all of the data stores for the current addon.
     */
    public @NotNull Collection<DataStore> getDataStores();
}
