/*
 * Base for site builder wrappers around a CoreNode. Display name, tree and category queries go
 * straight to the wrapped node, and children are made by wrapping each site builder child through
 * SiteBuilderNodeFactory. Subclasses supply a map from TypicalProperty to handler, which
 * getTypicalPropertyValue applies to the wrapped node. By default the node is its own target,
 * answers false for every reference-node flag and offers no replication editor.
 */
package com.callazo.green.config.foundation.nodes;

import com.callazo.green.config.foundation.SiteBuilderUtility;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public abstract class AbstractSiteBuilderNode<MyNodeType extends CoreNode, MyEditor extends PropertiesCoreNodeEditor> implements SiteBuilderNode<MyNodeType, MyEditor> {
    protected MyNodeType coreNode;

    protected AbstractSiteBuilderNode(MyNodeType coreNode) {
        this.coreNode = coreNode;
    }

    protected abstract EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap();

    @Override
    public List<SiteBuilderNode> getChildren() {
        return AbstractSiteBuilderNode.getChildren(coreNode);
    }

    /**
     * Static so that a bare CoreNode can be expanded too. Each call builds a new list and new
     * wrappers, in the order SiteBuilderUtility returns the children.
     */
    public static List<SiteBuilderNode> getChildren(CoreNode coreNode) {
        List<SiteBuilderNode> children = new ArrayList<>();

        for (CoreNode childNode : SiteBuilderUtility.getSiteBuilderChildren(coreNode)) {
            SiteBuilderNode siteBuilderNode = SiteBuilderNodeFactory.create(childNode);
            children.add(siteBuilderNode);
        }

        return children;
    }

    @Override
    public CoreNode getCoreNode() {
        return coreNode;
    }

    @Override
    public CoreNode getTargetCoreNode() {
        return getCoreNode();
    }

    @Override
    public String getDisplayName() {
        return coreNode.getDisplayName();
    }

    @Override
    public boolean hasFlagSetForReferenceNode(SiteBuilderNodeFlag flag) {
        // ReferencedNode.hasFlagSet delegates here, so a link to a node using this default allows
        // no actions.
        return false;
    }

    @Override
    public boolean isInTree(int treeType) {
        return getCoreNode().isInTree(treeType);
    }

    @Override
    public boolean isInCategory(int category) {
        return getCoreNode().isInCategory(category);
    }

    @Override
    public String getTypicalPropertyValue(TypicalProperty typicalProperty) {
        try {
            TypicalPropertyValueHandler handler = getTypicalPropertyValueHandlerMap().get(typicalProperty);
            if (handler == null) {
                return null;
            }

            return handler.getValue(coreNode);
        }
        catch (Exception e) {
            System.out.println(this.toString());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        String displayName = getCoreNode().getDisplayName();
        // This keeps the text "null" out of the label when a node has no display name.
        if (displayName == null) {
            displayName = "";
        }
        String type = NodeType.toString(getCoreNode().getNodeType());
        // The hex hashCode tells apart separate wrappers for one node, which getChildren creates
        // anew on each call.
        return "[" + type + "] " + displayName + " - " + getCoreNode().getReferenceName() + "   (" + getCoreNode().getPath() + ") @" + Integer.toHexString(hashCode());
    }

    @Override
    public BasicReplicationEditor createReplicationEditor(ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        return null;
    }
}
