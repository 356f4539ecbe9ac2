/*
 * Numeric field for a point's maximum present value, read from and written to the Max_Pres_Value
 * child. validate only checks that the text parses as a float; the two bound constants appear only
 * in the error message. A read-only attribute on the child disables the field, and observers are
 * notified when a save produces or clears an error.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class MaximumValueField extends AbstractNumberEditorCoreNodeField<CoreNode> {
    /**
     * Float.MIN_VALUE is the smallest positive float; both constants only feed the error text.
     */
    public static final float POINT_VALUE_MINIMUM = Float.MIN_VALUE;
    public static final float POINT_VALUE_MAXIMUM = Float.MAX_VALUE;
    private boolean isReadOnly;
    public MaximumValueField(boolean isEnabled){
        super(isEnabled);
    }
    @Override
    public String getFieldName() {
        return "Maximum Value";
    }
    
    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String value;
        
        try {
            CoreNode actualValueNode = coreNode.getChild("Max_Pres_Value");
            // Only the exact string "true" marks the field read-only.
            isReadOnly = "true".equals(actualValueNode.getAttribute(CoreNode.IS_READ_ONLY));
            value = actualValueNode.getValueString();
        } catch (CoreNotFoundException exception) {
            exception.printStackTrace();
            
            // A missing child leaves empty text and keeps the earlier read-only flag.
            value = "";
        }
        
        initialize(value, propertiesEditor);
    }
    
    @Override
    public EditorFieldError save(CoreNode saveToNode) {
        boolean previousHadAnError = (error != null);
        
        try {
            // The current text is written as it stands; save does not call validate.
            saveToNode.getChild("Max_Pres_Value").setValueString(getValue());
            
            error = null;
        } catch (CoreNotFoundException exception) {
            exception.printStackTrace();
            
            error = new BasicEditorFieldError("Internal error. Failed to save maximum value.");
        }
        
        
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        
        return error;
    }
    
    public EditorFieldError validate(String value) {
        try {
            // Float.parseFloat also accepts text such as "1e3", " 2.5 " with surrounding spaces,
            // "NaN" and "Infinity"; the parsed number itself is discarded.
            Float.parseFloat(value);
            
            return null;
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError("Not a valid point value. It must be between and including " +
                    POINT_VALUE_MINIMUM + " and " + POINT_VALUE_MAXIMUM + ".");
        }
    }
    
    public boolean isValidCharacter(char character) {
        // Uses the base class's filter for signed decimal characters.
        return isValidPositiveOrNegativeDecimalCharacter(character);
    }
    
    @Override
    public boolean isEnabled(){
        return super.isEnabled() && !isReadOnly;
    }
}
