/*
 * Declares what a read or write action can do with the system: search for aspects from one or
 * several start locations, optionally in a given FindDirection, reach the trees and their roots,
 * resolve a GQL path, look up data stores per location or system-wide with a Watchable for each
 * set, walk a subtree with a Visitor or a value-returning TreeVisitor, and get the schedule,
 * equipment-definition and BACnet helpers. The find and has methods take both the aspect class and
 * an acceptor, so a caller filters by type and by condition in one call.
 */
package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.bacnet.BACnetTranslator;
import com.callazo.green.addonsupport.access.eqdef.EquipmentDefinitionManager;
import com.callazo.green.addonsupport.access.schedule.ScheduleManager;
import java.nio.file.Watchable;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * Access to the system data for the duration of a read or write action: the trees, their
 * locations and the system settings.
 */
public interface SystemAccess {
    /**
     * The overloads without a FindDirection leave the direction to the implementation. The result
     * is declared non-null, so no match is an empty collection rather than null.
     */
    @NotNull
    <T extends Aspect> Collection<T> find(@NotNull Location start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor);

    @NotNull
    <T extends Aspect> Collection<T> find(@NotNull Location start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor, @NotNull FindDirection searchDirection);

    /**
     * The collection-start variants search from several locations in one call instead of one find
     * per location.
     */
    @NotNull
    <T extends Aspect> Collection<T> find(@NotNull Collection<Location> start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor);

    @NotNull
    <T extends Aspect> Collection<T> find(@NotNull Collection<Location> start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor, @NotNull FindDirection searchDirection);

    <T extends Aspect> boolean has(@NotNull Location start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor);

    <T extends Aspect> boolean has(@NotNull Location start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor, @NotNull FindDirection searchDirection);

    @NotNull
    Tree getTree(@NotNull SystemTree systemTree);

    @NotNull
    Location getGeoRoot();

    @NotNull
    Location getNetRoot();

    /**
     * The result is declared non-null, so a path that cannot be resolved shows up as
     * UnresolvableException.
     */
    @NotNull
    Location resolveGQLPath(@NotNull String gqlPath) throws UnresolvableException;

    @NotNull
    DataStore getDataStore(@NotNull Location location, @NotNull String name);

    @NotNull
    Collection<Location> getDataStoreLocations();

    @NotNull
    Collection<DataStore> getDataStores(@NotNull Location location);

    /**
     * Returns a java.nio.file.Watchable for the location's data stores, so a caller can register
     * it with a WatchService to get change events.
     */
    @NotNull
    Watchable getDataStoresWatchable(@NotNull Location location);

    @NotNull
    DataStore getSystemDataStore(@NotNull String name);

    @NotNull
    Collection<DataStore> getSystemDataStores();

    @NotNull
    Watchable getSystemDataStoresWatchable();

    /**
     * The Visitor overloads return nothing; the TreeVisitor overloads hand back the visitor's
     * typed result. The LocationSorter variants also take a sort for the walk.
     */
    void visit(@NotNull Location start, @NotNull Visitor visitor);

    void visit(@NotNull Location start, @NotNull LocationSorter sort, @NotNull Visitor visitor);

    <T> T visit(@NotNull Location start, @NotNull TreeVisitor<T> visitor);

    <T> T visit(@NotNull Location start, @NotNull LocationSorter sort, @NotNull TreeVisitor<T> visitor);

    @NotNull
    ScheduleManager getScheduleManager();

    /**
     * Unlike the schedule manager, the equipment-definition and BACnet getters carry no non-null
     * annotation.
     */
    EquipmentDefinitionManager getEquipmentDefinitionManager();

    BACnetTranslator getBACnetTranslator();
}
