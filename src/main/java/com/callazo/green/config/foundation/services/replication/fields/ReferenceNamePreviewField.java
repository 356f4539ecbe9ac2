package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.advanced.ReferenceNameField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 *     This {@link EditorField} displays a preview of what the reference name will look like after the replication
 *     has been executed. The preview makes its own determination of what the next ReferenceName is going to be.
 *     See {@link DisplayNamePreviewField} for a more in depth discussion of how these work.
 * </p>
 *
 * @see DisplayNamePreviewField
 */
public class ReferenceNamePreviewField extends ReferenceNameField implements EditorField.EditorFieldValueChangeObserver {

    private boolean isFirstPreview;
    private ReplicationReferenceNameField replicationReferenceNameField;
    private StartingCharacterField startingCharacterField;
    private NumberOfTimesToReplicateField numberOfTimesToReplicateField;
    private IsIncreasingField isIncreasingField;

    /**
     * Observes the reference name pattern, starting character, count and direction so any change
     * recomputes the preview.
     */
    public ReferenceNamePreviewField(boolean isFirstPreview,
                                     ReplicationReferenceNameField replicationReferenceNameField,
                                     StartingCharacterField startingCharacterField,
                                     NumberOfTimesToReplicateField numberOfTimesToReplicateField,
                                     IsIncreasingField isIncreasingField) {
        super(false);

        this.isFirstPreview = isFirstPreview;
        this.replicationReferenceNameField = replicationReferenceNameField;
        this.startingCharacterField = startingCharacterField;
        this.numberOfTimesToReplicateField = numberOfTimesToReplicateField;
        this.isIncreasingField = isIncreasingField;

        replicationReferenceNameField.addEditorFieldValueChangeObserver(this);
        startingCharacterField.addEditorFieldValueChangeObserver(this);
        numberOfTimesToReplicateField.addEditorFieldValueChangeObserver(this);
        isIncreasingField.addEditorFieldValueChangeObserver(this);

    }

    /**
     * Field name used by ReferenceNameField to label this preview.
     */
    protected String getFieldName() {
        return "Reference Name";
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

    private void updateValue() {
        ValueAndError value = determineCurrentValue();
        setValueInternal(value.getValue(), false);
        error = value.getError();
    }

    private ValueAndError determineCurrentValue() {
        return startingCharacterField.isNumber() ? determineNumericValue() : determineLetterValue();
    }

    /**
     * This path relies on isNumber() having confirmed the value is numeric; otherwise parseInt
     * throws.
     */
    private ValueAndError determineNumericValue() {
        int replicationIndex;

        int startingNumber = Integer.parseInt(startingCharacterField.getValue());

        if(isFirstPreview(isFirstPreview, isIncreasingField)) {
            replicationIndex = startingNumber;
        }
        else {
            replicationIndex = numberOfTimesToReplicateField.getNumericValue() + startingNumber - 1;
        }

        // The null node reference and true preview flag keep this a display-only computation.
        return replicationReferenceNameField.getReplicatedResult(new StartingCharacterFieldValue(replicationIndex), null, true);
    }

    private ValueAndError determineLetterValue() {
        if(!StringUtils.isEmpty(startingCharacterField.getValue())) {
            char replicationIndex = startingCharacterField.getValue().charAt(0);

            // In the last-node case the letter is advanced by count minus one, e.g. 'B' with count
            // 4 becomes 'E' and is then lowered to 'e'.
            if(!isFirstPreview(isFirstPreview, isIncreasingField)) {
                replicationIndex += numberOfTimesToReplicateField.getNumericValue() - 1;
            }

            //This turns the result to lowercase so that all changed characters are also displayed in lowercase.
            replicationIndex = Character.toLowerCase(replicationIndex);

            return replicationReferenceNameField.getReplicatedResult(new StartingCharacterFieldValue(replicationIndex), null, true);
        }

        // With no starting character the default StartingCharacterFieldValue is used.
        return replicationReferenceNameField.getReplicatedResult(new StartingCharacterFieldValue(), null, true);
    }


    //If isIncreasing is set to true, the original designation is returned unchanged. If it is set to false,
    //the first and last previews swap, so the opposite designation is returned.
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
