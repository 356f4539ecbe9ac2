/*
 * Converts a boolean property value to the digit "1" or "0" for compiled output and registers
 * itself under "boolean-to-number". Both process and validate match case-sensitively. validate
 * accepts exactly "true", "false", "0" or "1". process maps "1" and "true" to "1" and everything
 * else to "0".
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

public class BooleanToNumberOperation implements CompilerOperation {
    public BooleanToNumberOperation(Map<String, CompilerOperation> compilerOperations) {
        // The ID comes from getID(), so the map key and the ID reported elsewhere stay the same.
        compilerOperations.put(getID(), this);
    }

    @Override
    public String process(Microblock microblock, CompiledProperty compiledProperty, String val, ValueSetIdentifier id,
                          ChoiceLord choiceLord) {
        // Putting the literal first keeps a null val from throwing, so null becomes "0". "True" or
        // "TRUE" also becomes "0", because the match is exact.
        if ("1".equals(val) || "true".equals(val)) {
            return "1";
        } else {
            return "0";
        }
    }

    @Override
    public boolean nullIsLegalProcessReturnValue() {
        // null is NOT ok here
        return false;
    }

    @Override
    public String getID() {
        return "boolean-to-number";
    }

    @Override
    public String toString() {
        return "Boolean to Number";
    }

    @Override
    public String validate(Evaluator evaluator, Path pathToPropertyToRetrieve, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression) {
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

        // The value checked is the one the property holds in the given value set.
        String val = evaluator.evaluateTextValue(pathToPropertyToRetrieve, valueSetIdentifier);
        // A null value is rejected, and the case-sensitive check rejects "TRUE".
        if (val == null || (!val.equals("true") && !val.equals("false") && !val.equals("0") && !val.equals("1"))) {
            return "Value should be either 'true' or 'false' (but is allowed to be 0 or 1)";
        }
        return null;
    }

    @Override
    public String getInstructions() {
        return "This converts a boolean (true/false) to a number (0/1). " +
                "So true becomes 1, false becomes 0. " +
                "This uses no hint and no compiler operation properties.";
    }

}
