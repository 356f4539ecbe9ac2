package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MetricProperty;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

/**
 * This class is the UI's way of working with a MetricProperty. It hooks to the
 * MicroblockDefinitionEditor and consolidates all info that the UI needs to display
 * and work with a MetricProperty.
 */
public class EditorMetricProperty implements Pathable {

    private boolean hasDuplicate = false;
    private boolean isValidPath = false;
    private String toString;
    private Path propertyPath;
    private String metricDefaultValue;
    private MicroblockDefinitionEditor editor;
    

    public EditorMetricProperty(MicroblockDefinitionEditor editor, MetricProperty fromMetricProperty) {
        this.editor = editor;
        this.propertyPath = fromMetricProperty.getPropertyPath();
        this.metricDefaultValue = fromMetricProperty.getMetricDefaultValue();
        // Validation also builds the cached toString, so it must run before toString is used.
        validateThisSingly();
    }

    public String getMetricDefaultValue() {
        return metricDefaultValue;
    }

    public Path getPropertyPath() {
        return propertyPath;
    }

    public String getFullPath() {
        return propertyPath.toString();
    }

    /**
     * metricDefaultValue must not be null here, or equals throws.
     */
    public void setMetricDefaultValue(String newValue) {
        // If there is no change return.
        if (metricDefaultValue.equals(newValue))
            return; // no change
        metricDefaultValue = newValue;

        editor.setIsModified();

        // Next validate this singly ...
        validateThisSingly();
        // The editor checks every visible property again because a change here can affect other
        // entries in the UI lists.
        editor.validateVisibleProperties();  // Update the UI Lists

        // Next notify the editor ...
        editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.METRIC_PROPERTY_CHANGE);
    }

    /**
     * This method returns the MetricProperty object created from this object
     * @return The MetricProperty
     */
    public MetricProperty createMetricProperty() {
        return new MetricProperty(propertyPath, metricDefaultValue);
    }

    /**
     * This returns a String representing this object. This method is not very expensive.
     * @return A String
     */
    public String toString() {
        return toString;
    }

    /**
     * Returns the result of the last validation via validateThisSingly and
     * checkForDuplicates. This method is not very expensive.
     *
     * @return true if the path is valid and there are no duplicates.
     */
    public boolean isValid() {
        return isValidPath && !hasDuplicate;
    }

    /**
     * Returns the full path as a Path object.
     * @return Returns the full path as a Path object.
     */
    public Path getPath() {
        return propertyPath;
    }

    /**
     * Sets the full path.
     * @param newPath Takes in a Path object and sets it.
     */
    public void setPath(Path newPath) {
        // The duplicate flag is not cleared here; validateVisibleProperties is expected to
        // recompute it across all properties.
        propertyPath = newPath;
        editor.setIsModified();

        // Next validate this singly ...
        validateThisSingly();
        editor.validateVisibleProperties();  // Update the UI Lists

        // Next notify the editor
        editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.METRIC_PROPERTY_CHANGE);
    }

    /**
     * Gets details about this MetricProperty for UI to show to user.
     * @return A String representing this object.
     */
    public String getDetails() {
        return "Default Value: '" + metricDefaultValue + "'  Path: " + propertyPath.toString();
    }

    /**
     * This method returns true if this EditorMetricProperty has duplicates
     * @return true if has duplicates
     */
    public boolean hasDuplicates() {
        return hasDuplicate;
    }

    /**
     * Validates the path of this object alone, then refreshes the cached toString.
     */
    void validateThisSingly() {
        isValidPath = editor.isValidPath(propertyPath);
        updateToString();
    }

    /**
     * This method is only to be used by the MicroblockDefinitionEditor
     */
    void clearDuplicateFlags() {
        hasDuplicate = false;
    }

    /**
     * This method checks otherMetricProperty against this object and marks
     * both as duplicates if they have the same path.
     * @param otherMetricProperty The other EditorMetricProperty to test against this one.
     */
    void checkForDuplicates(EditorMetricProperty otherMetricProperty) {
        // Without this check an object compared with itself would always be marked as a duplicate.
        if (otherMetricProperty == this)
            return;

        // Only the path counts; two properties with different default values but the same path are
        // still duplicates.
        if (propertyPath != null && propertyPath.equals(otherMetricProperty.propertyPath)) {
            otherMetricProperty.hasDuplicate = true;
            this.hasDuplicate = true;
        }

        // Both strings are rebuilt because either object's duplicate flag may have just changed.
        otherMetricProperty.updateToString();
        updateToString();
    }

    private void updateToString() {
        StringBuffer result = new StringBuffer();

        if (hasDuplicate)
            result.append("[Duplicate] ");
        if (!isValidPath)
            result.append("[Invalid Path] ");

        result.append("Property: '");
        // Only the last node name is shown, so two entries with different full paths can look the
        // same in the list.
        result.append(PathInstance.getLastNodeReferenceName(propertyPath));

        result.append("'  Default Metric Value: '");
        result.append(metricDefaultValue);
        result.append("'");

        toString = result.toString();
    }
}
