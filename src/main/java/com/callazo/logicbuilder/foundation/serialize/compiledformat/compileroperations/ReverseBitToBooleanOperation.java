/*
 * Inverts a bit or boolean text value: process returns "false" for "1" or any casing of "true",
 * and "true" for everything else. validate checks that the property's evaluated value is one of
 * four exact spellings, with no hint and no operation properties. The constructor registers the
 * instance in the shared operation map under "reverse-bit-to-boolean".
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

public class ReverseBitToBooleanOperation implements CompilerOperation {
  public ReverseBitToBooleanOperation(Map<String, CompilerOperation> nameToOperationMap) {
    nameToOperationMap.put(getID(), this);
  }

  public String process(Microblock microblock, CompiledProperty property, String innerText, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {

    // we treat anything other than 1/true to be false. No exception will be thrown
    if ("1".equals(innerText) || "true".equalsIgnoreCase(innerText))
      return "false";

    // Reached for "0", "false", any other text and null, because both comparisons are made on the
    // literals and return false for null.
    return "true";
  }

  public boolean nullIsLegalProcessReturnValue() {
    return false;
  }

  public String getID() {
    return "reverse-bit-to-boolean";
  }

  public String toString() {
    return "Reverse Bit/Boolean to Boolean";
  }

  public String validate(Evaluator evaluator, Path path, String hint, List<CompiledProperty.OperationProperty> operationProperties, ValueSetIdentifier vsi, Locale locale, String gqlExpression) {
    if (operationProperties != null && !operationProperties.isEmpty())
      return "Compiler operation properties are not used";

    if (hint != null && !hint.equals(""))
      return "No hint is required";

    String s = evaluator.evaluateTextValue(path, vsi);

    // Unlike process, this match is case-sensitive, so "TRUE" is rejected here even though process
    // would map it to "false".
    if (s == null || (!s.equals("0") && !s.equals("1") && !s.equals("true") && !s.equals("false")))
      return "Value at property is not valid! It should be either '1', '0', 'true', or 'false'.";

    return null;
  }

  public String getInstructions() {
    return "This will convert a bit (0, 1, true, or false) to a boolean (true or false). " +
      "This will then reverse the boolean value so 0 or false will return true, 1 or true " +
      "will return false. This uses no hint and no compiler operation properties.";
  }
}
