/*
 * Writes a decimal property value with at least two decimal places through a DecimalFormatter
 * built with a minimum of 2. The formatter is created before the object registers itself under
 * "at-least-two-decimal-places". validate rejects any hint or operation property and trial-formats
 * the property's current value. process formats the value for output, and a bad value surfaces as
 * a thrown NumberFormatException.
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

public class AtLeastTwoDecimalPlacesOperation implements CompilerOperation {
    private final DecimalFormatter format;

    public AtLeastTwoDecimalPlacesOperation(Map<String, CompilerOperation> compilerOperations) {
        // Creating the formatter before put means the object enters the map already complete.
        format = new DecimalFormatter(2);
        compilerOperations.put(getID(), this);
    }

    @Override
    public String getID() {
        return "at-least-two-decimal-places";
    }

    @Override
    public String process(Microblock microblock, CompiledProperty compiledProperty, String val, ValueSetIdentifier id,
                          ChoiceLord choiceLord) {
        try {
            // For example, "7" becomes "7.00" and "0.125" stays "0.125". A value of "-3." becomes
            // "-3.00".
            return format.format(val);
        }catch (final NumberFormatException e) {
            // Logs the microblock's reference and definition names with the property path, then
            // rethrows so the failure stops compilation instead of producing null.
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
    public String validate(Evaluator microblock, Path pathToPropertyToRetrieve, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale,
                           String gqlExpression) {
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

        String valueA = microblock.evaluateTextValue(pathToPropertyToRetrieve, valueSetIdentifier);
        // here, we just make sure format doesn't yield any errors
        try {
            // The formatted result is discarded. Only whether formatting throws matters, and
            // Throwable is caught, so any failure becomes the error message.
            format.format(valueA);
        } catch (Throwable e) {
            return "Value at property is not a valid float";
        }
        return null;
    }

    @Override
    public String getInstructions() {
        return "Outputs the full value, but always writes out at least 2 decimal places. This is a replacement for 'two-decimal-place' with higher precision.";
    }

    @Override
    public String toString() {
        return "At Least Two Decimal Places";
    }
}
