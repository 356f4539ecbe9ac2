package com.callazo.addonsupport.logicbuilder.impl;

import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Container class for all of the {@link com.callazo.addonsupport.logicbuilder.listener.ListenerManager}
 * instances.
 *
 * @noinspection WeakerAccess
 */
public class ListenerManagerContainer {

    /**
     * Keyed by the public manager interface class, not the implementation class; lookups only
     * succeed with the exact key used when the map was filled.
     */
    private HashMap<Class<? extends ListenerManager>, ListenerManager> classToListenerManagerMap;

    /**
     * Create the {@link ListenerManagerContainer} object.
     *
     * @param classToListenerManagerMap
     *          A {@link HashMap} that contains the mapping between a particular {@link ListenerManager}
     *          class and the appropriate implementation of that interface.
     */
    public ListenerManagerContainer(HashMap<Class<? extends ListenerManager>, ListenerManager> classToListenerManagerMap) {
        // The map is kept as given, not copied, so later changes the caller makes to it are seen
        // by lookups.
        this.classToListenerManagerMap = classToListenerManagerMap;
    }

    /**
     * Get a particular {@link ListenerManager} implementation.
     *
     * @param <L>
     *          ListenerManager implementation type.
     * @param listenerManagerClass
     *          The {@link ListenerManager} implementation type.
     * @return
     *      An instance of the specified {@link ListenerManager}.
     */
    @NotNull
    public <L extends ListenerManager> L getListenerManager(Class<L> listenerManagerClass) {
        // Perform an unchecked cast. We are safe because our map is built with the correct
        // relationships. That this cast is safe is why we will suppress the warning.
        //noinspection unchecked
        L listenerManager = (L) this.classToListenerManagerMap.get(
                listenerManagerClass);
        // A class with no entry is treated as a programming error and fails fast rather than
        // returning null, which keeps the NotNull contract.
        if (listenerManager == null)
            throw new RuntimeException("Unknown ListenerManager class: " + listenerManagerClass.getName());
        return listenerManager;
    }
}
