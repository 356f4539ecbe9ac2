/*
 * Formats a display-resolution value so leading zeros are dropped but the decimal digits keep
 * exactly the text the user entered. It registers itself under "display_resolution". process
 * parses the value as a float and takes the integer part from the float's plain decimal form. It
 * then appends everything from the original text's last dot onward. validate checks only that the
 * property's value parses as a float and that no operation properties are given.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DisplayResolutionOperation implements CompilerOperation {

    // register self
    public DisplayResolutionOperation(Map<String, CompilerOperation> compilerOperations) {
        compilerOperations.put(getID(), this);
    }

    @Override
    public String process(Microblock microblock, CompiledProperty compiledProperty, String val, ValueSetIdentifier id,
                          ChoiceLord choiceLord) {

        String formattedValue = val;

        try {
            // The float is parsed only to normalize the integer part. The decimal digits are taken
            // from val itself.
            float f = Float.parseFloat(val);
            // Float.toString can give exponent form, such as "1.0E10" for large values. Passing it
            // through BigDecimal.toPlainString gives "10000000000", so the integer cut below sees
            // real digits.
            formattedValue = new BigDecimal(Float.toString(f)).toPlainString();
            formattedValue = addIntegerValue(formattedValue);
            // Using the original val keeps trailing zeros. For example, "007.500" parses to 7.5,
            // the integer part is "7", and ".500" is appended to give "7.500". Likewise "-0.50"
            // gives "-0.50".
            formattedValue = addDecimalValue(val, formattedValue);
        } catch (NumberFormatException e) {
            // if the value isn't valid then don't try to format it
            e.printStackTrace();
        }

        return formattedValue;
    }

    /**
     * Expects plain form; an exponent form, e.g. 1.0E10, cut at the dot would keep
     * only "1".
     */
    private String addIntegerValue(String formattedValue) {
        int decIndex = formattedValue.indexOf('.');
        if (decIndex < 0) {
            // there is no decimal character so use the entire string
            decIndex = formattedValue.length();
        }
        formattedValue = formattedValue.substring(0, decIndex);
        return formattedValue;
    }

    private String addDecimalValue(String val, String formattedValue) {
        int valDecIndex = val.lastIndexOf('.');
        // A value with no dot, such as "0042", gets only the integer part, "42".
        if (valDecIndex >= 0) {
            formattedValue += val.substring(valDecIndex, val.length());
        }
        return formattedValue;
    }

    @Override
    public boolean nullIsLegalProcessReturnValue() {
        // null is NOT ok here
        return false;
    }

    @Override
    public String getID() {
        return "display_resolution";
    }

    @Override
    public String validate(Evaluator microblock, Path pathToPropertyToRetrieve, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression) {
        String simpleErrorString;

        // array should be null or empty for this operation
        if (compilerOperationProperties != null && !compilerOperationProperties.isEmpty()) {
            simpleErrorString = "Compiler operation properties are not used";
            return simpleErrorString;
        }

        // Unlike the other operations, the hint is not checked here, so any hint is accepted.
        String val = microblock.evaluateTextValue(pathToPropertyToRetrieve, valueSetIdentifier);
        if (val == null) {
            return "Value at property must be a float value.";
        }

        try {
            Float.parseFloat(val);
            return null;
        } catch (NumberFormatException e)
        { return "Value at property must be a float value."; }
    }

    @Override
    public String getInstructions() {
        return "This is used to 'fix up' a display resolution to strip leading zeros, but keep trailing ones.";
    }

    @Override
    public String toString() {
        return "Display Resolution";
    }
}
