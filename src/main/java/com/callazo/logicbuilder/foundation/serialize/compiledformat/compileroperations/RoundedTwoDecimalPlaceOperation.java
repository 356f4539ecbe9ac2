/*
 * Rounds a decimal text value to two places and writes it back as text. The operation map goes to
 * the DecimalOperation constructor, and both process and validate use that class's static round
 * helper, so they follow the same steps.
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

public class RoundedTwoDecimalPlaceOperation extends DecimalOperation {
  public RoundedTwoDecimalPlaceOperation(Map<String, CompilerOperation> nameToOperationMap) {
    super(nameToOperationMap);
  }

  public String getID() {
    return "rounded-two-decimal-place";
  }

  public String process(Microblock microblock, CompiledProperty property, String value, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {
    // Float.parseFloat trims surrounding whitespace and also accepts forms such as "NaN" or "1e3".
    // Unparseable text throws NumberFormatException here, because only validate catches failures.
    float floatValue = Float.parseFloat(value);
    float rounded = DecimalOperation.round(floatValue, 2);
    return Float.toString(rounded);
  }

  public String toString() {
    return "Two Decimal Places (Rounded)";
  }

  public String validate(Evaluator evaluator, Path path, String hint, List<CompiledProperty.OperationProperty> operationProperties, ValueSetIdentifier vsi, Locale locale, String gqlExpression) {
    if (operationProperties != null && !operationProperties.isEmpty())
      return "Compiler operation properties are not used";

    if (hint != null && !hint.equals(""))
      return "No hint is required";

    String s = evaluator.evaluateTextValue(path, vsi);

    // Runs the same parse, round and format steps as process, so any input that would make process
    // throw, including a null value, is reported here instead. Catching Throwable folds every such
    // failure into the one message.
    try {
      float f = Float.parseFloat(s);
      float rounded = DecimalOperation.round(f, 2);
      String result = Float.toString(rounded);

      return null;
    } catch (Throwable e) {
      return "Value at property is not a valid float";
    }
  }

  public String getInstructions() {
    return "This rounds off a decimal value to nearest hundreth. So 3.005 becomes 3.01. 3.0 becomes 3.00. " +
      "This is different from the two-decimal-place operation because this rounds it the other does not (it truncates). " +
      "This uses no hint and no compiler operation properties.";
  }
}
