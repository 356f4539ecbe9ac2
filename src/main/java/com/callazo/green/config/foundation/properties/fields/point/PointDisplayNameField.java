/*
 * Saves a point's display name along one of two paths: an ordinary point goes through the
 * inherited core-node save, while a phantom point has the name written into its equipment
 * definition. In the phantom path the point is found in that definition by its reference name. Any
 * exception on that path is printed and turned into one generic field error instead of being
 * propagated.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.config.foundation.properties.editors.points.PointEditorUtility;
import com.callazo.green.config.foundation.properties.fields.DisplayNameCoreNodeField;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * The point's core display name.
 * <p/>
 * If the point is a phantom the display name is applied through the equipment definition.
 */
public class PointDisplayNameField extends DisplayNameCoreNodeField {
    public PointDisplayNameField(boolean enabled) {
        super(enabled);
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode) {
        // The phantom check picks the path, and a non-phantom point returns whatever the inherited
        // save returns.
        if (!PointEditorUtility.isPhantom(saveToNode)) {
            return super.save(saveToNode);
        }

        try {
            CoreNode myEquipment = saveToNode.findMyEquipment();
            // If the found equipment is not a CoreEquipmentNode, the cast throws and ends up in
            // the catch below as the generic error.
            CoreEquipmentNode equipmentDefinitionNode = (CoreEquipmentNode) myEquipment;
            // equipment in this category keeps its definition in an attribute
            if (equipmentDefinitionNode.isInCategory(2105344)) {
                equipmentDefinitionNode = (CoreEquipmentNode) myEquipment.getCoreNodeAttribute(CoreNode.DEFINITION);
            }

            String displayName = getValue();

            EquipmentDefinitionBuilder builder = new EquipmentDefinitionBuilder(saveToNode.getSession());
            // The value is stored on the definition entry named by the point's reference name, not
            // on the point node itself.
            builder.applyAttrForPhantomPoint(equipmentDefinitionNode, saveToNode.getReferenceName(), CoreNode.DISPLAY_NAME, displayName);

        } catch (Exception e) {
            e.printStackTrace();
            return new BasicEditorFieldError("Internal error. Failed to save reference name.");
        }

        // A null result means the save succeeded.
        return null;
    }
}
