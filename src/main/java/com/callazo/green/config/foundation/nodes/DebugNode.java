/*
 * Wraps any CoreNode for a debug view, taking its icons from the node's own type. Allowed actions
 * depend on the DebugMode given at construction and on attributes of the node. Editing is always
 * flagged, but advanced debug mode decides whether the editor accepts changes and whether nodes
 * may be deleted or added. Typical property values are always null, bypassing the handler map the
 * base class would use.
 */
package com.callazo.green.config.foundation.nodes;

import com.callazo.green.config.foundation.DebugMode;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.DebugPropertiesEditor;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class DebugNode extends AbstractSiteBuilderNode<CoreNode, DebugPropertiesEditor> {
    /**
     * The icons are per instance, unlike AreaNode's static icons, because each depends on the
     * wrapped node's type.
     */
    private ImageIcon treeNodeImage;
    private ImageIcon disabledTreeNodeImage;
    private DebugMode debugMode;
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    static {
        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        // One entry keeps the source map non-empty, which the EnumMap copy constructor requires
        // for a plain map.
        typicalPropertyValueHandlerMap = new EnumMap<>(map);
    }

    public DebugNode(CoreNode coreNode, DebugMode debugMode) {
        super(coreNode);
        this.debugMode = debugMode;
        treeNodeImage = ConfigIconContainer.getNodeIcon(coreNode.getNodeType(), false);
        disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(coreNode.getNodeType(), true);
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
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public DebugPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes) {
        // The caller's isEditable is overwritten, so only advanced debug mode decides whether the
        // editor allows changes.
        isEditable = debugMode.isAdvancedDebugMode();

        return new DebugPropertiesEditor(actualEditedNode, sessionManager, isEditable, affectedNodes);
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        // Each flag matches at most one branch. Any flag not tested, such as CanCutOrCopy or
        // CanReplicate, falls through to false.
        if (SiteBuilderNodeFlag.CanEdit == flag) {
            return true;
        }

        if (SiteBuilderNodeFlag.DebugCanGetPath == flag) {
            return true;
        }

        if (SiteBuilderNodeFlag.DebugCanGoToDefinition == flag) {
            // Navigation flags follow the node's attributes, so a node with TARGET but no
            // DEFINITION allows going to the target only.
            return getCoreNode().hasAttribute(CoreNodeConstants.DEFINITION);
        }

        if (SiteBuilderNodeFlag.DebugCanGoToTarget == flag) {
            return getCoreNode().hasAttribute(CoreNodeConstants.TARGET);
        }

        if (SiteBuilderNodeFlag.DebugCanGoToHierarchicalServerValue == flag) {
            return getCoreNode().hasAttribute(CoreNodeConstants.HSVALUE);
        }

        if ((SiteBuilderNodeFlag.CanDelete == flag) || (SiteBuilderNodeFlag.DebugCanAddNode == flag)) {
            // The mode is asked on each check rather than cached, in the same way as in
            // createEditor.
            return debugMode.isAdvancedDebugMode();
        }

        return false;
    }

    @Override
    public String getTypicalPropertyValue(TypicalProperty typicalProperty) {
        // Even ReferenceName, though it is registered in the map, yields null for debug nodes.
        return null;
    }
}
