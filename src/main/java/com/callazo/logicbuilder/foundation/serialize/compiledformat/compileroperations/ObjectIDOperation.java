/*
 * Builds an object ID of the form type:number for compiled output by joining the value of a
 * sibling object-type attribute with the property's own value. Both process and validate derive
 * the sibling path by taking the property's path and naming object-type as the attribute, so the
 * two values must live on the same node.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ObjectIDOperation implements CompilerOperation
{
    private static final String OBJECT_TYPE = "object-type";

    public ObjectIDOperation(Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }

    public String getID()
    {
        return "object-id";
    }

    public String process(Microblock microblock, CompiledProperty compilerProperty, String stringValue, ValueSetIdentifier valueSetIdentifier,
                          ChoiceLord choiceLord)
    {
        // getPath().getPath() gives the node path without the attribute, and pairing it with
        // "object-type" addresses the sibling attribute on that node.
        PathInstance objectTypeOperationPropertyPath = new PathInstance(compilerProperty.getPath().getPath(), OBJECT_TYPE);
        String objectType = microblock.getPropertyValue(objectTypeOperationPropertyPath, valueSetIdentifier);

        // For example an object type of "XXX" and a value of "5" yield "XXX:5"; the colon
        // separates the type from the number.
        return objectType + ":" + stringValue;
    }

    public boolean nullIsLegalProcessReturnValue()
    {
        return false;
    }

    public String toString()
    {
        return "Object ID";
    }

    public String validate(Evaluator evaluator,
                           Path propertyPath,
                           String hint,
                           List<CompiledProperty.OperationProperty> compilerOperationProperties,
                           ValueSetIdentifier valueSetIdentifier,
                           Locale locale,
                           String label)
    {
        // Hint and operation properties are rejected first, before any value is read.
        if(compilerOperationProperties != null && !compilerOperationProperties.isEmpty())
        {
            return "Compiler operation properties are not used";
        }
        if(hint != null && !hint.equals(""))
        {
            return "No hint is required";
        }

        // Built the same way as in process, so validate checks the same sibling path that
        // compilation will read.
        PathInstance objectTypeOperationPropertyPath = new PathInstance(propertyPath.getPath(), OBJECT_TYPE);

        // Both the property's own value and the sibling's value must be present; either one
        // missing returns the same message about the object-type attribute.
        String value = evaluator.evaluateTextValue(propertyPath, valueSetIdentifier);
        if(value == null)
        {
            return "Property at path must also have a '" + OBJECT_TYPE + "' attribute";
        }
        value = evaluator.evaluateTextValue(objectTypeOperationPropertyPath, valueSetIdentifier);
        if(value == null)
        {
            return "Property at path must also have a '" + OBJECT_TYPE + "' attribute";
        }
        return null;
    }

    public String getInstructions()
    {
        return "This is for outputting object IDs. This requires that an '" + OBJECT_TYPE + "' attribute exist on the same node as the property. The property should point to the 'value' attribute not the '" + OBJECT_TYPE + "' attribute. We'll combine those two fields to output the object ID." +
                " The 'value' attribute is the number portion of an object ID (The YY in XXX:YY." +
                " The '" + OBJECT_TYPE + "' attribute is the XXX) This uses no hint and no compiler operation properties.";
    }
}
