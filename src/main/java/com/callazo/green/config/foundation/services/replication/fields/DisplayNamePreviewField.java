package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.config.foundation.properties.fields.advanced.DisplayNameField;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * This {@link EditorField} displays a preview of what the display name will look like after the replication
 * has been executed. This field handles two cases, if the starting field is a letter or a number.
 * </p>
 * <p>
 * The replication dialog has multiple preview panels. isFirstPreview describes if this panel corresponds
 * to the first node being replicated. This field provides a preview that is dependent on
 * whether the field is representing the first or last node in the sequence of nodes that are being replicated.
 * In practical terms, if the first node being replicated is 90 and the last 95, then the first preview
 * will display 90, and the second preview panel will display a number based on the number of times a
 * Node is being replicated.
 * </p>
 * <p>
 * isIncreasingField is a field that lets people swap if the name is increasing or decreasing. If the user
 * wants the numbers to go down, the order the previews are generated is flipped. Therefore if the user wanted
 * to go from 95 to 90 then the first preview would display the preview for node 90 and the second preview will display 95.
 * </p>
 */
public class DisplayNamePreviewField extends DisplayNameField implements EditorField.EditorFieldValueChangeObserver {

    private boolean isFirstPreview;
    private ReplicationDisplayNameField replicationDisplayNameField;
    private StartingCharacterField startingCharacterField;
    private NumberOfTimesToReplicateField numberOfTimesToReplicateField;
    private IsIncreasingField isIncreasingField;

    /**
     * @param isFirstPreview                 True if this preview shows the first replicated node.
     * @param replicationDisplayNameField    Object providing replicated results.
     * @param startingCharacterField         The letter or number the replication starts from.
     * @param numberOfTimesToReplicateField  Used to calculate the previews that are not isFirstPreview.
     * @param isIncreasingField              Flips isFirstPreview when it is false so that if the user increases or decreases then the
     *                                       index of the Node that is being represented can swap.
     */
    public DisplayNamePreviewField(boolean isFirstPreview,
                                   ReplicationDisplayNameField replicationDisplayNameField,
                                   StartingCharacterField startingCharacterField,
                                   NumberOfTimesToReplicateField numberOfTimesToReplicateField,
                                   IsIncreasingField isIncreasingField) {
        // Registers as an observer of all four inputs so changing the starting character, count,
        // direction or name pattern refreshes the preview.
        super(false);

        this.isFirstPreview = isFirstPreview;
        this.replicationDisplayNameField = replicationDisplayNameField;
        this.startingCharacterField = startingCharacterField;
        this.numberOfTimesToReplicateField = numberOfTimesToReplicateField;
        this.isIncreasingField = isIncreasingField;

        replicationDisplayNameField.addEditorFieldValueChangeObserver(this);
        startingCharacterField.addEditorFieldValueChangeObserver(this);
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
     * The error is reassigned on every update so a previously shown error clears once the inputs
     * become valid again.
     */
    private void updateValue() {
        ValueAndError value = determineCurrentValue();
        setValueInternal(value.getValue(), false);
        error = value.getError();
    }

    /**
     * Numeric and letter starting characters follow separate paths because letters advance by
     * character code and numbers by integer value.
     */
    private ValueAndError determineCurrentValue() {
        return startingCharacterField.isNumber() ? determineNumericValue() : determineLetterValue();
    }

    /**
     * With an empty starting character the index stays at character 0 and that value is passed on
     * to the replicated result.
     */
    private ValueAndError determineLetterValue() {
        char replicationIndex = 0;

        if(!StringUtils.isEmpty(startingCharacterField.getValue())) {
            replicationIndex = startingCharacterField.getValue().charAt(0);
            char startingLetter = startingCharacterField.getValue().charAt(0);
            if(ReferenceNamePreviewField.isFirstPreview(isFirstPreview, isIncreasingField)) {
                replicationIndex = startingLetter;
            }
            else {
                // Letters advance by code point, e.g. start 'a' with count 3 gives 'c'; a large
                // count can run past 'z' into other characters.
                replicationIndex += numberOfTimesToReplicateField.getNumericValue() - 1;
            }
        }

        return replicationDisplayNameField.getReplicatedResult(new StartingCharacterFieldValue(replicationIndex));
    }

    private ValueAndError determineNumericValue() {
        int replicationIndex;

        // This path relies on isNumber() having confirmed the value is numeric; otherwise parseInt
        // throws.
        int startingNumber = Integer.parseInt(startingCharacterField.getValue());

        // Uses the shared direction rule from ReferenceNamePreviewField so all preview fields swap
        // first and last consistently.
        if(ReferenceNamePreviewField.isFirstPreview(isFirstPreview, isIncreasingField)) {
            replicationIndex = startingNumber;
        }
        else {
            replicationIndex = numberOfTimesToReplicateField.getNumericValue() + startingNumber - 1;
        }

        return replicationDisplayNameField.getReplicatedResult(new StartingCharacterFieldValue(replicationIndex));
    }
}
