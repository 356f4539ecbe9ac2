/*
 * Pairs a device definition node with its NodeInfo and DeviceType, and lets callers evaluate path
 * expressions against that node.
 */
package com.callazo.green.config.foundation.addressing.mobile.importing;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

public class DeviceDefinitionInfo {
    private final CoreNode definitionNode;
    private final NodeInfo nodeInfo;
    private final DeviceType type;

    public DeviceDefinitionInfo(CoreNode definitionNode, NodeInfo nodeInfo, DeviceType type) {
        this.definitionNode = definitionNode;
        this.nodeInfo = nodeInfo;
        this.type = type;
    }

    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    public DeviceType getType() {
        return type;
    }

    /**
     * Returns null when evaluation throws CoreExpressionException, so callers check for null
     * instead of catching.
     */
    public CoreNode evalToNode(String path) {
        try {
            return definitionNode.evalToNode(path);
        } catch (CoreExpressionException e) {
            return null;
        }
    }
}
