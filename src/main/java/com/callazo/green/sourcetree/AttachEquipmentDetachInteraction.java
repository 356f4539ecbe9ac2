/*
 * Detach callback that receives the nodes just before they are deleted, and any error messages.
 */
package com.callazo.green.sourcetree;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

public interface AttachEquipmentDetachInteraction {
    void nodesAboutToBeUnassigned(List<CoreNode> coreNodesAboutToBeDeleted);

    void reportError(String error);
}
