/*
 * Numeric field for the instance number held in a point's object_identifier child, which is cast
 * to CoreObjIdNode. initialize shows the instance as decimal text; save checks the text with
 * ValidationService, parses it and sets it on the identifier node, turning a refused value into a
 * field error. This field has no read-only handling, and observers are notified when a save
 * produces or clears an error.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.NumberEditorCoreNodeField;
import com.callazo.green.config.foundation.services.ValidationService;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class ObjectInstanceField
        extends AbstractNumberEditorCoreNodeField<CoreNode>
        implements NumberEditorCoreNodeField<CoreNode> {
    public String toString() {
        // Adds the base class's error dump to the value for debugging output.
        return "Object Instance: " + getValue() + dumpErrorForDebugPurposes();
    }
    
    public ObjectInstanceField(boolean isEditable) {
        super(isEditable);
    }
    
    @Override
    public String getFieldName() {
        return "Object Instance";
    }
    
    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        // The instance is shown in decimal, e.g. 12 becomes "12".
        String objectInstance = Integer.toString(getObjectIdNode(coreNode).getInstance());
        
        initialize(objectInstance, propertiesEditor);
    }
    
    /**
     * Returns null when the child is missing; a child of another node class fails the cast.
     */
    public CoreObjIdNode getObjectIdNode(CoreNode coreNode) {
        try {
            return (CoreObjIdNode) coreNode.getChild("object_identifier");
        } catch (CoreNotFoundException e) {
            return null;
        }
    }
    
    public EditorFieldError validate(String value) {
        // Delegates to the shared rule, passing this field's name for the message.
        return ValidationService.validateObjectInstanceValue(getFieldName(), value);
    }
    
    @Override
    public EditorFieldError save(CoreNode saveToNode) {
        boolean previousHadAnError = (error != null);
        String objectInstance = getValue();
        
        // Validation is repeated here so the text is parsed only after the service has accepted
        // it.
        error = ValidationService.validateObjectInstanceValue(getFieldName(), objectInstance);
        
        if (error == null) {
            // Reached only when validation returned no error.
            int value = Integer.parseInt(objectInstance);
            
            try {
                getObjectIdNode(saveToNode).setInstance(value);
                
                error = null;
            } catch (CJDataValueException e) {
                e.printStackTrace();
                
                error = new BasicEditorFieldError("Failed to set Object Instance");
            }
        }
        
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        
        return error;
    }
}
