/*
 * Adapts a CMnet network core node into a site-builder tree node. It supplies fixed tree icons, a
 * value-handler table for its typical properties, a small flag set and a properties editor. The
 * icons, table and flags are static and shared by every instance. Unlike the CMnet equipment and
 * driver nodes, the Address and Type properties are served by network-number and media-type
 * handlers, and the editor receives no control-program interaction.
 */
package com.callazo.green.config.foundation.nodes.cmnet;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.cmnet.NetworkCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.MediaTypeTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NetworkNumberTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreCMnetNetwork;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class NetworkCMnetNode extends AbstractSiteBuilderNode<CoreCMnetNetwork ,NetworkCMnetPropertiesEditor>
{
    /**
     * Loaded once at class initialisation from the fixed argument 300, independent of the wrapped
     * network, so all instances share these two icons.
     */
    private static ImageIcon treeNodeImage = ConfigIconContainer.getNodeIcon(300, false);
    private static ImageIcon disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(300, true);

    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    /**
     * The HashMap is copied into an EnumMap so the five entries iterate in TypicalProperty
     * declaration order. The copy would throw IllegalArgumentException on an empty source, which
     * the five puts rule out.
     */
    static
    {
        Map<TypicalProperty, TypicalPropertyValueHandler> hashMap = new HashMap<TypicalProperty, TypicalPropertyValueHandler>();
        hashMap.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Address, NetworkNumberTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        hashMap.put(TypicalProperty.Type, MediaTypeTypicalPropertyValueHandler.INSTANCE);
        typicalPropertyValueHandlerMap = new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(hashMap);
    }

    public NetworkCMnetNode(CoreCMnetNetwork coreNode)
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
        // Returns the shared static map itself, so changes made through it affect every
        // NetworkCMnetNode.
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public NetworkCMnetPropertiesEditor createEditor(
            CoreNode actualEditedNode,
            CoreNode targetCoreNode,
            boolean isNewNode,
            PropertiesEditorSessionManager sessionManager,
            boolean isEditable,
            PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction,
            AffectedNodes affectedNodes)
    {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();

        // Built on this node's own coreNode and only the reference-name interaction. The passed
        // actualEditedNode and targetCoreNode are not forwarded.
        return new NetworkCMnetPropertiesEditor(coreNode, sessionManager, isEditable, isNewNode, referenceNameInteraction, affectedNodes);
    }

    private static EnumSet<SiteBuilderNodeFlag> flags = EnumSet.of(
            SiteBuilderNodeFlag.CanDelete,
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanCutOrCopy
    );
    /**
     * Returns true only for CanDelete, CanEdit and CanCutOrCopy. Flags such as CanReloadDefinition
     * or IsImmovable report false for a network node.
     */
    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag)
    {
        return flags.contains(flag);
    }
}
