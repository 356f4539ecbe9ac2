/*
 * Wraps a hierarchical server CoreNode, supplying its fixed icons, capability flags,
 * typical-property handlers and properties editor. All of these except the editor are class-wide
 * statics built once in the static initializer, so every instance answers the same way whatever
 * its CoreNode. The editor is created on each request from the edited node, session, editability,
 * new-node state and affected nodes, plus the reference-name interaction taken from the supplied
 * interaction object.
 */
package com.callazo.green.config.foundation.nodes.hierarchical;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.hierarchical.HierarchicalServerPropertiesEditor;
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

public class HierarchicalServerNode extends AbstractSiteBuilderNode<CoreNode, HierarchicalServerPropertiesEditor>
{
    /**
     * The enabled and disabled icons come from the same ConfigIconContainer index and differ only
     * by the disabled argument.
     */
    private static ImageIcon treeNodeImage;
    private static ImageIcon disabledTreeNodeImage;
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    /**
     * These are seven capabilities, the same set as NavigationLinkNode. HierarchicalServerTreeNode
     * lacks delete, cut-or-copy, replicate and local point counting.
     */
    private static EnumSet<SiteBuilderNodeFlag> flags =
            EnumSet.of(SiteBuilderNodeFlag.CanDelete, SiteBuilderNodeFlag.CanCutOrCopy,
                       SiteBuilderNodeFlag.CanReplicate, SiteBuilderNodeFlag.CanEdit,
                       SiteBuilderNodeFlag.CanRebuildGraphics, SiteBuilderNodeFlag.CanPerformGlobalPointCount,
                       SiteBuilderNodeFlag.CanPerformLocalPointCount);


    static
    {
        treeNodeImage = ConfigIconContainer.getNodeIcon(68, false);
        disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(68, true);

        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Views, ViewsTypicalPropertyValueHandler.INSTANCE);
        // EnumMap's copy constructor rejects an empty source that is not an EnumMap, so at least
        // one entry is required. The result iterates in TypicalProperty declaration order, not in
        // insertion order.
        typicalPropertyValueHandlerMap = new EnumMap<>(map);

    }

    public HierarchicalServerNode(CoreNode coreNode)
    {
        super(coreNode);
    }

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
        // Every instance returns the same static map object, so a change made through one node is
        // seen by all of them.
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public HierarchicalServerPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode,
                                                           boolean isNewNode,
                                                           PropertiesEditorSessionManager sessionManager,
                                                           boolean isEditable,
                                                           PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                                           AffectedNodes affectedNodes)
    {
        // This is read unconditionally, so the interaction argument must not be null.
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction =
                createPropertyEditorInteraction.getReferenceNameInteraction();
        return new HierarchicalServerPropertiesEditor(actualEditedNode, sessionManager, isEditable,
                                                      isNewNode,
                                                      referenceNameInteraction, affectedNodes);
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag)
    {
        // Flags outside the static set, such as IsImmovable or CanImportLibrary, answer false.
        return flags.contains(flag);
    }
}
