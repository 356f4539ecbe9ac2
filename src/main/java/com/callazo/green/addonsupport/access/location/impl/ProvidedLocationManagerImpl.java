/*
 * Holds the three collaborators that ProvidedLocationManagerImplFactory wires up and hands them
 * out: the children assistant is shared as one instance, while navigable location managers and
 * virtual location finders come from their factories on demand. It keeps no state beyond the
 * references set in the constructor.
 */
package com.callazo.green.addonsupport.access.location.impl;

import com.callazo.green.addonsupport.access.WritableSystemAccess;
import com.callazo.green.addonsupport.access.location.ProvidedLocationManager;
import com.callazo.green.addonsupport.access.location.impl.navigable.NavigableLocationManagerFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.ChildrenAssistant;
import com.callazo.green.addonsupport.access.location.impl.virtual.locator.VirtualLocationFinder;
import com.callazo.green.addonsupport.access.location.impl.virtual.locator.VirtualLocationFinderFactory;
import com.callazo.green.addonsupport.access.location.navigable.NavigableLocationManager;

import org.jetbrains.annotations.NotNull;

public class ProvidedLocationManagerImpl implements ProvidedLocationManager {
    private final ChildrenAssistant childrenAssistant;
    private final NavigableLocationManagerFactory navigableLocationManagerFactory;
    private final VirtualLocationFinderFactory virtualLocationFinderFactory;

    public ProvidedLocationManagerImpl(ChildrenAssistant childrenAssistant, NavigableLocationManagerFactory navigableLocationManagerFactory, VirtualLocationFinderFactory virtualLocationFinderFactory) {
        this.childrenAssistant = childrenAssistant;
        this.navigableLocationManagerFactory = navigableLocationManagerFactory;
        this.virtualLocationFinderFactory = virtualLocationFinderFactory;
    }

    /**
     * Returns the same instance on every call, so all callers share the assistant that the virtual
     * location factory was initialized with.
     */
    public ChildrenAssistant getChildrenAssistant() {
        return childrenAssistant;
    }

    /**
     * Nothing is cached here; each call goes to the factory with the given access.
     */
    @NotNull
    public NavigableLocationManager createNavigableLocationManager(@NotNull WritableSystemAccess access) {
        return navigableLocationManagerFactory.create(access);
    }

    /**
     * Delegates to the finder factory on every call rather than keeping a finder in this object.
     */
    public  VirtualLocationFinder createVirtualLocationFinder() {
        return virtualLocationFinderFactory.create();
    }
}
