/*
 * Provides a numeric editor field for a replication start value, bounded by limits fixed at
 * construction. validate range-checks the typed text against those limits.
 * getWildcardReplacementValue adds a copy's index to the stored number.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;

public class StartingNumberField extends AbstractNumberEditorField {

    private int minimumAllowed;
    private int maximumAllowed;

    public StartingNumberField(int minimumAllowed, int maximumAllowed) {
        super(true);
        this.minimumAllowed = minimumAllowed;
        this.maximumAllowed = maximumAllowed;
    }

    @Override
    public EditorFieldError validate(String value) {
        // Null or whitespace-only text gets the range message rather than a parse error.
        if (value == null || "".equals(value.trim())) {
            return new BasicEditorFieldError("Must be a number between " + minimumAllowed + " and " + maximumAllowed);
        } else {
            try {
                // Parsing as a double means "12.5" within the bounds passes validation. With
                // bounds 1 and 100, both "0" and "101" fail.
                double intValue = Double.parseDouble(value);
                if (intValue > maximumAllowed || intValue < minimumAllowed) {
                    return new BasicEditorFieldError("Must be a number between " + minimumAllowed + " and " + maximumAllowed);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return new BasicEditorFieldError("Not a valid number");
            }
            return null;
        }
    }

    /**
     * For example, a start of 10 and index 3 give 13; the sum is not checked against the bounds.
     */
    public int getWildcardReplacementValue(int indexOfReplication) {
        int startingValue = getNumericValue();
        return startingValue + indexOfReplication;
    }
}
