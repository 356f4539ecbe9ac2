/*
 * Deletes the node found at one path. The locator resolves the path to a node, the node is then
 * deleted, and a database failure is rethrown as a RuntimeException naming the path.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.delete;

import com.callazo.green.addonsupport.access.location.impl.navigable.locator.ProvidedNodeLocator;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;

public class LocationDeleter {
    private ProvidedNodeLocator providedNodeLocator;
    private String pathToLocation;

    public LocationDeleter(ProvidedNodeLocator providedNodeLocator, String pathToLocation) {
        this.providedNodeLocator = providedNodeLocator;
        this.pathToLocation = pathToLocation;
    }

    public void delete() {
        CoreNode coreNode = providedNodeLocator.getProvidedNode(pathToLocation);
        performDelete(coreNode);
    }

    private void performDelete(CoreNode coreNode) {
        try {
            coreNode.delete();
        } catch (CoreDatabaseException e) {
            // The message names the path, but the CoreDatabaseException is not chained as the
            // cause.
            throw new RuntimeException("An internal error occurred. Could not delete node at '" + pathToLocation + "'");
        }
    }
}
