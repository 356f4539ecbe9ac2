/*
 * Shows BigDecimal values without exponent or trailing zeros and passes any other value to the
 * default rendering.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import java.math.BigDecimal;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a decimal table value right-aligned in plain notation (no exponent, no trailing zeros).
 */
public class DecimalValueRenderer extends DefaultTableCellRenderer
{
    public DecimalValueRenderer()
    {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    protected void setValue(Object value)
    {
        if (value instanceof BigDecimal)
        {
            BigDecimal decimal = (BigDecimal) value;
            // For example 1.2500 shows as 1.25 and 1E+3 as 1000; zero of any scale shows as "0".
            setText(decimal.signum() == 0 ? "0" : decimal.stripTrailingZeros().toPlainString());
        }
        else
        {
            super.setValue(value);
        }
    }
}
