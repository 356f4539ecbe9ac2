/*
 * Edits the node's program number as text labelled Object Instance. Initialization shows the
 * number as decimal text, and validate only checks the text's form through ValidationService. Save
 * repeats that form check, parses the value, checks that it is unique for the target node, and
 * only then writes it back. The field answers to the ObjectID field type.
 */
package com.callazo.green.config.foundation.properties.fields.bacnet;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.NumberEditorCoreNodeField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.EnumSet;

public class ObjectInstanceField extends AbstractNumberEditorCoreNodeField<CoreEquipmentNode> implements NumberEditorCoreNodeField<CoreEquipmentNode>{
    public ObjectInstanceField(boolean isEditable) {
        super(isEditable);
    }

    public String getFieldName() {
        return "Object Instance";
    }

    public void initialize(CoreEquipmentNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String objectInstance = Integer.toString(coreNode.getProgramNumber());
        initialize(objectInstance, propertiesEditor);
    }

    public EditorFieldError validate(String value) {
        return ValidationService.validateObjectInstanceValue(getFieldName(), value);
    }

    public EditorFieldError save(CoreEquipmentNode saveToNode) {
        // Remembered so that a save which clears an earlier error still notifies observers,
        // letting the UI drop the stale error state.
        boolean previousHadAnError = error != null;

        String objectInstance = getValue();
        error = ValidationService.validateObjectInstanceValue(getFieldName(), objectInstance);

        if (error == null) {
            // Parsed only after the form check returned no error, so the parse depends on that
            // check having passed.
            int value = Integer.parseInt(objectInstance);
            error = ValidationService.validateObjectInstanceUniqueness(value, saveToNode);
            if (error == null) {
                // Reached only when both the form and uniqueness checks pass; otherwise the node
                // keeps its old program number.
                saveToNode.setProgramNumber(value);
            }
        }

        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types) {
        return types.contains(CoreEditorFieldTypes.ObjectID);
    }
}
