/*
 * Text field for a point's Description child: initialize reads the child's text and read-only
 * flag, validate limits the length and rejects quotes and backslashes, and save writes the text
 * back. A missing child starts the field with empty text. The read-only attribute combines with
 * the constructor flag to decide whether editing is allowed, and observers are notified when a
 * save produces or clears an error.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.config.foundation.ConfigNodeValidation;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractTextEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class DescriptionField extends AbstractTextEditorCoreNodeField<CoreNode> {
    
    /**
     * Counted in Java chars: 50 characters pass, 51 fail.
     */
    public static final int POINT_DESCRIPTION_MAXIMUM_LENGTH = 50;
    /**
     * The two characters rejected by validate and isValidCharacter: a double quote and a
     * backslash.
     */
    public static final String INVALID_CHARACTERS_POINT_DESCRIPTION = "\"\\";
    private boolean isReadOnly;
    public DescriptionField(boolean isEnabled){
        super(isEnabled);
    }
    
    @Override
    public String getFieldName(){
        return "Description";
    }
    
    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String value;
        
        try {
            CoreNode actualValueNode = coreNode.getChild("Description");
            // Only the exact string "true" marks the field read-only.
            isReadOnly = "true".equals(actualValueNode.getAttribute(CoreNode.IS_READ_ONLY));
            value = actualValueNode.getValueString();
        } catch (CoreNotFoundException exception) {
            exception.printStackTrace();
            
            // On a missing child the text starts empty and isReadOnly keeps its earlier value.
            value = "";
        }
        
        initialize(value, propertiesEditor);
    }
    
    @Override
    public EditorFieldError save(CoreNode saveToNode) {
        // Remembered so that clearing an earlier error still notifies observers.
        boolean previousHadAnError = (error != null);
        
        try {
            String description = getValue();
            
            saveToNode.getChild("Description").setValueString(description);
            
            error = null;
        } catch (CoreNotFoundException exception) {
            // Unlike initialize, this failure is not printed.
            error = new BasicEditorFieldError("Internal Error. Failed to set description.");
        }
        
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        
        return error;
    }
    
    /**
     * Only tests that the child exists, not what it holds.
     */
    public static boolean hasDescription(CoreNode coreNode) {
        return coreNode.hasChild("Description");
    }
    
    public EditorFieldError validate(String pointDescription) {
        // Length is checked first, so a 60-character text that also has a quote reports only the
        // length error.
        if (pointDescription.length() > POINT_DESCRIPTION_MAXIMUM_LENGTH) {
            return new BasicEditorFieldError("The point description cannot be greater than " +
                    POINT_DESCRIPTION_MAXIMUM_LENGTH + " characters.");
        }
        else if(ConfigNodeValidation.doIllegalCharactersExistInString(pointDescription, INVALID_CHARACTERS_POINT_DESCRIPTION)) {
            return new BasicEditorFieldError("The point description contains invalid characters. " +
                    "It cannot contain quotes or backslashes.");
        }
        else {
            return null;
        }
    }
    
    /**
     * True for any character outside the invalid set, e.g. 'a' passes and '\\' fails.
     */
    public boolean isValidCharacter(char character) {
        return (INVALID_CHARACTERS_POINT_DESCRIPTION.indexOf(character) == -1);
    }
    
    @Override
    public boolean isEnabled(){
        // Editing needs both the constructor flag and a Description child not marked read-only.
        return super.isEnabled() && !isReadOnly;
    }
}
