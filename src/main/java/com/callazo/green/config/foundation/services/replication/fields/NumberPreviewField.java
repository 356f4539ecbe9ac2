/*
 * Text field that shows the number one end of a replication range will receive, recomputed
 * whenever the starting number, the replication count, the direction flag or the optional enable
 * flag changes. Each of those fields notifies this one through valueChanged, which rebuilds the
 * text from all of them and stores it with setValueInternal. Whether this field shows the start or
 * the end goes through ReferenceNamePreviewField.isFirstPreview, so a false direction flag swaps
 * the two previews. When an enable flag is present and false, the preview shows a dash and
 * validation passes.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * This class is used if we are expecting to handle just a number for the preview panel.
 *
 * <p>
 *     This {@link EditorField} displays a preview of what the number will look like after the replication
 *     has been executed. See {@link DisplayNamePreviewField} for a more in depth discussion of how these work.
 * </p>
 *
 * @see DisplayNamePreviewField
 */
public class NumberPreviewField extends AbstractTextEditorField implements EditorField.EditorFieldValueChangeObserver {

    /**
     * Inclusive bounds, checked by validate and quoted in its error message.
     */
    private int minimumAllowed;
    private int maximumAllowed;

    private boolean isFirstPreview;
    private StartingNumberField startingNumberField;
    private NumberOfTimesToReplicateField numberOfTimesToReplicateField;
    private IsIncreasingField isIncreasingField;

    //This field decides whether this specific field is enabled or disabled. If null, then it is always enabled.
    private BooleanEditorField isEnabledField;

    /**
     * Constructor without an enable flag, so the dash and the skipped validation never apply.
     */
    public NumberPreviewField(int minimumAllowed, int maximumAllowed,
                              boolean isFirstPreview,
                              StartingNumberField startingNumberField,
                              NumberOfTimesToReplicateField numberOfTimesToReplicateField,
                              IsIncreasingField isIncreasingField) {
        this(minimumAllowed, maximumAllowed, isFirstPreview, startingNumberField, numberOfTimesToReplicateField,
                isIncreasingField, null);
    }

    public NumberPreviewField(int minimumAllowed, int maximumAllowed,
                              boolean isFirstPreview,
                              StartingNumberField startingNumberField,
                              NumberOfTimesToReplicateField numberOfTimesToReplicateField,
                              IsIncreasingField isIncreasingField,
                              BooleanEditorField isEnabledField) {
        super(false);

        this.maximumAllowed = maximumAllowed;
        this.minimumAllowed = minimumAllowed;
        this.isFirstPreview = isFirstPreview;
        this.startingNumberField = startingNumberField;
        this.numberOfTimesToReplicateField = numberOfTimesToReplicateField;
        this.isIncreasingField = isIncreasingField;
        this.isEnabledField = isEnabledField;


        // Observing every source field keeps the preview current, and each notification recomputes
        // from all of them, not just the field that fired.
        startingNumberField.addEditorFieldValueChangeObserver(this);
        numberOfTimesToReplicateField.addEditorFieldValueChangeObserver(this);
        isIncreasingField.addEditorFieldValueChangeObserver(this);

        // The enable flag is optional, so it is observed only when supplied.
        if(isEnabledField != null) {
            isEnabledField.addEditorFieldValueChangeObserver(this);
        }
    }

    public EditorFieldError validate(String number) {

        // A disabled preview holds "-", which would fail parsing below, so validation is skipped
        // entirely.
        if(isEnabledField != null && !isEnabledField.getValue()) {
            return null;
        }

        int replicationIndex = 0;

        try {
            // Empty or non-numeric text and numbers beyond the int range all throw here and get
            // the same message as out-of-range values.
            replicationIndex = Integer.parseInt(number);
        }
        catch (NumberFormatException e) {
            return new BasicEditorFieldError(generateErrorMessage());
        }

        if(replicationIndex < minimumAllowed || replicationIndex > maximumAllowed) {
            return new BasicEditorFieldError(generateErrorMessage());
        }

        return null;
    }

    private String generateErrorMessage() {
        return "Invalid value. Must be between, and including, " + minimumAllowed + " to " + maximumAllowed + ".";
    }


    /**
     * Only digits pass this check, so a minus sign or spaces do not.
     */
    public boolean isValidCharacter(char c) {
        return Character.isDigit(c);
    }

    public void initialize(PropertiesEditor propertiesEditor) {
        String value = determineCurrentValue();
        super.initialize(value, propertiesEditor);
    }

    @Override
    public void valueChanged() {
        updateValue();
    }

    /**
     * Returns false without storing the value, so text arriving here never replaces the computed
     * preview.
     */
    @Override
    public boolean setValue(String value) {
        //We have to return false here because this field does not indicate a change back to the replication dialog fields
        return false;
    }

    private void updateValue() {
        String value = determineCurrentValue();
        setValueInternal(value, false);
    }

    /**
     * Example with starting number 5 and 10 replications: the first preview shows 5 and the other
     * shows 5 + 10 - 1 = 14; with the direction flag false the results swap, so the first preview
     * shows 14.
     */
    private String determineCurrentValue() {

        if(isEnabledField != null && !isEnabledField.getValue()) {
            return "-";
        }

        int replicationIndex;

        int startingNumber = startingNumberField.getNumericValue();

        if(ReferenceNamePreviewField.isFirstPreview(isFirstPreview, isIncreasingField)) {
            replicationIndex = startingNumber;
        }
        else {
            // The minus one makes the range include its start, so n replications cover start
            // through start + n - 1.
            replicationIndex = numberOfTimesToReplicateField.getNumericValue() + startingNumber - 1;
        }

        return Integer.toString(replicationIndex);
    }
}
