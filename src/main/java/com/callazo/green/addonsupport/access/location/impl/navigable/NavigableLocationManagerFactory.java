/*
 * Builds NavigableLocationManagerImpl instances that all share one set of helper factories, while
 * each manager gets the data session of the system access it was created for. The four factories
 * are passed in once at construction and reused unchanged by every manager made here, so only the
 * session differs from one manager to the next.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable;

import com.callazo.green.addonsupport.access.WritableSystemAccess;
import com.callazo.green.addonsupport.access.impl.SystemAccessImpl;
import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuilderFactoryImplFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.create.CreateCoreNodeLocationBuildHandlerFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.delete.LocationDeleterFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.editor.LocationEditorFactory;
import com.callazo.green.core.data.CoreDataSession;

public class NavigableLocationManagerFactory {
    private final LocationBuilderFactoryImplFactory locationBuilderFactoryImplFactory;
    private final LocationDeleterFactory locationDeleterFactory;
    private final LocationEditorFactory locationEditorFactory;
    private final CreateCoreNodeLocationBuildHandlerFactory createCoreNodeLocationBuildHandlerFactory;

    public NavigableLocationManagerFactory(LocationBuilderFactoryImplFactory locationBuilderFactoryImplFactory,
                                           LocationDeleterFactory locationDeleterFactory,
                                           LocationEditorFactory locationEditorFactory,
                                           CreateCoreNodeLocationBuildHandlerFactory createCoreNodeLocationBuildHandlerFactory) {
        this.locationBuilderFactoryImplFactory = locationBuilderFactoryImplFactory;
        this.locationDeleterFactory = locationDeleterFactory;
        this.locationEditorFactory = locationEditorFactory;
        this.createCoreNodeLocationBuildHandlerFactory = createCoreNodeLocationBuildHandlerFactory;
    }

    /**
     * The argument must actually be a SystemAccessImpl. The cast throws ClassCastException for any
     * other WritableSystemAccess, because the session is read from that class and not from the
     * interface.
     */
    public NavigableLocationManagerImpl create(WritableSystemAccess systemAccess) {
        final CoreDataSession session = ((SystemAccessImpl)systemAccess).getSession();
        // The session is captured here, and the manager uses it for every create, delete and edit
        // call it handles.
        return new NavigableLocationManagerImpl(session, locationBuilderFactoryImplFactory, locationDeleterFactory,
                locationEditorFactory, createCoreNodeLocationBuildHandlerFactory);
    }
}
