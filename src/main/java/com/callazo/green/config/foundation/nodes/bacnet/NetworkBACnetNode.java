/*
 * Wraps one BACnet network record from the core data layer as a site-builder tree node and
 * supplies its icons, its editable capabilities, its property handlers and its properties editor.
 * All icons, flags and handlers are class-wide statics built once in the static initializer, so
 * every instance shares them. The nested node-info object both registers the node type with its
 * template path and, after a new network record is created, assigns it the next free network
 * number from the session. Editors are always built around this node's own core record plus the
 * edited node's parent.
 */
package com.callazo.green.config.foundation.nodes.bacnet;

import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.bacnet.NetworkBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.MediaTypeTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NetworkNumberTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * A class that represents a BACnet Network node.
 */

public class NetworkBACnetNode extends AbstractSiteBuilderNode<CoreBACnetNetwork, NetworkBACnetPropertiesEditor> {
    /**
     * Shared descriptor for this node type; its postCreationProcessing runs on each newly created
     * network record.
     */
    public static final NodeInfo nodeInfo = new MyNodeInfo();

    private static ImageIcon treeNodeImage;
    private static ImageIcon disabledTreeNodeImage;

    /**
     * Maps each typical property to the handler that reads or writes it for networks, with Address
     * served by the network-number handler.
     */
    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    /**
     * Fixed capability set; any flag not listed here makes hasFlagSet return false.
     */
    private static EnumSet<SiteBuilderNodeFlag> flags = EnumSet.of(
            SiteBuilderNodeFlag.CanDelete,
            SiteBuilderNodeFlag.CanCutOrCopy,
            SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanPerformPointCount);

    static {
        // Both icons are looked up once by the same type code the node info uses, so every network
        // node shows identical images.
        treeNodeImage = ConfigIconContainer.getNodeIcon(202, false);
        disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(202, true);

        // Filled as a HashMap first and only then copied, so the EnumMap constructor receives a
        // non-empty map and does not throw.
        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<TypicalProperty, TypicalPropertyValueHandler>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Address, NetworkNumberTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Type, MediaTypeTypicalPropertyValueHandler.INSTANCE);
        // The EnumMap copy iterates in TypicalProperty declaration order rather than hash order.
        typicalPropertyValueHandlerMap = new EnumMap<TypicalProperty, TypicalPropertyValueHandler>(map);
    }

    public NetworkBACnetNode(CoreBACnetNetwork coreNode) {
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
        // Returns the single shared map, so a caller that changes it changes it for every network
        // node.
        return typicalPropertyValueHandlerMap;
    }

    /**
     * Binds type code 202 to the template path used to create new networks.
     */
    private static class MyNodeInfo extends NodeInfo.BasicNodeInfo {
        private MyNodeInfo() {
            super((short) 202, "/defs/master/bacnet/new_network");
        }

        @Override
        public void postCreationProcessing(CoreNode newlyCreatedNode) {
            CoreBACnetNetwork addedNode = (CoreBACnetNetwork)newlyCreatedNode;
            // The number comes from the new record's own session, so it is unique only among
            // networks known to that session; it must run after creation because the record needs
            // a session.
            int number = CoreNetworkUtility.getNextNetworkNumber(addedNode.getSession(), (short) 202);
            addedNode.setNetworkNumber(number);
        }
    }

    @Override
    public NetworkBACnetPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager,
                                        boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes) {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        NetworkBACnetPropertiesEditor.NetworkPropertiesInteraction networkPropertiesInteraction = createPropertyEditorInteraction.getNetworkPropertiesInteraction();

        // The parent of the edited node is passed alongside this node's core record, and the two
        // interactions come from the caller's interaction bundle.
        return new NetworkBACnetPropertiesEditor(coreNode, actualEditedNode.getParent(), sessionManager, isEditable, isNewNode,
                referenceNameInteraction, networkPropertiesInteraction, affectedNodes);
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        // Pure membership test against the static flag set; it does not depend on the node's
        // state.
        return flags.contains(flag);
    }

}
