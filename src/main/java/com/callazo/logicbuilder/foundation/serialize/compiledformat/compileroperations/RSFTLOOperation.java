/*
 * Turns an RSF TLO operating sequence code from 0 to 4 into one display option flag. The
 * constructor fills a table with one row per code, each mapping the four flag paths to a Boolean,
 * and then registers the instance in the shared operation map under its ID. process finds the row
 * for the property's value and returns the flag named by the property's GQL expression. validate
 * checks in advance that the value is an in-range integer and that the expression is one of the
 * four paths.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps an RSF TLO operating sequence value to the display option flag selected by the property's GQL expression.
 */
public class RSFTLOOperation implements CompilerOperation {

  /**
   * Operating sequence codes; each one is both the value read from the property and the index of
   * its row in values.
   */
  private final static int NOT_USED = 0;
  private final static int PUSLE_ACC_CANCEL = 1;
  private final static int CONTINUOUS_ON_CANCEL = 2;
  private final static int PULSE_ACC_CONTINUOUS_ON_CANCEL = 3;
  private final static int CONTINUOUS_ON_CANCEL_PULSE_ACC = 4;

  /**
   * Keys of every row; a property's GQL expression must equal one of these four strings exactly
   * for a flag to be found.
   */
  private final static String DISPLAY_OPTION_FLAGS_MANUAL_ON_CONTINUOUS = "Display_Option_Flags/manual_on_continuous";
  private final static String DISPLAY_OPTION_FLAGS_MANUAL_ON_ENAB_TLO = "Display_Option_Flags/manual_on_enab_tlo";
  private final static String DISPLAY_OPTION_FLAGS_MANUAL_ON_CONT_FIRST = "Display_Option_Flags/manual_on_cont_first";
  private final static String DISPLAY_OPTION_FLAGS_MANUAL_ON_CONT_PFAIL = "Display_Option_Flags/manual_on_cont_pfail";

  /**
   * One flag map per sequence code, indexed 0 to 4; the array length also sets the range that
   * validate accepts and reports.
   */
  private HashMap[] values = new HashMap[5];

  public RSFTLOOperation(Map<String, CompilerOperation> operations) {
    addValues(NOT_USED, false, false, false, false);
    addValues(PUSLE_ACC_CANCEL, false, true, false, false);
    addValues(CONTINUOUS_ON_CANCEL, true, false, false, false);
    addValues(PULSE_ACC_CONTINUOUS_ON_CANCEL, true, true, false, false);
    // Only code 4 sets manual_on_cont_first, and no row sets manual_on_cont_pfail, so that flag
    // compiles to false for every valid code.
    addValues(CONTINUOUS_ON_CANCEL_PULSE_ACC, true, true, true, false);
    
    operations.put(getID(), this);
  }

  /**
   * Builds the row for one code. The key must lie within the five slots or the store throws
   * ArrayIndexOutOfBoundsException, and a repeated key replaces the earlier row.
   */
  private void addValues(int key, boolean manual_on_continuous,
                         boolean manual_on_enab_tlo, boolean manual_on_cont_first, boolean manual_on_cont_pfail) {
    HashMap map = new HashMap();
    values[key] = map;

    map.put(DISPLAY_OPTION_FLAGS_MANUAL_ON_CONTINUOUS, manual_on_continuous);
    map.put(DISPLAY_OPTION_FLAGS_MANUAL_ON_ENAB_TLO, manual_on_enab_tlo);
    map.put(DISPLAY_OPTION_FLAGS_MANUAL_ON_CONT_FIRST, manual_on_cont_first);
    map.put(DISPLAY_OPTION_FLAGS_MANUAL_ON_CONT_PFAIL, manual_on_cont_pfail);
  }

  public String getID() {
    return "rsf-tlo-operating-sequence";
  }

  /**
   * Text "3" with expression Display_Option_Flags/manual_on_enab_tlo yields "true", and the same
   * code with manual_on_cont_first yields "false". A code outside 0 to 4 throws
   * ArrayIndexOutOfBoundsException, and an unknown expression leaves bool null, so toString throws
   * NullPointerException. validate reports both cases.
   */
  public String process(Microblock microblock, CompiledProperty property, String text, ValueSetIdentifier vsi, ChoiceLord chl) {
    int value = Integer.parseInt(text);
    
    HashMap map = values[value];
    Object bool = map.get(property.getGqlExpression());

    return bool.toString();
  }

  public boolean nullIsLegalProcessReturnValue() {
    return false;
  }

  public String toString() {
    return "RSF TLO";
  }

  public String validate(Evaluator evaluator, Path path, String hint, List<CompiledProperty.OperationProperty> operationProperties, ValueSetIdentifier vsi, Locale locale, String gqlExpression) {
    if (operationProperties != null && !operationProperties.isEmpty())
      return "Compiler operation properties are not used";

    if (hint != null && !hint.equals(""))
      return "No hint is required";

    String s = evaluator.evaluateTextValue(path, vsi);

    int value;
    try {
      // A null evaluated value also lands in the catch, since Integer.parseInt(null) throws
      // NumberFormatException.
      value = Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return "Value at property is not a valid value.";
    }

    if (value < 0 || value >= values.length)
      return "Value at property must be between 0 and " + (values.length - 1) + " (inclusive).";


    try {
      HashMap map = values[value];
      Object bool = map.get(gqlExpression);

      if (bool != null)
        return null;
      else
        return "GQL expression is not valid. It must match one of the pre-defined gql expressions.";

    } catch (Exception e) {
      return "Unexpected error";
    }
  }

  public String getInstructions() {
    return "This operation is just for RSF. See this source code for more information.";
  }
}
