/*
 * Builds editors for locations that this add-on owns. create resolves the path through a
 * ProvidedNodeLocator, which throws unless the node exists and its OWNER attribute equals the
 * current add-on name. It then wraps the node with the shared reference-name validator and the
 * icon formatter factory.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.editor;

import com.callazo.green.addonsupport.access.location.impl.navigable.create.CreateCoreNodeLocationBuildHandlerFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.icon.ProvidedIconFormatterFactory;
import com.callazo.green.addonsupport.access.location.impl.navigable.locator.ProvidedNodeLocator;
import com.callazo.green.addonsupport.access.location.impl.navigable.locator.ProvidedNodeLocatorFactory;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class LocationEditorFactory {

    private ProvidedNodeLocatorFactory providedNodeLocatorFactory;
    private ProvidedIconFormatterFactory providedIconFormatterFactory;

    public LocationEditorFactory(ProvidedNodeLocatorFactory providedNodeLocatorFactory, ProvidedIconFormatterFactory providedIconFormatterFactory) {
        this.providedNodeLocatorFactory = providedNodeLocatorFactory;
        this.providedIconFormatterFactory = providedIconFormatterFactory;
    }

    /**
     * The operation name "edit" goes into the locator's error text, giving "Can only edit
     * locations created by this add-on (name)" for a node with another owner. A path that does not
     * resolve throws before any editor is built.
     */
    public LocationEditorImpl create(CoreDataSession coreDataSession, String pathToLocation) {
        ProvidedNodeLocator providedNodeLocator = providedNodeLocatorFactory.create(coreDataSession, "edit");
        CoreNode coreNode = providedNodeLocator.getProvidedNode(pathToLocation);
        return new LocationEditorImpl(coreNode, CreateCoreNodeLocationBuildHandlerFactory.VALIDATOR, providedIconFormatterFactory);
    }
}
