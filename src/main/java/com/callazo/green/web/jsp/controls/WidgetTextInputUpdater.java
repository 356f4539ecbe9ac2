/*
 * Emits one JavaScript statement that pushes an association's latest value into a text-input
 * widget on the page. The statement passes the raw value and a display string: the raw value is
 * formatted through an optional ValueFormatter, and "?" is shown when there is nothing to display.
 * The input flag is set beforehand and is written as the call's last argument. Values coming back
 * from the page are passed through unchanged.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.io.IOException;
import java.io.Writer;

public class WidgetTextInputUpdater extends AbstractUpdater
{
    /**
     * Optional; while null the raw last value is used as the display string as is.
     */
    private ValueFormatter formatter;
    /**
     * Written as the literal true or false in the generated call; false unless setInput is called.
     */
    private boolean input = false;

    public void generateUpdateCode(Association assoc, Writer writer) throws CJDataValueException
    {
        // The association must be single-valued; any other Association type fails this cast with a
        // ClassCastException.
        SingleValuedAssociation primAssoc = (SingleValuedAssociation) assoc;
        String displayValue;
        if (formatter == null)
        {
            displayValue = primAssoc.getLastValue();
        }
        else
        {
            displayValue = formatter.toDisplayString(primAssoc.getLastValue());
        }

        // Only the display argument falls back to "?"; the raw-value argument below is still
        // written as JavaScript null when there is no last value.
        if (displayValue == null)
            displayValue = "?";

        try
        {
            // Example: association a1, updater u1, last value abc, no formatter, input false gives
            // a new line followed by window.updateWidgetTextInput("a1", "u1", "abc", "abc",false);
            // and the two ids are written without passing through CJIO.js.
            writer.write("\nwindow.updateWidgetTextInput(\"");
            writer.write(assoc.getId());
            writer.write("\", \"");
            writer.write(getId());
            writer.write("\", ");
            if (primAssoc.getLastValue() == null)
            {
                writer.write("null");
            }
            else
            {
                writer.write("\"");
                writer.write(CJIO.js(primAssoc.getLastValue()));
                writer.write("\"");
            }
            writer.write(", \"");
            writer.write(CJIO.js(displayValue));
            writer.write("\",");
            writer.write(String.valueOf(input));
            writer.write(");");
        }
        catch (IOException ex)
        {
            // The IOException is kept only as text in the message, not as a chained cause.
            throw new CJDataValueException("Could not write to the writer provided: " + ex);
        }
    }

    /**
     * Identity: the page value reaches the core exactly as received.
     */
    public String formatValueForCore(String value) throws CJDataValueException
    {
        return value;
    }

    public void setFormatter(ValueFormatter valFormatter)
    {
        this.formatter = valFormatter;
    }

    public ValueFormatter getFormatter()
    {
        return this.formatter;
    }

    public boolean isInput()
    {
        return input;
    }

    public void setInput(boolean input)
    {
        this.input = input;
    }
}
