/*
 * Wraps system nodes, which the factory builds from type 5 outside source trees. Their icons and
 * typical-property table are package-private statics that SourceTreeRootNode also reads. The
 * editor is a SystemPropertiesEditor built on the edited node. Flags combine a fixed base set with
 * extra flags chosen by the numeric tree type.
 */
package com.callazo.green.config.foundation.nodes;

import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.SystemPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ViewsTypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTreeNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class SystemNode extends AbstractSiteBuilderNode<CoreNode, SystemPropertiesEditor> {
    /**
     * Both icons are loaded once, when the class is initialised, for icon index 5, in the normal
     * and disabled forms.
     */
    static ImageIcon treeNodeImage = ConfigIconContainer.getNodeIcon(5, false);
    static ImageIcon disabledTreeNodeImage =  ConfigIconContainer.getNodeIcon(5, true);

    public SystemNode(CoreNode coreNode) {
        super(coreNode);
    }

    public ImageIcon getTreeNodeImage() {
        return treeNodeImage;
    }

    public ImageIcon getDisabledTreeNodeImage() {
        return disabledTreeNodeImage;
    }

    /**
     * Package-private so that SourceTreeRootNode can return the same instance. Unlike the map in
     * SiteNode, the third handler here is for Views, not Address.
     */
    static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;
    static {
        Map<TypicalProperty,TypicalPropertyValueHandler> map = new HashMap<TypicalProperty,TypicalPropertyValueHandler>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Views, ViewsTypicalPropertyValueHandler.INSTANCE);
        typicalPropertyValueHandlerMap = new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(map);
    }

    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        return typicalPropertyValueHandlerMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SystemPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode,
                                             PropertiesEditorSessionManager sessionManager, boolean isEditable,
                                             PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                             AffectedNodes affectedNodes) {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        // As in SourceTreeRootNode, the editor uses actualEditedNode cast to CoreTreeNode and
        // ignores targetCoreNode.
        SystemPropertiesEditor editor = new SystemPropertiesEditor((CoreTreeNode) actualEditedNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
        return editor;
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        // The base flags hold in every tree, and the tree type checks only add to them. For
        // example, in tree type 2 CanEdit is true from the base set, CanPerformPointCount is true
        // from the check below, and CanDelete is false.
        if (baseFlags.contains(flag))
            return true;

        int treeType = coreNode.getTreeType();
        // Tree type 1 adds library import and global point count.
        if (treeType == 1)
            return SiteBuilderNodeFlag.CanImportLibrary == flag || SiteBuilderNodeFlag.CanPerformGlobalPointCount == flag;

        if (treeType == 2)
            return SiteBuilderNodeFlag.CanPerformPointCount == flag;

        // Any other tree type gets only the base flags.
        return false;
    }

    /**
     * This is a static field, so it is set at class initialisation, before any hasFlagSet call,
     * even though it is declared after the method.
     */
    private static EnumSet<SiteBuilderNodeFlag> baseFlags = EnumSet.of(
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.IsImmovable,
            SiteBuilderNodeFlag.CanRebuildGraphics
    );
}
