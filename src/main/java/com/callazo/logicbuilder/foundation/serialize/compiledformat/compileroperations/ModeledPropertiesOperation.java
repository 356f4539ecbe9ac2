/*
 * Derives a boolean property attribute as the inverse of another attribute, named by the first
 * compiler operation property. process evaluates that path as text and maps true-like values to
 * 'false' and false-like values to 'true'. A null evaluation returns null, which leaves the
 * original value in place. validate accepts every hint and property list, so configuration errors
 * surface only when process runs.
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
 * Supports the 'modeled-properties' operation:
 *
 *      Uses 1 compiler-operation property (of type OperationProperty) whose value is inverted to produce the
 *      value of the property attribute (i.e. is-readonly or is-visible). Typically it points to is-uploaded.
 */
public class ModeledPropertiesOperation implements CompilerOperation
{
    public ModeledPropertiesOperation(final Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }

    public String process(final Microblock microblock,
                          final CompiledProperty compiledProperty,
                          final String originalCompiledValue,
                          final ValueSetIdentifier valueSetIdentifier,
                          final ChoiceLord choiceLord)
    {
        String result = null;   // default case, original value is NOT overridden by this operation

        // a single-element compiler-operation is used to drive this operation
        CompiledProperty.OperationProperty isUploadedPropertyAttribute = compiledProperty.getCompilerOperationProperties().get(0);

        String isUploadedValue = microblock.evaluateTextValue(isUploadedPropertyAttribute.getPath(), valueSetIdentifier);

        if ( isUploadedValue != null )
        {
            // Words match case-insensitively but digits match exactly: 'TRUE' and '1' give
            // 'false', and 'False' and '0' give 'true'. Values such as ' 1' or 'yes' reach the
            // exception.
            if ( (isUploadedValue.equalsIgnoreCase("true")) || isUploadedValue.equals("1") )
            {   result = "false";   }
            else if ( (isUploadedValue.equalsIgnoreCase("false")) || isUploadedValue.equals("0") )
            {   result = "true";   }
            else
            {
                // Any other text is not treated as boolean. The compile stops with the attribute
                // and the offending value in the message.
                throw new RuntimeException(isUploadedPropertyAttribute.toString() + " has non-boolean value - [" + isUploadedValue + "]");
            }
        }
        // else, if isUploadedValue == null, bail.

        return result;
    }

    public boolean nullIsLegalProcessReturnValue()
    {   return false;    }

    public String getID()
    {   return "modeled-properties";    }

    public String validate(final Evaluator microblock,
                           final Path propertyPathToValidate,
                           final String hint,
                           final List<CompiledProperty.OperationProperty> operationProperties,
                           final ValueSetIdentifier valueSetIdentifier,
                           final Locale locale,
                           final String gqlExpression)
    {
        // Always null, so any hint and any property list, including an empty one, pass validation.
        return null;
    }

    public String getInstructions()
    {
        return "This is used to tie a property-attribute's value (i.e. Object_Name.is-readonly) to the INVERSE of " +
               "another property attribute. You must specify the driving attribute path as a compiler-operation property";
    }

    public String toString()
    {   return "Modeled Properties";    }

}
