package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import org.jdom.Element;

/**
 * A DifferenceHandler which other DifferenceHandlers can use to handle otherwise-unknown differences.
 */
public class CommonEquipmentDifferenceHandler
{
    /**
     * Checks for a DifferenceLevel for a difference between two values.
     * @param experimentalValue the experimental value
     * @param controlValue the control value
     * @param controlElement the control element holding the value
     * @return the DifferenceLevel for the difference
     */
    public DifferenceLevel checkDifferenceLevel(String experimentalValue, String controlValue, Element controlElement)
    {
        // Only PID gain and bias values are recognised; every other difference comes back as
        // UnknownDifference, so callers treat this as a fallback check.
        DifferenceLevel differenceLevel = checkDifferenceLevelForPIDRationalValues(experimentalValue, controlValue, controlElement);
        return differenceLevel;
    }

    /**
     * Looks for the specific case that might show an ignorable difference.
     * PID values (P, I and D gains and bias) may be written in different numeric representations.
     *
     * This function will determine if the 2 values are truly different or not. If they both represent
     * the same number (regardless of representation), then the difference will be marked as ignorable.
     * If it does not appear that the difference is in a P, I or D term or Bias,
     * then the 'unknown difference' level will be returned.
     *
     * @param experimentalValue the experimental value
     * @param controlValue the control value
     * @param controlElement the control element holding the value
     * @return the DifferenceLevel for the difference
     */
    private DifferenceLevel checkDifferenceLevelForPIDRationalValues( String experimentalValue, String controlValue, Element controlElement) 
    {
        String expression = controlElement.getAttributeValue("expression");
        if (expression != null) {
            expression = expression.toLowerCase();
            // The expression was lower-cased first, so "P_Gain" and "p_gain" both match; other
            // names fall through to UnknownDifference.
            boolean affectedExpression = expression.equals("p_gain") || expression.equals("i_gain") || expression.equals("d_gain") || expression.equals("bias");
            if (affectedExpression == true) {
                // Parsing throws NumberFormatException when either value is not numeric, or
                // NullPointerException when it is null; either is treated as an unknown difference.
                Double controlDouble;
                Double experimentalDouble;
                try {
                    controlDouble = Double.parseDouble(controlValue);
                    experimentalDouble = Double.parseDouble(experimentalValue);
                } catch (NumberFormatException e) {
                    return DifferenceLevel.UnknownDifference;
                } catch (NullPointerException e) {
                    return DifferenceLevel.UnknownDifference;
                }
                // Double.equals compares bit patterns, so "1.0" and "1" or "1e0" match, while 0.0
                // and -0.0 do not and NaN matches NaN.
                if (controlDouble.equals(experimentalDouble)) {
                    // They are equal, but represented differently.
                    return DifferenceLevel.IgnoredDifference;
                }
            }
        }
        return DifferenceLevel.UnknownDifference;
    }
}
