package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;

/**
 * A named transform applied to a property's value when writing the compiled format, along with its
 * rules for checking the definition.
 */
public interface CompilerOperation {

    /**
     * Process the value into a serialized string.
     * Returns null only if nullIsLegalProcessReturnValue() is true; otherwise a value is returned
     * or an error is thrown indicating what's wrong.
     * @param evaluator microblock the property belongs to
     * @param propertyPath compiled property being processed
     * @param val value to operate on
     * @param valueSetIdentifier value set to evaluate properties in
     * @param choiceLord source of choices, may be null
     * @return the processed value
     */
    public String process(Microblock evaluator, CompiledProperty propertyPath, String val, ValueSetIdentifier valueSetIdentifier, ChoiceLord choiceLord);
    /**
     * @return true if process may return null
     */
    public boolean nullIsLegalProcessReturnValue();

    /**
     * ID for the operation. This is how this is specified in the xml.
     * @return ID for the operation.
     */
    public String getID();

    /**
     * Used as the operation's display name; it may differ from getID().
     */
    public String toString();

    /**
     * Validate the operation parameters. Provide null or an empty list if compiler operation properties are not used.
     * @return Null if no errors. A String if an error. The string should be a simple error so the definition and element information can be added by the outer stuff.
     */
    public String validate(Evaluator microblock, Path path, String hint, List<CompiledProperty.OperationProperty> compilerOperationProperties, ValueSetIdentifier valueSetIdentifier, Locale locale, String gqlExpression);

    /**
     * A human-readable description of what the operation does and which hint and properties it
     * expects.
     */
    public String getInstructions();
}
