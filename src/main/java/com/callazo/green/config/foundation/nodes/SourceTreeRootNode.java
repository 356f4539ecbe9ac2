/*
 * Wraps the root of a source tree. It borrows the system node's icons and typical-property
 * handlers, so both kinds of root look the same and report the same properties. Its editor is a
 * SourceTreePropertiesEditor. It grants only editing and immovability, whatever tree type it
 * reports.
 */
package com.callazo.green.config.foundation.nodes;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.SourceTreePropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTreeNode;

import java.util.EnumMap;
import java.util.EnumSet;

import javax.swing.ImageIcon;

public class SourceTreeRootNode extends AbstractSiteBuilderNode<CoreNode, SourceTreePropertiesEditor> {

    public SourceTreeRootNode(CoreNode coreNode) {
        super(coreNode);
    }

    public ImageIcon getTreeNodeImage() {
        // Reads the package-private static icons of SystemNode, so changing those icons changes
        // this node too.
        return SystemNode.treeNodeImage;
    }

    public ImageIcon getDisabledTreeNodeImage() {
        return SystemNode.disabledTreeNodeImage;
    }

    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        // Returns the same map instance SystemNode uses, so reference name, notations and views
        // are the typical properties here as well.
        return SystemNode.typicalPropertyValueHandlerMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SourceTreePropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode,
                                             PropertiesEditorSessionManager sessionManager, boolean isEditable,
                                             PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                             AffectedNodes affectedNodes) {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        // The editor is built on actualEditedNode, cast to CoreTreeNode, and targetCoreNode is not
        // passed in. A node that is not a CoreTreeNode fails with ClassCastException.
        SourceTreePropertiesEditor editor = new SourceTreePropertiesEditor((CoreTreeNode) actualEditedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
        return editor;
    }

    private static EnumSet<SiteBuilderNodeFlag> baseFlags = EnumSet.of(
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.IsImmovable
    );

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        // The answer does not depend on the tree type. For example, CanRebuildGraphics is true for
        // a SystemNode but false here.
        return baseFlags.contains(flag);
    }

}
