/*
 * Fallback wrapper for core nodes the factory cannot otherwise handle, including ReferencedNode
 * failures. It shows the icon at index 37 and exposes only reference name and notations. It offers
 * no editor and no flags.
 */
package com.callazo.green.config.foundation.nodes;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Extends AbstractSiteBuilderNode without type arguments, so createEditor can declare the general
 * PropertiesCoreNodeEditor return type.
 */
public class UnknownNode extends AbstractSiteBuilderNode {
    /**
     * Loaded once at class initialisation, in the normal and disabled forms.
     */
    private static ImageIcon treeNodeImage = ConfigIconContainer.getNodeIcon(37, false);
    private static ImageIcon disabledTreeNodeImage =  ConfigIconContainer.getNodeIcon(37, true);

    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;
    static {
        // The two entries make the map non-empty, which the EnumMap copy constructor needs when it
        // copies from a HashMap.
        Map<TypicalProperty,TypicalPropertyValueHandler> map = new HashMap<TypicalProperty,TypicalPropertyValueHandler>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        typicalPropertyValueHandlerMap = new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(map);
    }

    public UnknownNode(CoreNode coreNode) {
        super(coreNode);
    }

    public PropertiesCoreNodeEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode,
                                                   PropertiesEditorSessionManager sessionManager, boolean isEditable,
                                                   PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                                   AffectedNodes affectedNodes) {
        // No editor is built: callers get null for every node of this kind, whatever the
        // arguments.
        return null;
    }

    public ImageIcon getTreeNodeImage() {
        return treeNodeImage;
    }

    public ImageIcon getDisabledTreeNodeImage() {
        return disabledTreeNodeImage;
    }

    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        return typicalPropertyValueHandlerMap;
    }

    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        // Every flag, including CanEdit and CanDelete, is false, so each action gated by
        // hasFlagSet is unavailable for these nodes.
        return false;
    }
}
