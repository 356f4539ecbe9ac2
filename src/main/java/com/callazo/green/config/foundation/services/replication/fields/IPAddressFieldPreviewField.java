package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.config.foundation.properties.fields.advanced.IPAddressEditorField;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * <p>
 *     This {@link EditorField} displays a preview of what the IP address will look like after the replication
 *     has been executed. See {@link DisplayNamePreviewField} for more information about how previews work.
 * </p>
 *
 * @see DisplayNamePreviewField
 */
public class IPAddressFieldPreviewField extends IPAddressEditorField implements EditorField.EditorFieldValueChangeObserver{

    private boolean isFirstPreview;
    private ReplicationDeviceIPAddressFullySpecifiedField ipAddressFullySpecifiedField;
    private StartingNumberField startingNumberField;
    private NumberOfTimesToReplicateField numberOfTimesToReplicateField;
    private IsIncreasingField isIncreasingField;

    /**
     *
     * @param isFirstPreview True if this preview shows the first replicated node.
     * @param ipAddressFullySpecifiedField Object providing the replicated results through getReplicatedResult().
     * @param startingNumberField The Object that has a number that will be used for the first preview.
     * @param numberOfTimesToReplicateField The Object that has a number that will be used for the second preview.
     * @param isIncreasingField Since isFirstPreview can be swapped by this Object it dictates which of the preview numbers
     *                          are the starting which are the last node.
     */
    public IPAddressFieldPreviewField(boolean isFirstPreview,
                                   ReplicationDeviceIPAddressFullySpecifiedField ipAddressFullySpecifiedField,
                                   StartingNumberField startingNumberField,
                                   NumberOfTimesToReplicateField numberOfTimesToReplicateField,
                                   IsIncreasingField isIncreasingField) {
        // Constructed as a read-only preview labelled "IP Address"; the remaining flag is
        // interpreted by IPAddressEditorField.
        super(false, "IP Address", true);

        this.isFirstPreview = isFirstPreview;
        this.ipAddressFullySpecifiedField = ipAddressFullySpecifiedField;
        this.startingNumberField = startingNumberField;
        this.numberOfTimesToReplicateField = numberOfTimesToReplicateField;
        this.isIncreasingField = isIncreasingField;

        ipAddressFullySpecifiedField.addEditorFieldValueChangeObserver(this);
        startingNumberField.addEditorFieldValueChangeObserver(this);
        numberOfTimesToReplicateField.addEditorFieldValueChangeObserver(this);
        isIncreasingField.addEditorFieldValueChangeObserver(this);
    }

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

    /**
     * Unlike the other previews, the error from the recomputed value is not stored here, so only
     * the value changes after initialization.
     */
    private void updateValue() {
        ValueAndError value = determineCurrentValue();
        setValueInternal(value.getValue(), false);
    }

    private ValueAndError determineCurrentValue() {
        int replicationIndex;

        int startingNumber = startingNumberField.getNumericValue();

        if(ReferenceNamePreviewField.isFirstPreview(isFirstPreview, isIncreasingField)) {
            replicationIndex = startingNumber;
        }
        else {
            // Same arithmetic as the other previews: start 10 and count 5 gives a last wildcard
            // value of 14.
            replicationIndex = numberOfTimesToReplicateField.getNumericValue() + startingNumber - 1;
        }

        // Passing true as isPreview skips the uniqueness check, so no node reference is needed and
        // null is passed.
        return ipAddressFullySpecifiedField.getReplicatedResult(replicationIndex, true, null);
    }

}
