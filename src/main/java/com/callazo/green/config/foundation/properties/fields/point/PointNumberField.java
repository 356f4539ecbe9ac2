/*
 * Edits either the input number or the output number of a point; the choice is fixed at
 * construction. The value lives in the Input_Number or Output_Number child of the point's IO
 * branch. initialize reads that child's value and its read-only attribute, and isEnabled later
 * uses that attribute to lock the field. save writes the text back to the same child, and validate
 * accepts only whole numbers from 0 to 4000000000. Observers are notified when a save fails or
 * clears an earlier failure.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.editors.points.PointEditorUtility;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * The point input number or output number.
 * <p/>
 * It updates the Output_Number or Input_Number node of the point's IO branch.
 * If that node is marked read only the number cannot be edited.
 */
public class PointNumberField extends AbstractNumberEditorCoreNodeField<CoreNode> {
    public static final long POINT_NUMBER_MINIMUM = 0;
    /**
     * The maximum is above Integer.MAX_VALUE, so numbers are handled as long.
     */
    public static final long POINT_NUMBER_MAXIMUM = 4000000000L;

    private boolean isInput;
    private boolean isReadOnly;

    public PointNumberField(boolean enabled, boolean isInput) {
        super(enabled);
        this.isInput = isInput;
    }

    public String getFieldName() {
        if (isInput) return "Input Number";
        else return "Output Number";
    }

    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String value;

        try {
            CoreNode editedNode = PointEditorUtility.getChildIOBranch(coreNode);

            CoreNode node;
            if (isInput) {
                node = editedNode.getChild("Input_Number");
            } else {
                node = editedNode.getChild("Output_Number");
            }

            // Only the exact string "true" makes the number read only; a missing or different
            // attribute leaves it editable.
            isReadOnly = "true".equals(node.getAttribute(CoreNode.IS_READ_ONLY));

            value = node.getValueString();
        } catch (CoreNotFoundException exception) {
            exception.printStackTrace();
            // A missing IO branch or child gives an empty value instead of stopping
            // initialization.
            value = "";
        }

        initialize(value, propertiesEditor);
    }

    public EditorFieldError save(CoreNode saveToNode) {
        // The earlier error state is kept so that a successful save that clears an old error still
        // notifies observers.
        boolean previousHadAnError = error != null;
        String IONumber = getValue();

        String referenceName;
        if (isInput) {
            referenceName = "Input_Number";
        } else {
            referenceName = "Output_Number";
        }

        try {
            CoreNode editedNode = PointEditorUtility.getChildIOBranch(saveToNode);
            editedNode.getChild(referenceName).setValueString(IONumber);
            error = null;
        } catch (CoreNotFoundException exception) {
            error = new BasicEditorFieldError("Internal error. Failed to save point number.");
        }

        // Observers hear about new errors and about recovery, but a success that follows a success
        // sends nothing.
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    public EditorFieldError validate(String value) {
        long number;

        try {
            // The text is not trimmed, so " 5" fails to parse. "12.0" also fails, and "4000000001"
            // parses but is rejected by the range check below.
            number = Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError("The point number must be between and including 0 and 4000000000.");
        }

        if (number >= POINT_NUMBER_MINIMUM && number <= POINT_NUMBER_MAXIMUM) {
            return null;
        } else {
            return new BasicEditorFieldError("The point number must be between and including 0 and 4000000000.");
        }
    }

    public boolean isEnabled() {
        // Editing needs both the base enabled state and a node that is not read only.
        return super.isEnabled() && !isReadOnly;
    }
}
