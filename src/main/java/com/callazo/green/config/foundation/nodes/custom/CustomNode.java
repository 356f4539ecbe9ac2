/*
 * Wraps a CoreNode whose tree icon comes from the node's own alternate-icon attribute rather than
 * a fixed image. Enabled icons are resolved through one class-wide CustomIconCache. Disabled
 * variants are derived from them on demand and remembered in a second class-wide weak map keyed by
 * the enabled icon object, so both lookups share the objects the cache returns. Capabilities are a
 * fixed set of two flags, and only the reference-name property has a typical-value handler.
 */
package com.callazo.green.config.foundation.nodes.custom;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.nodes.custom.icon.CustomIconCache;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.CustomNodePropertiesEditor;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;

public class CustomNode extends AbstractSiteBuilderNode<CoreNode, CustomNodePropertiesEditor>
{
    /**
     * Shared by every CustomNode and built in the static block around the icon used whenever a
     * custom icon cannot be read or is too large.
     */
    private static CustomIconCache customIconCache;
    /**
     * Weak keys let a disabled variant be dropped once its enabled icon is no longer reachable
     * elsewhere; a later request then builds it again.
     */
    private static WeakHashMap<ImageIcon, ImageIcon> enabledToDisabledImageMap = new WeakHashMap<>();
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;
    private static EnumSet<SiteBuilderNodeFlag> flags =
            EnumSet.of(SiteBuilderNodeFlag.CanDelete, SiteBuilderNodeFlag.CanEdit);

    static
    {
        ImageIcon defaultTreeNodeImage = ConfigIconContainer.getNodeIcon(28, false);

        customIconCache = new CustomIconCache(defaultTreeNodeImage);

        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        // EnumMap's copy constructor throws on an empty source that is not itself an EnumMap, so
        // this map must keep at least one entry.
        typicalPropertyValueHandlerMap = new EnumMap<>(map);
    }

    public CustomNode(CoreNode coreNode)
    {
        super(coreNode);
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag)
    {
        return flags.contains(flag);
    }

    @Override
    protected EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap()
    {
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public CustomNodePropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode,
                                                   boolean isNewNode,
                                                   PropertiesEditorSessionManager sessionManager,
                                                   boolean isEditable,
                                                   PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
                                                   AffectedNodes affectedNodes)
    {
        return new CustomNodePropertiesEditor(actualEditedNode, sessionManager, affectedNodes);
    }

    @Override
    public ImageIcon getTreeNodeImage()
    {
        return customIconCache.getIcon(coreNode);
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage()
    {
        // The cache returns the same stored object for a given path, and one default object for
        // every unreadable or oversized path, so nodes sharing an icon also share its disabled
        // variant here.
        ImageIcon icon = customIconCache.getIcon(coreNode);
        ImageIcon imageIcon = enabledToDisabledImageMap.get(icon);
        if (imageIcon != null) return imageIcon;
        return addDisabledImage(icon);
    }

    /**
     * Builds the greyed image and records it, so later calls for the same enabled icon skip the
     * conversion.
     */
    private ImageIcon addDisabledImage(ImageIcon icon)
    {
        ImageIcon disabledNodeIcon = ConfigIconContainer.createDisabledNodeIcon(icon.getImage());
        enabledToDisabledImageMap.put(icon, disabledNodeIcon);
        return disabledNodeIcon;
    }
}
