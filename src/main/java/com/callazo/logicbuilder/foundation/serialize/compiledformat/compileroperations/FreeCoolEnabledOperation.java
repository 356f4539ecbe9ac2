/*
 * Replaces a setpoint value with 'false' when a referenced free-cooling band width is zero or
 * negative, and otherwise passes the value through. The single compiler operation property names
 * the width's path. process reads that path's value from the microblock; validate requires exactly
 * one property whose last node is 'free_cooling_width'. A wrong property count does not stop
 * compilation: process prints a notice and keeps the value.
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

/**
 * Free Cooling Enabled operation. Takes a single compiler operation property, to the free cooling band width to
 * determine if free cooling is enabled.
 */
public class FreeCoolEnabledOperation implements CompilerOperation
{
    /**
     * The last node name expected on the single operation property's path, also quoted in the
     * validation and instruction messages.
     */
    private static final String FREE_COOLING_WIDTH = "free_cooling_width";

    public FreeCoolEnabledOperation(final Map<String, CompilerOperation> compilerOperations)
    {
        compilerOperations.put(getID(), this);
    }

    public String process(final Microblock microblock,
                          final CompiledProperty compiledProperty,
                          final String value,
                          final ValueSetIdentifier valueSetIdentifier,
                          final ChoiceLord choiceLord)
    {
        // The list is raw, so the element is cast to OperationProperty. A null list, an empty list
        // or more than one property all take the fallback below.
        List operationProperties = compiledProperty.getCompilerOperationProperties();
        if (operationProperties != null && operationProperties.size() == 1)
        {
            CompiledProperty.OperationProperty operationProperty = (CompiledProperty.OperationProperty) operationProperties.get(0);
            Path p = operationProperty.getPath();
            String widthValue = microblock.getPropertyValue(p, valueSetIdentifier);
            // Float.parseFloat throws on a non-numeric or null width, so a missing width fails
            // this call instead of reaching the fallback.
            float width = Float.parseFloat(widthValue);
            // A positive width keeps the original value; a width of 0 or less means not enabled.
            return width > 0 ? value : "false";
        }
        // Reached only when the list does not hold exactly one element. The value is returned
        // unchanged so compilation carries on, and the notice goes to standard output.
        System.out.println("Compiler operation properties not setup correctly for '" + getID() +"' compiler "+
                           "operation on '" + microblock.getDefinitionName() + "'. Run MicroblockBuilder and validate.");
        return value;
    }

    public boolean nullIsLegalProcessReturnValue()
    {   return false;    }

    public String getID()
    {   return "free-cool-enabled";   }

    public String toString()
    {   return "Free Cooling Enable";   }

    public String validate(final Evaluator microblock,
                           final Path propertyPathToValidate,
                           final String hint,
                           final List<CompiledProperty.OperationProperty> operationProperties,
                           final ValueSetIdentifier valueSetIdentifier,
                           final Locale locale,
                           final String gqlExpression)
    {
        // The hint is checked first, so a non-blank hint is reported even when the operation
        // properties are also wrong.
        if (hint != null && !hint.equals(""))
        {
            return "No hint is required";
        }
        boolean okay = true;
        if (operationProperties != null && operationProperties.size() == 1)
        {
            CompiledProperty.OperationProperty operationProperty = operationProperties.get(0);
            // Only the path's last node reference name is compared, so any path ending in
            // 'free_cooling_width' passes.
            String propertyName = PathInstance.getLastNodeReferenceName(operationProperty.getPath());
            if (!propertyName.equals(FREE_COOLING_WIDTH))
            {   okay = false;   }
        }
        else
        {   okay = false;   }

        return okay ? null : "a single compiler operation property is required pointing to '"+FREE_COOLING_WIDTH+"'.";
    }

    public String getInstructions()
    {
        return "This is used by the setpoint microblocks to enable the free cooling. We can't just use "+
               "the value at the property freecoolenabled because the width may be 0 of the free "+
               "cooling band. If its 0, we're not enabled. This uses no hint. There must be 1 "+
               "compiler operation property that points to '"+FREE_COOLING_WIDTH+"'.";
    }

}
