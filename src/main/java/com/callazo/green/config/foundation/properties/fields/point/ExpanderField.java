/*
 * Numeric field for a point's expander number, kept in the Expander_Number child of the I/O branch
 * that PointEditorUtility.getChildIOBranch finds. initialize and save both resolve that branch
 * before touching the child, so reads and writes reach the same node. validate accepts whole
 * numbers from 0 to 65000 after trimming, and a read-only attribute on the child disables the
 * field.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.points.PointEditorUtility;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class ExpanderField extends AbstractNumberEditorCoreNodeField<CoreNode> {
    /**
     * Both bounds are inclusive: 0 and 65000 pass, -1 and 65001 fail.
     */
    public static final int EXPANDER_MINIMUM = 0;
    public static final int EXPANDER_MAXIMUM = 65000;
    private boolean isReadOnly;
    public ExpanderField(boolean isEnabled){
        super(isEnabled);
    }
    
    @Override
    public String getFieldName(){
        return "Expander";
    }
    
    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String value;
        
        try {
            // Only the parameter is reassigned; the caller's node reference is unchanged.
            coreNode = PointEditorUtility.getChildIOBranch(coreNode);
            
            CoreNode actualValueNode = coreNode.getChild("Expander_Number");
            isReadOnly = "true".equals(actualValueNode.getAttribute(CoreNode.IS_READ_ONLY));
            value = actualValueNode.getValueString();
        } catch (CoreNotFoundException exception) {
            exception.printStackTrace();
            
            // If the branch or the child is missing, the field starts with empty text.
            value = "";
        }
        
        initialize(value, propertiesEditor);
    }
    
    @Override
    public EditorFieldError save(CoreNode saveToNode) {
        boolean previousHadAnError = (error != null);
        
        try {
            String expander = getValue();
            
            // The same branch lookup as initialize, applied to the node being saved.
            CoreNode node = PointEditorUtility.getChildIOBranch(saveToNode);
            
            node.getChild("Expander_Number").setValueString(expander);
            
            // A successful write clears any earlier error.
            error = null;
        } catch (CoreNotFoundException exception) {
            exception.printStackTrace();
            
            error = new BasicEditorFieldError("Internal error. Failed to save Expander");
        }
        
        
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        
        return error;
    }
    
    public EditorFieldError validate(String value) {
        // Trimming first lets " 12 " parse as 12.
        value = value.trim();
        
        int number;
        
        try {
            // Non-numbers, decimals such as "1.5" and values outside int range all fail here with
            // the same message as an out-of-range number.
            number = Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError("Not a valid expander number. It must be between and including " +
                    EXPANDER_MINIMUM + " and " + EXPANDER_MAXIMUM + ".");
        }
        
        
        // E.g. "-1" parses but fails this range check.
        if (number >= EXPANDER_MINIMUM && number <= EXPANDER_MAXIMUM) {
            return null;
        }
        
        return new BasicEditorFieldError("Not a valid expander number. It must be between and including " +
                EXPANDER_MINIMUM + " and " + EXPANDER_MAXIMUM + ".");
    }
    
    @Override
    public boolean isEnabled(){
        // Editing needs both the constructor flag and an Expander_Number child not marked
        // read-only.
        return super.isEnabled() && !isReadOnly;
    }
}
