/*
 * Variant of the multi-state text formatter that keeps blank lines as empty lines instead of
 * writing their line number. The parent constructor calls the overridden getID, so this instance
 * registers under its own ID and reuses all the parent's processing.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import java.util.Map;

/**
 * Makes sure the new Rnet Sensor Multi-State Text global fields ends with a newline
 */
public class FormatCSMultiStateTextOperation extends FormatMultiStateTextOperation
{
    public FormatCSMultiStateTextOperation(final Map<String, CompilerOperation> compilerOperations)
    {
        super(compilerOperations);
    }

    public String getID()
    {
        return "format-cs-multi-state-text";
    }

    protected boolean allowsBlankLines()
    {
        return true;
    }

    public String toString()
    {
        return "Format Combo Sensor Multi-State Text";
    }

    public String getInstructions()
    {
        return "This is only for Rnet sensor multi-state text fields. This is basically like formatting multistate " +
               "text, except we allow blank lines.";
    }
}
