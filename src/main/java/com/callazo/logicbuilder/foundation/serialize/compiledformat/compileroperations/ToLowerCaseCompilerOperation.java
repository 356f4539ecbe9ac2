/*
 * Lower-cases the property's text value during compilation. validate accepts only the absence of a
 * hint and of operation properties, and the constructor registers the instance under
 * "to-lower-case".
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

/**
 * Converts the value for the property to a lower case.
 */
public class ToLowerCaseCompilerOperation implements CompilerOperation {
  public ToLowerCaseCompilerOperation(Map<String, CompilerOperation> nameToOperationMap) {
    nameToOperationMap.put(getID(), this);
  }

  /**
   * String.toLowerCase() uses the JVM's default locale, so the result can differ by machine; for
   * example, "TITLE" under a Turkish locale gets a dotless i. A null value throws
   * NullPointerException.
   */
  public String process(Microblock microblock, CompiledProperty property, String value, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {
    return value.toLowerCase();
  }

  public boolean nullIsLegalProcessReturnValue() {
    return false;
  }

  public String getID() {
    return "to-lower-case";
  }

  /**
   * The property's value is not evaluated, so any text passes validation.
   */
  public String validate(Evaluator evaluator, Path path, String hint, List<CompiledProperty.OperationProperty> operationProperties, ValueSetIdentifier vsi, Locale locale, String gqlExpression) {
    if (operationProperties != null && !operationProperties.isEmpty())
      return "Compiler operation properties are not used";

    if (hint != null && !hint.equals(""))
      return "Hint is not allowed for this operation.";

    return null;
  }

  public String getInstructions() {
    return "This does a toLowerCase on the value. That's it.";
  }

  public String toString() {
    return "To Lower Case";
  }
}
