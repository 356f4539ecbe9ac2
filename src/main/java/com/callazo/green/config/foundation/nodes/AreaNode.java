/*
 * Wraps an area CoreNode for the site builder. All instances share one pair of tree icons, one
 * handler map covering reference name, notations and views, and one fixed flag set, all set up
 * once at class load. Editing builds an AreaPropertiesEditor from the edited node and the caller's
 * reference-name interaction. Replication uses a plain node replication editor over the wrapped
 * node.
 */
package com.callazo.green.config.foundation.nodes;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.AreaPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ViewsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.config.foundation.services.replication.ReplicateNodeService;
import com.callazo.green.config.foundation.services.replication.editors.PlainNodeReplicationPropertyEditor;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Area Node wrapper so we can have custom code for an area's ui, tree, etc.
 */
public class AreaNode extends AbstractSiteBuilderNode<CoreNode, AreaPropertiesEditor> {
    /**
     * These are static, so every AreaNode hands out the same icon objects rather than loading one
     * per node.
     */
    private static ImageIcon treeNodeImage;
    private static ImageIcon disabledTreeNodeImage;
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    static {
        // 9 is the area node type
        treeNodeImage = ConfigIconContainer.getNodeIcon(9, false);  //todo: get shrunken icon
        // The same node type with the flag set to true feeds the disabled icon.
        disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(9, true);  //todo: get shrunken icon

        // Entries go into a HashMap first. Copying a plain map into an EnumMap requires the map to
        // be non-empty, which the three entries here satisfy.
        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Views, ViewsTypicalPropertyValueHandler.INSTANCE);

        typicalPropertyValueHandlerMap = new EnumMap<>(map);
    }

    /**
     * Any flag missing from this set answers false in hasFlagSet, so giving areas a new capability
     * means adding it here.
     */
    private static EnumSet<SiteBuilderNodeFlag> flags = EnumSet.of(SiteBuilderNodeFlag.CanDelete,
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanCutOrCopy,
            SiteBuilderNodeFlag.CanReplicate,
            SiteBuilderNodeFlag.CanRebuildGraphics,
            SiteBuilderNodeFlag.CanImportLibrary,
            SiteBuilderNodeFlag.CanExportLibrary,
            SiteBuilderNodeFlag.CanImportPointCount,
            SiteBuilderNodeFlag.CanExportPointCount,
            SiteBuilderNodeFlag.CanPerformGlobalPointCount,
            SiteBuilderNodeFlag.CanPerformLocalPointCount
    );

    public AreaNode(CoreNode coreNode) {
        super(coreNode);
    }

    @Override
    public ImageIcon getTreeNodeImage() {
        return treeNodeImage;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage() {
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        // Returns the shared map itself, so a change made through it reaches every AreaNode.
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public AreaPropertiesEditor createEditor(CoreNode actualEditedNode,
                                             CoreNode targetCoreNode,
                                             boolean isNewNode,
                                             PropertiesEditorSessionManager sessionManager,
                                             boolean isEditable,
                                             PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                             AffectedNodes affectedNodes) {
        // Only the reference-name interaction is taken from the caller's interaction object.
        // targetCoreNode is not passed on, so the editor works on actualEditedNode alone.
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        AreaPropertiesEditor editor = new AreaPropertiesEditor(
                actualEditedNode,
                sessionManager,
                isEditable,
                isNewNode,
                referenceNameInteraction,
                affectedNodes
        );
        return editor;
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        // EnumSet.contains returns false for a null flag rather than throwing.
        return flags.contains(flag);
    }

    @Override
    public BasicReplicationEditor createReplicationEditor(ReplicateNodeService.ReplicationInteraction replicationInteraction) {
        // Replaces the base class null, matching CanReplicate in the flag set, so areas can be
        // replicated.
        return new PlainNodeReplicationPropertyEditor(coreNode, replicationInteraction);
    }
}
