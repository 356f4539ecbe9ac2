/*
 * Writes the hint text from the include element as the compiled output, whatever the property
 * holds. validate only requires a non-empty hint and no operation properties. The constructor
 * registers the instance under "specific-value".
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
 * This compiler operation writes out just a specific value from the hint attribute. This is
 * useful for things that we don't expect to change.
 */
public class SpecificValueOperation implements CompilerOperation {
  public SpecificValueOperation(Map<String, CompilerOperation> nameToOperationMap) {
    nameToOperationMap.put(getID(), this);
  }

  public String getID() {
    return "specific-value";
  }

  /**
   * The output depends only on the hint, so the property's own value, even a null one, has no
   * effect.
   */
  public String process(Microblock microblock, CompiledProperty property, String value, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord) {
    return property.getHint();
  }

  public boolean nullIsLegalProcessReturnValue() {
    return false;
  }

  public String toString() {
    return "Specific Value";
  }

  /**
   * Does not evaluate the property at path, so any value there passes. Only operation properties,
   * or a missing or empty hint, produce an error message.
   */
  public String validate(Evaluator evaluator, Path path, String hint, List<CompiledProperty.OperationProperty> operationProperties, ValueSetIdentifier vsi, Locale locale, String gqlExpression) {
	  if (operationProperties != null && !operationProperties.isEmpty())
		  return "Compiler operation properties are not used";

    if (hint != null && !hint.equals(""))
      return null;
    else
      return "Hint is required. This is just a 'hint' attribute on the 'include' element and must be added manually. The value of the hint attribute is the value that is written out.";
  }

  public String getInstructions() {
    return "This always writes out the value from the 'hint' attribute. This is for things that never change. This uses no compiler operation properties. The 'hint' attribute is on the 'include' element and must be added manually.";
  }
}
