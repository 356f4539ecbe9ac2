/*
 * Wraps a navigation-link CoreNode, giving the tree its icons, capability flags, typical-property
 * handlers and properties editor. Icons, flags and handlers live in statics filled once when the
 * class initialises, so every instance returns identical answers whatever CoreNode it wraps. The
 * editor is the only object built per call. It comes from the edited node, session manager,
 * editability, new-node state and affected nodes, plus the reference-name interaction pulled from
 * the supplied interaction.
 */
package com.callazo.green.config.foundation.nodes.hierarchical;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.hierarchical.NavigationLinkPropertiesEditor;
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

public class NavigationLinkNode extends AbstractSiteBuilderNode<CoreNode, NavigationLinkPropertiesEditor>
{
    /**
     * Both icons are loaded once from ConfigIconContainer index 67, and the disabled copy is
     * requested with the second argument true rather than derived at runtime.
     */
    private static ImageIcon treeNodeImage;
    private static ImageIcon disabledTreeNodeImage;
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    /**
     * These are the same seven capabilities as HierarchicalServerNode, including both global and
     * local point counting.
     */
    private static EnumSet<SiteBuilderNodeFlag> flags =
            EnumSet.of(SiteBuilderNodeFlag.CanDelete, SiteBuilderNodeFlag.CanCutOrCopy,
                       SiteBuilderNodeFlag.CanReplicate, SiteBuilderNodeFlag.CanEdit,
                       SiteBuilderNodeFlag.CanRebuildGraphics, SiteBuilderNodeFlag.CanPerformGlobalPointCount,
                       SiteBuilderNodeFlag.CanPerformLocalPointCount);


    static
    {
        treeNodeImage = ConfigIconContainer.getNodeIcon(67, false);
        disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(67, true);

        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Views, ViewsTypicalPropertyValueHandler.INSTANCE);
        // EnumMap's copy constructor needs a non-empty source when that source is not itself an
        // EnumMap. The resulting map iterates in TypicalProperty declaration order.
        typicalPropertyValueHandlerMap = new EnumMap<>(map);

    }

    public NavigationLinkNode(CoreNode coreNode)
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
        // One static map object serves every instance, so anything changed through it affects all
        // navigation-link nodes.
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public NavigationLinkPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode,
                                                       boolean isNewNode,
                                                       PropertiesEditorSessionManager sessionManager, 
                                                       boolean isEditable,
                                                       PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                                       AffectedNodes affectedNodes)
    {
        // This is read without a null check, so callers must always pass an interaction object.
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction =
                createPropertyEditorInteraction.getReferenceNameInteraction();
        return new NavigationLinkPropertiesEditor(actualEditedNode, sessionManager, isEditable,
                                                  isNewNode, referenceNameInteraction, affectedNodes);
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag)
    {
        // The result depends only on the static set, so it is identical for every navigation-link
        // node.
        return flags.contains(flag);
    }

}
