/*
 * Edits a point's resolution, which is a node reached by evaluating a path expression from the
 * point; the path is "resolution" unless another one is given. initialize reads that node's value
 * and read-only flag, and save writes the current text back through the same path. validate
 * requires a number that parses as a float and lies within the stated bounds. Typing is limited to
 * decimal characters, and the field is locked while the node is read only.
 */
package com.callazo.green.config.foundation.properties.fields.point;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * The point resolution.
 * <p/>
 * If the resolution node is marked read only the resolution cannot be edited.
 */
public class ResolutionField extends AbstractNumberEditorCoreNodeField<CoreNode> {
    /**
     * Float.MIN_VALUE is the smallest positive float, so zero and negative values fail validation:
     * "0" parses to 0.0f, which is below 1.4E-45 and is rejected.
     */
    public static final float POINT_RESOLUTION_MINIMUM = Float.MIN_VALUE;
    public static final float POINT_RESOLUTION_MAXIMUM = Float.MAX_VALUE;

    private boolean isReadOnly;
    private String pathToProperty;

    public ResolutionField(boolean enabled) {
        // Without an explicit path, the resolution is looked up in the point's "resolution" child.
        this(enabled, "resolution");
    }

    public ResolutionField(boolean enabled, String pathToProperty) {
        super(enabled);
        this.pathToProperty = pathToProperty;
    }

    public String getFieldName() {
        return "Resolution";
    }

    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        String value;
        try {
            CoreNode resolution = coreNode.evalToNode(pathToProperty);

            // Only the exact attribute value "true" locks the field.
            isReadOnly = "true".equals(resolution.getAttribute(CoreNode.IS_READ_ONLY));

            value = resolution.getValueString();
        } catch (CoreExpressionException exception) {
            exception.printStackTrace();
            // If the path does not evaluate, the field starts empty.
            value = "";
        }

        initialize(value, propertiesEditor);
    }

    public EditorFieldError save(CoreNode saveToNode) {
        // The earlier error state is kept so that clearing an old error also notifies observers.
        boolean previousHadAnError = error != null;

        try {
            String resolution = getValue();
            CoreNode resolutionNode = saveToNode.evalToNode(pathToProperty);
            resolutionNode.setValueString(resolution);
            error = null;
        } catch (CoreExpressionException exception) {
            error = new BasicEditorFieldError("Internal error. Failed to save resolution.");
        }

        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    public EditorFieldError validate (String value) {
        // Surrounding whitespace is dropped, so " 0.5 " validates the same as "0.5".
        value = value.trim();

        float number;
        try {
            number = Float.parseFloat(value);
        } catch (NumberFormatException exception) {
            // Concatenating the bounds prints them as 1.4E-45 and 3.4028235E38 in the message.
            return new BasicEditorFieldError("Not a valid point resolution. It must be between and including "+POINT_RESOLUTION_MINIMUM+" and "+POINT_RESOLUTION_MAXIMUM+".");
        }

        // For example, "0.1" gives 0.1f, which is inside the bounds and returns null, while "-1"
        // is below the minimum and is rejected.
        if (number < POINT_RESOLUTION_MINIMUM || number > POINT_RESOLUTION_MAXIMUM) {
            return new BasicEditorFieldError("Not a valid point resolution. It must be between and including "+POINT_RESOLUTION_MINIMUM+" and "+POINT_RESOLUTION_MAXIMUM+".");
        } else {
            return null;
        }
    }

    public boolean isValidCharacter(char character) {
        // Keystrokes are restricted to the decimal characters accepted by the inherited check.
        return isValidDecimalCharacter(character);
    }
    public boolean isEnabled() {
        return super.isEnabled() && !isReadOnly;
    }
}
