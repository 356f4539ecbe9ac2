/*
 * Resolves a path expression from the session root to a core node. It rejects any node whose OWNER
 * attribute differs from the add-on name given at construction. Both failures are raised as
 * RuntimeException, and the ownership error names the operation passed in.
 */
package com.callazo.green.addonsupport.access.location.impl.navigable.locator;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.Objects;

/**
 * Checks that the CoreNode exists and is provided by this addon.
 */
public class ProvidedNodeLocator {

    private String nameOfAddon;
    private String operationNameForErrorReporting;
    private CoreDataSession coreDataSession;

    public ProvidedNodeLocator(CoreDataSession coreDataSession, String nameOfAddon, String operationNameForErrorReporting) {
        this.coreDataSession = coreDataSession;
        this.nameOfAddon = nameOfAddon;
        this.operationNameForErrorReporting = operationNameForErrorReporting;
    }

    /**
     * The lookup runs before the ownership check, so a bad path reports "Could not locate node"
     * rather than an ownership error.
     */
    public CoreNode getProvidedNode(String pathToLocation) {
        CoreNode coreNode = getCoreNode(pathToLocation);
        validateIsOurNode(coreNode);
        return coreNode;
    }

    private CoreNode getCoreNode(String pathToLocation) {
        try {
            return coreDataSession.getRoot().evalToNode(pathToLocation);
        }
        catch (CoreExpressionException expressionException) {
            // The message carries only the path, not the text of the CoreExpressionException.
            throw new RuntimeException("Could not locate node at '" + pathToLocation + "'");
        }
    }

    private void validateIsOurNode(CoreNode coreNode) {
        String owner = coreNode.getAttribute(CoreNode.OWNER);
        // Objects.equals treats a missing owner as null, so a node without an OWNER attribute is
        // rejected unless the add-on name is also null.
        if( ! Objects.equals(owner, this.nameOfAddon)) {
            throw new RuntimeException("Can only " + operationNameForErrorReporting + " locations created by this add-on (" + this.nameOfAddon + ")");
        }
    }
}
