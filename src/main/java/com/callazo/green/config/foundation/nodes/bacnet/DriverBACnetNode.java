/*
 * Adapts a BACnet driver, held as a CoreBACnetEquipmentNode, to the site builder tree. It supplies
 * icons cached per instance, shared typical-property handlers, a property editor and the actions
 * the driver allows. The action check combines a fixed flag set with one flag decided at call time
 * from the wrapped node's gen5 status. As a result, the answer for CanSetDriverDefaults follows
 * whatever isGen5Device reports when hasFlagSet is called.
 */
package com.callazo.green.config.foundation.nodes.bacnet;

import com.callazo.green.config.foundation.nodes.AbstractSiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.bacnet.DriverBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.typical.BACnetObjectIDTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.BACnetObjectNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.DefinitionTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.NotationsTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ProtocolTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.ReferenceNameTypicalPropertyValueHandler;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.foundation.properties.typical.TypicalPropertyValueHandler;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class DriverBACnetNode extends AbstractSiteBuilderNode<CoreBACnetEquipmentNode,DriverBACnetPropertiesEditor> {
    /**
     * Icons are cached per instance by the getters below; null means the icon has not been loaded
     * yet.
     */
    private ImageIcon treeNodeImage;
    private ImageIcon disabledTreeNodeImage;

    private static EnumMap<TypicalProperty, TypicalPropertyValueHandler> typicalPropertyValueHandlerMap;

    static {

        // Built once at class load and shared by all instances; the EnumMap copy iterates in
        // TypicalProperty declaration order. No Address or BBMD handler is registered here, unlike
        // the router device node.
        Map<TypicalProperty, TypicalPropertyValueHandler> map = new HashMap<>();
        map.put(TypicalProperty.ReferenceName, ReferenceNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Notations, NotationsTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Protocol, ProtocolTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.Type, DefinitionTypicalPropertyValueHandler.INSTANCE);

        map.put(TypicalProperty.BacnetObjectName, BACnetObjectNameTypicalPropertyValueHandler.INSTANCE);
        map.put(TypicalProperty.BacnetID, BACnetObjectIDTypicalPropertyValueHandler.INSTANCE);

        typicalPropertyValueHandlerMap = new EnumMap<>(map);
    }

    /**
     * A driver can be edited and have its definition reloaded, and it is marked immovable. Delete,
     * cut/copy and replicate are not in the set, so hasFlagSet answers false for them.
     */
    private static EnumSet<SiteBuilderNodeFlag> flags = EnumSet.of(SiteBuilderNodeFlag.CanEdit,
            SiteBuilderNodeFlag.CanReloadDefinition,
            SiteBuilderNodeFlag.IsImmovable
    );

    public DriverBACnetNode(CoreBACnetEquipmentNode coreNode) {
        super(coreNode);
    }

    @Override
    public ImageIcon getTreeNodeImage() {
        if (treeNodeImage == null)
            treeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, false);
        return treeNodeImage;
    }

    @Override
    public ImageIcon getDisabledTreeNodeImage() {
        if (disabledTreeNodeImage == null)
            disabledTreeNodeImage = ConfigIconContainer.getNodeIcon(coreNode, true);
        return disabledTreeNodeImage;
    }

    @Override
    public EnumMap<TypicalProperty, TypicalPropertyValueHandler> getTypicalPropertyValueHandlerMap() {
        return typicalPropertyValueHandlerMap;
    }

    @Override
    public DriverBACnetPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager, boolean isEditable,
                                                     PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes) {
        // Builds the driver editor from the wrapped coreNode, with the reference-name and
        // control-program callbacks taken from the interaction object.
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        ChangeDefinitionEditor.SetControlProgramInteraction controlProgramInteraction = createPropertyEditorInteraction.getSetControlProgramInteraction();
        return new DriverBACnetPropertiesEditor(coreNode, isNewNode, controlProgramInteraction, sessionManager, referenceNameInteraction, isEditable, isNewNode, affectedNodes);
    }

    @Override
    public boolean hasFlagSet(SiteBuilderNodeFlag flag) {
        // CanSetDriverDefaults is decided before the fixed set is consulted: it is offered only
        // when the driver is not a gen5 device.
        if (flag == SiteBuilderNodeFlag.CanSetDriverDefaults) {
            return !isGen5();
        }
        return flags.contains(flag);
    }

    /**
     * Returns false when the node is not a CoreBACnetEquipmentNode; instanceof is also false for
     * null. Such a node counts as not gen5, so CanSetDriverDefaults stays available for it.
     */
    private boolean isGen5() {
        CoreNode driver = getCoreNode();
        if (driver instanceof CoreBACnetEquipmentNode) {
            return ((CoreBACnetEquipmentNode)driver).isGen5Device();
        }
        return false;
    }
}
