package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.config.foundation.properties.fields.device.DeviceInstanceField;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * <p>
 *     This {@link EditorField} displays a preview of what the device instance will look like after the replication
 *     has been executed. See {@link DisplayNamePreviewField} for more information about how previews work.
 * </p>
 * <p>
 *     If the replication device instance field is empty, the starting number defaults to 0.
 * </p>
 *
 * @see DisplayNamePreviewField
 */
public class DeviceInstancePreviewField extends DeviceInstanceField implements EditorField.EditorFieldValueChangeObserver {

    private boolean isFirstPreview;
    private ReplicationDeviceInstanceField replicationDeviceInstanceField;
    private NumberOfTimesToReplicateField numberOfTimesToReplicateField;
    private IsIncreasingField isIncreasingField;

    /**
     *
     * @param isFirstPreview True if this preview shows the first replicated node.
     * @param replicationDeviceInstanceField Object providing replicated results.
     * @param numberOfTimesToReplicateField Used to calculate previews that are not isFirstPreview.
     * @param isIncreasingField Flips isFirstPreview when it is set to false.
     */
    public DeviceInstancePreviewField(boolean isFirstPreview,
                                      ReplicationDeviceInstanceField replicationDeviceInstanceField,
                                      NumberOfTimesToReplicateField numberOfTimesToReplicateField,
                                      IsIncreasingField isIncreasingField) {
        // The preview is read-only from the dialog's point of view; its value is recomputed from
        // the observed fields rather than typed in.
        super(false, true);

        this.isFirstPreview = isFirstPreview;
        this.replicationDeviceInstanceField = replicationDeviceInstanceField;
        this.numberOfTimesToReplicateField = numberOfTimesToReplicateField;
        this.isIncreasingField = isIncreasingField;

        // Registering on all three inputs means any edit to the starting instance, count or
        // direction recomputes the preview immediately.
        replicationDeviceInstanceField.addEditorFieldValueChangeObserver(this);
        numberOfTimesToReplicateField.addEditorFieldValueChangeObserver(this);
        isIncreasingField.addEditorFieldValueChangeObserver(this);

    }

    /**
     * The initial value and error come from the same computation used on later changes, so the
     * first display matches subsequent updates.
     */
    public void initialize(PropertiesEditor propertiesEditor) {
        ValueAndError value = determineCurrentValue();
        super.initialize(value.getValue(), propertiesEditor);
        error = value.getError();
    }

    @Override
    public void valueChanged() {
        updateValue();
    }

    @Override
    public boolean setValue(String value) {
        //We have to return false here because this field does not indicate a change back to the replication dialog fields
        return false;
    }

    private void updateValue() {
        ValueAndError value = determineCurrentValue();
        setValueInternal(value.getValue(), false);
        error = value.getError();
    }

    /**
     * Empty starting instance is treated as 0; a non-empty non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    private ValueAndError determineCurrentValue() {
        //See DisplayNamePreviewField for a more complete run-down of how this works.

        int replicationIndex;
        int startingNumber;

        if(!replicationDeviceInstanceField.getValue().isEmpty()) {
            startingNumber = Integer.parseInt(replicationDeviceInstanceField.getValue());
        }
        else {
            startingNumber = 0;
        }

        if(isFirstPreview(isFirstPreview, isIncreasingField)) {
            replicationIndex = startingNumber;
        }
        else {
            // Last node index is start plus count minus one, e.g. start 90 and count 6 gives 95.
            replicationIndex = numberOfTimesToReplicateField.getNumericValue() + startingNumber - 1;
        }

        return replicationDeviceInstanceField.getReplicatedResult(replicationIndex, true);
    }


    /**
     * When increasing is false the first and last previews swap, so the panel created as first
     * shows the last index and vice versa.
     */
    static boolean isFirstPreview(boolean wasOriginallyDesignatedAsFirstPreview,
                                         IsIncreasingField isIncreasingField) {
        if(isIncreasingField.getValue()) {
            return wasOriginallyDesignatedAsFirstPreview;
        }
        else {
            return !wasOriginallyDesignatedAsFirstPreview;
        }
    }
}
