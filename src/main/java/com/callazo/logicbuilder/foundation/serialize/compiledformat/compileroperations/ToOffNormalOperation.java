/*
 * Combines several flag properties into one. The output is "true" when any property referenced by
 * the compiler operation properties holds "1", and "false" otherwise. process reads those values
 * from the microblock for the current value set. validate evaluates the same paths in advance and
 * requires each to be "0" or "1". The constructor registers the instance under "to-offnormal".
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This looks at all the compiler operation properties for this compiler operation
 * and if any are 1 then it returns true. Otherwise, this returns false.
 * <br>
 * This is mainly for ToOffNormal properties.
 */
public class ToOffNormalOperation implements CompilerOperation {
  public ToOffNormalOperation(Map<String, CompilerOperation> nameToOperationMap) {
    nameToOperationMap.put(getID(), this);
  }

  public String process(Microblock microblock, CompiledProperty property, String value, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {
    List operationProperties = property.getCompilerOperationProperties();

    // With no operation properties there is nothing to combine, so this throws a RuntimeException
    // instead of returning a value. The message names the microblock definition and the property's
    // reference name, GQL expression and path.
    if (operationProperties == null || operationProperties.isEmpty())
      throw new RuntimeException("ToOffNormal compiler operation called and node has no Compiler Operation Properties (" +
        microblock.getDefinition() + "): " + property.getReferenceName() + " " + property.getGqlExpression() + " " +
      property.getPath());

    // Stops at the first "1", so later properties are not read. Values "0", "1", "0" give "true"
    // after the second, and all "0" give "false". The property's own value is never consulted.
    Iterator iterator = operationProperties.iterator();
    while (iterator.hasNext()) {
      CompiledProperty.OperationProperty operationProperty = (CompiledProperty.OperationProperty) iterator.next();
      Path otherPath = operationProperty.getPath();

      String otherValue = microblock.getPropertyValue(otherPath, valueSetIdentifier);

      if (otherValue.equalsIgnoreCase("1"))
        return "true";

    }

    return "false";
  }

  public boolean nullIsLegalProcessReturnValue() {
    return false;
  }

  public String getID() {
    return "to-offnormal";
  }

  public String toString() {
    return "To Off-Normal";
  }

  public String validate(Evaluator evaluator, Path path, String hint, List<CompiledProperty.OperationProperty> operationProperties, ValueSetIdentifier vsi, Locale locale, String gqlExpression) {
    if (operationProperties == null || operationProperties.isEmpty())
      return "Compiler Operation Properties are required!";

    if (hint != null && !hint.equals(""))
      return "No hint is required";

    // Problems are gathered for every property, one line each, rather than stopping at the first.
    // A null evaluated value also fails, because the equals checks are made on the literals.
    StringBuffer buffer = new StringBuffer();

    Iterator it = operationProperties.iterator();
    while (it.hasNext()) {
      CompiledProperty.OperationProperty operationProperty = (CompiledProperty.OperationProperty) it.next();

      String s = evaluator.evaluateTextValue(operationProperty.getPath(), vsi);

      if (!"0".equals(s) && !"1".equals(s))
        buffer.append("Value at ").append(operationProperty.getPath()).append(" is not a valid value. Must be either '1' or '0'.\n");
    }

    if (buffer.length() == 0)
      return null;
    else
      return buffer.toString();

  }

  public String getInstructions() {
    return "This is mainly for ToOffNormal properites. This requires compiler operation properties! We go " +
           "through each of those properties. If they're any of them are '1' we output true. Otherwise, we output " +
           "false. This amounts to checking to see if any other flags are set and if so, we're set. This does not " +
           "use hints.";
  }
}
