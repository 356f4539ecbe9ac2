/*
 * Wraps a link or reference CoreNode so it acts like the node it points to. The constructor
 * resolves the target and wraps it through SiteBuilderNodeFactory. The editor, icons, children and
 * most queries are forwarded to that wrapper, and only getCoreNode returns the link. Flags come
 * from the target's hasFlagSetForReferenceNode rather than hasFlagSet, so a link may allow
 * different actions than its target, and replication is never offered.
 */
package com.callazo.green.config.foundation.nodes;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;

import java.util.List;

import javax.swing.ImageIcon;

public class ReferencedNode implements SiteBuilderNode {
    private CoreNode linkNode;

    private SiteBuilderNode targetSiteBuilderNode;

    public ReferencedNode(CoreNode coreNode) throws CJRuntimeException {
        linkNode = coreNode;

        CoreNode targetCoreNode = CoreNodeUtility.getTargetCoreNode(coreNode);
        // Identity check: if resolution hands back the link itself, construction fails instead of
        // making the link its own target.
        if (coreNode == targetCoreNode) {
            throw new CJRuntimeException("Found bad LINK/REF node at " + coreNode);
        }

        // The target is resolved once here; later calls do not look up the link again.
        targetSiteBuilderNode = SiteBuilderNodeFactory.create(targetCoreNode);
    }

    public SiteBuilderNode getTargetSiteBuilderNode() {
        return targetSiteBuilderNode;
    }

    @Override
    public PropertiesCoreNodeEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                                 AffectedNodes affectedNodes){
        // All arguments pass through unchanged, so the target type decides which editor class is
        // built.
        return targetSiteBuilderNode.createEditor(actualEditedNode, targetCoreNode, isNewNode, sessionManager, isEditable, createPropertyEditorInteraction, affectedNodes);
    }

    @Override
    public ImageIcon getTreeNodeImage() {
        return targetSiteBuilderNode.getTreeNodeImage();
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage() {
        return targetSiteBuilderNode.getDisabledTreeNodeImage();
    }

    @Override
    public List<SiteBuilderNode> getChildren() {
        return targetSiteBuilderNode.getChildren();
    }

    @Override
    public CoreNode getCoreNode() {
        return linkNode;
    }

    @Override
    public CoreNode getTargetCoreNode() {
        return targetSiteBuilderNode.getCoreNode();
    }

    @Override
    public String getDisplayName() {
        return targetSiteBuilderNode.getDisplayName();
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        // With AbstractSiteBuilderNode's default this is false for every flag, so such links allow
        // no actions.
        return targetSiteBuilderNode.hasFlagSetForReferenceNode(flag);
    }

    @Override
    public boolean hasFlagSetForReferenceNode(SiteBuilderNodeFlag flag) {
        // If a link targets another ReferencedNode, the outer link therefore reports no flags.
        return false;
    }

    @Override
    public boolean isInTree(int treeType) {
        return targetSiteBuilderNode.isInTree(treeType);
    }

    @Override
    public boolean isInCategory(int category) {
        return targetSiteBuilderNode.isInCategory(category);
    }

    @Override
    public String getTypicalPropertyValue(TypicalProperty typicalProperty) {
        return targetSiteBuilderNode.getTypicalPropertyValue(typicalProperty);
    }

    @Override
    public BasicReplicationEditor createReplicationEditor(ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        // Returns null whether or not the target node supports replication.
        return null;
    }
}
