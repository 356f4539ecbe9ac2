/*
 * Normalizes a bit-or-boolean property value to the text "true" or "false" for compiled output and
 * registers itself under "bit-to-boolean". validate is stricter than process: it accepts only "1",
 * "0", or "true"/"false" in any letter case, and it rejects null. process never fails and never
 * returns null, because anything it does not recognize as true becomes "false". It uses no hint
 * and no operation properties.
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

public class BitToBooleanOperation implements CompilerOperation {
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    // register self
    public BitToBooleanOperation(Map<String, CompilerOperation> compilerOperations) {
        compilerOperations.put(getID(), this);
    }

    @Override
    public String process(Microblock microblock, CompiledProperty compiledProperty, String val, ValueSetIdentifier id,
                          ChoiceLord choiceLord) {
        // Matching is case-insensitive for the word but exact for the bit. So "TRUE" and "1" give
        // "true", while "0", "yes", " 1" and null all give "false".
        if (val != null && ("1".equals(val) || val.equalsIgnoreCase(TRUE))) {
            return TRUE;
        } else {
            return FALSE;
        }
    }

    @Override
    public boolean nullIsLegalProcessReturnValue() {
        // null is NOT ok here
        return false;
    }

    @Override
    public String getID() {
        return "bit-to-boolean";
    }

    @Override
    public String toString() {
        return "Bit/Boolean to Boolean";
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

        // The value is read from the property in the given value set, the same value process will
        // later receive.
        String val = evaluator.evaluateTextValue(pathToPropertyToRetrieve, valueSetIdentifier);
        // value must be a bit or a boolean
        if (val != null && ("1".equals(val) || "0".equals(val) ||
                TRUE.equalsIgnoreCase(val) || FALSE.equalsIgnoreCase(val))) {
            return null;
        }

        simpleErrorString = "Value must be either '" + "1" + "', '" + "0" + "', '" + TRUE + "', or '" + FALSE + " '";
        return simpleErrorString;
    }

    @Override
    public String getInstructions() {
        return "This converts a bit or boolean (0/1/true/false) to a boolean (true/false). " +
                "This results in '0' or 'false' becoming 'false', and '1' or 'true' becoming 'true'. " +
                "Mainly, this ensures that a boolean-style property is always written out as true/false, " +
                "even if it's internally stored as 0/1. " +
                "This uses no hint and no compiler operation properties.\n\n" +
                "This supports both 0/1 and true/false only for flexibility (and a possible fix to a bug), " +
                "but a given field should be 0/1 or true/false, but not potentially all 4." +
                "This mean this can be just boolean to boolean -- which seems stupid -- " +
                "but this exists due to some (in retrospect) poor choices when we started converting " +
                "microblocks from Eikon that resulted in some awkwardness. " +
                "We eventually removed the awkwardness, but for backward compatibility/peach of mind " +
                "with our early definitions, we converted this to allow boolean to boolean.";
    }
}
