/*
 * Numeric field for a point's minimum present value, read from and written to the Min_Pres_Value
 * child. validate accepts any text Float.parseFloat accepts; the bound constants are used only in
 * the error message. A read-only attribute on the child disables the field, and observers are
 * notified when a save produces or clears an error.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class MinimumValueField extends AbstractNumberEditorCoreNodeField<CoreNode> {
    /**
     * Float.MIN_VALUE is the smallest positive float; neither constant is compared against the
     * value.
     */
    public static final float POINT_VALUE_MINIMUM = Float.MIN_VALUE;
    public static final float POINT_VALUE_MAXIMUM = Float.MAX_VALUE;
    private boolean isReadOnly;
    public MinimumValueField(boolean isEnabled) {
        super(isEnabled);
    }
    
    @Override
    public String getFieldName() {
        return "Minimum Value";
    }
    
    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String value;
        
        try {
            CoreNode actualValueNode = coreNode.getChild("Min_Pres_Value");
            // Only the exact string "true" makes the field read-only.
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
            // Written without calling validate, so the stored text is whatever the field holds.
            String minimumValue = getValue();
            
            saveToNode.getChild("Min_Pres_Value").setValueString(minimumValue);
            
            error = null;
        } catch (CoreNotFoundException exception) {
            exception.printStackTrace();
            
            error = new BasicEditorFieldError("Internal Error. Failed to save minimum value.");
        }
        
        
        // Notifies on a new error or when an earlier error has just cleared.
        if(error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        
        return error;
    }
    
    public EditorFieldError validate(String value) {
        try {
            // Also accepts forms such as "-1e-3", "NaN" and "Infinity"; only parse failure is an
            // error.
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
