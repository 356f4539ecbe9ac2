/*
 * Implements creating, deleting and editing locations over one core data session by handing each
 * request to a helper built on demand. Creation goes through a location builder whose completion
 * notification is a handler bound to the parent path and this session. Deletion builds a
 * LocationDeleter on each call and runs it at once, and editing returns a LocationEditor from its
 * factory. The session given at construction is passed to every helper, so all three operations
 * act on the same data.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable;

import com.callazo.green.addonsupport.access.location.LocationBuilder;
import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuilderFactoryImpl;
import com.callazo.green.addonsupport.access.location.impl.builder.LocationBuilderFactoryImplFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.create.CreateCoreNodeLocationBuildHandler;
import com.callazo.green.addonsupport.access.location.impl.navigable.create.CreateCoreNodeLocationBuildHandlerFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.delete.LocationDeleter;
import com.callazo.green.addonsupport.access.location.impl.navigable.delete.LocationDeleterFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.editor.LocationEditorFactory;
import com.callazo.green.addonsupport.access.location.navigable.LocationEditor;
import com.callazo.green.addonsupport.access.location.navigable.NavigableLocationManager;
import com.callazo.green.core.data.CoreDataSession;

import org.jetbrains.annotations.NotNull;

public class NavigableLocationManagerImpl implements NavigableLocationManager {
    private LocationBuilderFactoryImplFactory locationBuilderFactoryImplFactory;
    private LocationDeleterFactory locationDeleterFactory;
    private LocationEditorFactory locationEditorFactory;
    private CreateCoreNodeLocationBuildHandlerFactory createCoreNodeLocationBuildHandlerFactory;
    private CoreDataSession coreDataSession;

    public NavigableLocationManagerImpl(CoreDataSession coreDataSession,
                                        LocationBuilderFactoryImplFactory locationBuilderFactoryImplFactory,
                                        LocationDeleterFactory locationDeleterFactory,
                                        LocationEditorFactory locationEditorFactory,
                                        CreateCoreNodeLocationBuildHandlerFactory createCoreNodeLocationBuildHandlerFactory) {
        this.coreDataSession = coreDataSession;
        this.locationBuilderFactoryImplFactory = locationBuilderFactoryImplFactory;
        this.locationDeleterFactory = locationDeleterFactory;
        this.locationEditorFactory = locationEditorFactory;
        this.createCoreNodeLocationBuildHandlerFactory = createCoreNodeLocationBuildHandlerFactory;
    }

    @NotNull
    @Override
    public LocationBuilder<String> createLocation(@NotNull String pathToParent, @NotNull String referenceName) {
        // No node is written here. The handler stores the parent path and session, and its
        // locationBuilt method later resolves the parent, validates the name and clones the new
        // node.
        CreateCoreNodeLocationBuildHandler locationBuiltNotification = createCoreNodeLocationBuildHandlerFactory.create(pathToParent, coreDataSession);
        // The handler is handed to the builder factory as its notification, which ties the
        // returned builder to this parent. The builder carries String data.
        LocationBuilderFactoryImpl<String> locationBuilderFactory = locationBuilderFactoryImplFactory.createForStringData(null, locationBuiltNotification);
        return locationBuilderFactory.createLocation(referenceName);
    }

    @Override
    public void deleteLocation(@NotNull String pathToLocation) {
        // A fresh deleter is made on each call, and any failure reaches the caller as a
        // RuntimeException thrown from delete.
        LocationDeleter locationDeleter = locationDeleterFactory.create(coreDataSession, pathToLocation);
        locationDeleter.delete();
    }

    @NotNull
    @Override
    public LocationEditor editLocation(@NotNull String pathToLocation) {
        // Nothing is read or changed here; the editor is only constructed for the session and
        // path.
        return locationEditorFactory.create(coreDataSession, pathToLocation);
    }
}
