/*
 * Wraps the hierarchical server tree CoreNode, supplying fixed icons, capability flags,
 * typical-property handlers and a properties editor. Icons, flags and handlers are class-wide
 * statics built once at class initialisation, so all instances behave identically. Only the editor
 * is built per call, from the edited node, session, editability, new-node state, affected nodes
 * and the reference-name interaction. Its flags mark it immovable and able to import a library,
 * and it offers no delete, cut-or-copy or replicate.
 */
package com.callazo.green.config.foundation.nodes.hierarchical;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.hierarchical.HierarchicalServerTreePropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ViewsTypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class HierarchicalServerTreeNode extends AbstractSiteBuilderNode<CoreNode, HierarchicalServerTreePropertiesEditor>
{
    /**
     * Both icons use ConfigIconContainer index 66, and the second one requests the disabled
     * rendering.
     */
    private static ImageIcon treeNodeImage;
    private static ImageIcon disabledTreeNodeImage;
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    /**
     * Unlike HierarchicalServerNode, this set has IsImmovable and CanImportLibrary and keeps
     * global but not local point counting.
     */
    private static EnumSet<SiteBuilderNodeFlag> flags =
            EnumSet.of(SiteBuilderNodeFlag.CanEdit, SiteBuilderNodeFlag.IsImmovable,
                       SiteBuilderNodeFlag.CanRebuildGraphics, SiteBuilderNodeFlag.CanImportLibrary,
                       SiteBuilderNodeFlag.CanPerformGlobalPointCount);


    static
    {
        treeNodeImage = ConfigIconContainer.getNodeIcon(66, false);
        disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(66, true);

        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Views, ViewsTypicalPropertyValueHandler.INSTANCE);
        // Copying into an EnumMap fails on an empty source map, so the three puts above must leave
        // at least one entry. Iteration follows TypicalProperty declaration order.
        typicalPropertyValueHandlerMap = new EnumMap<>(map);

    }

    public HierarchicalServerTreeNode(CoreNode coreNode) { super(coreNode); }

    @Override
    public ImageIcon getTreeNodeImage()
    {
        return treeNodeImage;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage()
    {
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap()
    {
        // The same static map object is returned to every caller, so edits made through one node
        // reach all of them.
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public HierarchicalServerTreePropertiesEditor createEditor(CoreNode actualEditedNode,
                                                               CoreNode targetCoreNode,
                                                               boolean isNewNode,
                                                               PropertiesEditorSessionManager sessionManager,
                                                               boolean isEditable,
                                                               PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                                               AffectedNodes affectedNodes)
    {
        // The interaction argument is dereferenced here, so a null one throws before the editor is
        // built.
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        return new HierarchicalServerTreePropertiesEditor(actualEditedNode, sessionManager, isEditable, isNewNode,
                                                          referenceNameInteraction, affectedNodes);
    }
    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag)
    {
        // The answer is constant for the class and depends only on the flag, never on the wrapped
        // CoreNode.
        return flags.contains(flag);
    }
}
