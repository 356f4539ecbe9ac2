/*
 * Writes a decimal property value with at least four decimal places, using a DecimalFormatter
 * shared by process and validate. The constructor builds the formatter first and then registers
 * the object under "at-least-four-decimal-places". validate takes no hint and no operation
 * properties, and it checks the property's current value by formatting it once. process formats
 * the value for output and must return a non-null string.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AtLeastFourDecimalPlacesOperation implements CompilerOperation {
    /**
     * Holds only the minimum of four places, so one instance can serve every call.
     */
    private final DecimalFormatter format;

    // register self
    public AtLeastFourDecimalPlacesOperation(Map<String, CompilerOperation> compilerOperations) {
        format = new DecimalFormatter(4);
        compilerOperations.put(getID(), this);
    }

    @Override
    public String getID() {
        return "at-least-four-decimal-places";
    }

    @Override
    public String process(Microblock microblock, CompiledProperty compiledProperty, String val, ValueSetIdentifier id,
                          ChoiceLord choiceLord) {
        try {
            // For example, "12" becomes "12.0000" and "3.5" becomes "3.5000". A value with more
            // than four places keeps them, up to the formatter's limit of 16.
            return format.format(val);
        }catch (final NumberFormatException e) {
            // Prints which microblock and property held the bad value, then rethrows, because
            // returning null is not legal for this operation.
            System.out.println(microblock.getReferenceName() + " (" + microblock.getDefinitionName() + ") property: " + compiledProperty.getPath());
            throw e;
        }
    }

    @Override
    public boolean nullIsLegalProcessReturnValue() {
        // null is NOT ok here
        return false;
    }

    @Override
    public String validate(Evaluator microblock, Path pathToPropertyToRetrieve, String hint,
                           List<CompiledProperty.OperationProperty> compilerOperationProperties,
                           ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression) {
        String simpleErrorString;

        // array should be null or empty for this operation
        if (compilerOperationProperties != null && !compilerOperationProperties.isEmpty()) {
            simpleErrorString = "Compiler operation properties are not used";
            return simpleErrorString;
        }

        // hint must be blank
        if (hint != null && !hint.equals("")) {
            simpleErrorString = "No hint is required";
            return simpleErrorString;
        }

        // Formats the value only to see whether it throws. A null or blank value, or one with a
        // letter such as "1e5", makes validate return the error text.
        String valueA = microblock.evaluateTextValue(pathToPropertyToRetrieve, valueSetIdentifier);
        // here, we just make sure format doesn't yield any errors
        try {
            format.format(valueA);
        } catch (Exception e) {
            return "Value at property is not a valid decimal";
        }

        return null;
    }

    @Override
    public String getInstructions() {
        return "Outputs the full value, but always writes out at least 4 decimal places. This is a replacement for 'four-decimal-place' with higher precision.";
    }

    @Override
    public String toString() {
        return "At Least Four Decimal Places";
    }
}
