package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.formatters.MinSecFormatter;

import java.io.IOException;
import java.io.Writer;

/**
 * Updates a minutes/seconds control on the client.
 */
public class MinSecUpdater extends AbstractUpdater {
    private MinSecFormatter formatter;

    /**
     * Generates code to be sent to the client. The generated code in this updater
     * is a function call, call window.updateMinSecInput(associationid, controlid, value, hour-string, minute-string, second-string).
     *
     * @param assoc the association which has the updated value.
     * @param writer the output writer.
     * @throws CJDataValueException if it cannot write to the output writer.
     */
    @Override
    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException {
        final SingleValuedAssociation primAssoc = (SingleValuedAssociation) assoc;
        String hourValue = null;
        String minuteValue = null;
        String secondValue = null;

        // Without a formatter the hour, minute and second arguments stay null and are written as
        // the literal null, so the client call still gets all six arguments.
        if (formatter != null) {

            String value = primAssoc.getLastValue();
            // Hours and seconds are only sent when the formatter shows them; otherwise that
            // argument is written as null. Minutes are always sent when a formatter is set.
            if(formatter.hasHours()) {
                // A missing value is shown as a quoted "?" in each part, while the master value
                // below becomes a bare null.
                if(value == null) {
                    hourValue = "\"?\"";
                } else {
                    hourValue = "\"" + CJIO.js(formatter.getHoursString(value)) + "\"";
                }
            }
            if(value == null) {
                minuteValue = "\"?\"";
            } else {
                minuteValue = "\"" + CJIO.js(formatter.getMinutesString(value)) + "\"";
            }
            if(formatter.hasSeconds()) {
                if(value == null) {
                    secondValue = "\"?\"";
                } else {
                    secondValue = "\"" + CJIO.js(formatter.getSecondsString(value)) + "\"";
                }
            }
        }
        // The raw value is sent alongside the split parts so the client keeps the unformatted
        // value; a null value is written as a JavaScript null, not as a string.
        String masterValue = null;
        if(primAssoc.getLastValue() == null) {
            masterValue = "null";
        } else {
            masterValue = "\"" + CJIO.js(primAssoc.getLastValue()) + "\"";
        }
        try {
            // Each string argument is escaped with CJIO.js and wrapped in double quotes; the ids
            // are written without escaping.
            writer.write("\n\r" + "window.updateMinSecInput(\"" + assoc.getId() + "\", \"" + getId() + "\", "
                        + masterValue + ", " + hourValue + ", " + minuteValue + ", " + secondValue + ");");
        } catch (IOException ex) {
            throw new CJDataValueException("Could not write to the writer provided: " + ex);
        }
    }

    /**
     * Returns the given value (no formatting needed at core).
     *
     * @param value the value to format.
     * @return the given value (no formatting needed at core).
     * @throws CJDataValueException if the formattedValue cannot be converted to a local value.
     */
    @Override
    public String formatValueForCore(String value) throws CJDataValueException {
        return value;
    }

    /**
     * Sets the formatter to be used by this updater.
     *
     * @param valFormatter the formatter to be used by this updater.
     */
    public void setFormatter(MinSecFormatter valFormatter) {
        formatter = valFormatter;
    }

    /**
     * Gets the value formatter to use when updating the client controls.
     *
     * @return the value formatter to use when updating the client controls.
     */
    public MinSecFormatter getFormatter() {
        return formatter;
    }
}
