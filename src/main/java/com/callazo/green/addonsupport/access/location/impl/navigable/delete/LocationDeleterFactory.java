/*
 * Creates a LocationDeleter for each request, each with its own node locator.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.delete;

import com.callazo.green.addonsupport.access.location.impl.navigable.locator.ProvidedNodeLocatorFactory;
import com.callazo.green.core.data.CoreDataSession;

public class LocationDeleterFactory{
    private ProvidedNodeLocatorFactory providedNodeLocatorFactory;

    public LocationDeleterFactory(ProvidedNodeLocatorFactory providedNodeLocatorFactory) {
        this.providedNodeLocatorFactory = providedNodeLocatorFactory;
    }

    public LocationDeleter create(CoreDataSession coreDataSession, String pathToLocation) {
        // The locator is built for the given session with the label "delete". The path goes to the
        // deleter, which resolves it only when delete runs.
        return new LocationDeleter(providedNodeLocatorFactory.create(coreDataSession, "delete"), pathToLocation);
    }
}
