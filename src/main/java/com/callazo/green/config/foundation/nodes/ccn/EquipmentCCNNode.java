/*
 * Represents CCN equipment in the site-builder tree by reusing the BACnet equipment node and
 * swapping in a CCN-specific properties editor. New CCN equipment is marked at creation with a
 * temporary edit hint, and isCarrierEquipment reads that hint first, falling back to the
 * equipment's definition. This gives creation code and later editing one shared test for telling
 * CCN equipment apart from plain BACnet equipment.
 */
package com.callazo.green.config.foundation.nodes.ccn;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.NodeInfo;
import com.callazo.green.config.foundation.nodes.bacnet.EquipmentBACnetNode;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.PropertiesEditorSessionManager;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.bacnet.EquipmentBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.ccn.EquipmentCCNPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.bacnet.CcnControlProgramField;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

/**
 * A class that represents a CCN Equipment node.
 */

public class EquipmentCCNNode extends EquipmentBACnetNode {
    /**
     * Shares the BACnet equipment template path but uses type code 207 and tags new nodes in
     * postCreationProcessing.
     */
    public static final NodeInfo nodeInfo = new MyNodeInfo();

    public EquipmentCCNNode(CoreBACnetEquipmentNode coreNode) {
        super(coreNode);
    }

    @Override
    public EquipmentBACnetPropertiesEditor createEditor(CoreNode actualEditedNode, CoreNode targetCoreNode, boolean isNewNode, PropertiesEditorSessionManager sessionManager,
                                        boolean isEditable, PropertyEditorService.CreatePropertyEditorInteraction createPropertyEditorInteraction, AffectedNodes affectedNodes) {
        ReferenceNameCoreNodeField.ReferenceNameInteraction referenceNameInteraction = createPropertyEditorInteraction.getReferenceNameInteraction();
        ChangeDefinitionEditor.SetControlProgramInteraction setControlProgramInteraction = createPropertyEditorInteraction.getSetControlProgramInteraction();

        // The target is cast unchecked, so callers must pass a BACnet equipment record or get a
        // ClassCastException.
        CoreBACnetEquipmentNode equipmentNode = (CoreBACnetEquipmentNode) targetCoreNode;
        // The control-program field is tied to the target's session and to the same editable,
        // new-node and affected-nodes settings as the editor.
        CcnControlProgramField ccnControlProgramField = new CcnControlProgramField(targetCoreNode.getSession(), isNewNode, isEditable,
                affectedNodes, setControlProgramInteraction);

        // Returned as the BACnet editor type so this override matches the superclass signature.
        return new EquipmentCCNPropertiesEditor(ccnControlProgramField, actualEditedNode, equipmentNode, sessionManager, isEditable, isNewNode,
                referenceNameInteraction, affectedNodes);
    }

    private static class MyNodeInfo extends NodeInfo.BasicNodeInfo {
        private MyNodeInfo() {
            super((short) 207, "/defs/master/bacnet/new_equipment");
        }

        @Override
        public void postCreationProcessing(CoreNode newlyCreatedNode) {
            try {
                // The "ccn" hint is what isCarrierEquipment checks first, letting a node count as
                // CCN before it has a definition.
                newlyCreatedNode.setAttribute(CoreNodeConstants.TEMPORARY_EDIT_HINT, "ccn");
            } catch (CJDataValueException e) {
                // If setting the hint fails, the trace is printed and creation continues without
                // it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: a node just made through MyNodeInfo has hint "ccn" and returns true without its
     * definition being read; a node with no hint and no DEFINITION attribute returns false.
     */
    public static boolean isCarrierEquipment(CoreBACnetEquipmentNode equipmentNode) {
        String value = equipmentNode.getAttribute(CoreNodeConstants.TEMPORARY_EDIT_HINT);
        // Comparing from the literal side keeps a missing hint (null) from throwing.
        if ("ccn".equals(value)) {
            return true;
        } else {
            if (!equipmentNode.hasAttribute(CoreNode.DEFINITION)) {
                return false;
            } else {
                try {
                    // Any Throwable from the definition check, errors included, is printed and
                    // treated as not CCN.
                    return equipmentNode.isCREquipment();
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
    }

}
