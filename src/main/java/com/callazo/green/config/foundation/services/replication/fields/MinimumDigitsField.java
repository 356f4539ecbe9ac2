/*
 * Numeric field that accepts a digit count from 0 to 10 and uses it to zero-pad replication
 * numbers.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;

import java.text.NumberFormat;

public class MinimumDigitsField extends AbstractNumberEditorField {
    public MinimumDigitsField() {
        super(true);
    }

    public EditorFieldError validate(String value) {
        if(value == null || "".equals(value.trim())) {
            return new BasicEditorFieldError("Must be a number between 0 and 10");
        }

        try {
            // Text with surrounding spaces passes the emptiness check above but still throws here,
            // so it gets the invalid-number error.
            int digits = Integer.parseInt(value);
            if(digits < 0 || digits > 10) {
                return new BasicEditorFieldError("Must be a number between 0 and 10");
            }
        }
        catch (NumberFormatException e) {
            return new BasicEditorFieldError("Not a valid number");
        }

        return null;
    }

    /**
     * Pads the iteration to at least getNumericValue() digits with no grouping separators, e.g. a
     * value of 3 and iteration 7 give 007, while 12345 stays 12345 rather than 12,345.
     */
    public String getReplicatedResult(int iteration) {
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setMinimumIntegerDigits(getNumericValue());
        format.setGroupingUsed(false);
        return format.format(iteration);
    }

}
