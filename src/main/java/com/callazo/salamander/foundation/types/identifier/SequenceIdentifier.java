/*
 * Enumerates sequence-of-operation identifiers and answers which are still free for an ICE
 * definition or an option definition, whether a string names a constant, and which of several
 * identifiers is the latest. Each of those definitions carries at most one sequence, so its free
 * list is every constant minus that one identifier, or all constants when no sequence is set.
 * Latest means latest in declaration order, so the position of a constant in the list decides how
 * it ranks.
 */
package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.definitions.SequenceOfOperationDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public enum SequenceIdentifier
{
    base("base"),
    ;

    private String displayName;

    private SequenceIdentifier(final String displayName)
    {
        this.displayName = displayName;
    }

    public static List<SequenceIdentifier> getAll()
    {
        return Arrays.asList(values());
    }

    public static List<SequenceIdentifier> getUnusedIdentifiers(final ICEDef iceDef)
    {
        // Copied into an ArrayList because the list from getAll is a fixed-size view that cannot
        // shrink.
        final List<SequenceIdentifier> unusedIdentifiers = new ArrayList<SequenceIdentifier>(getAll());

        final SequenceOfOperationDef configurationTextDef = iceDef.getSequenceOfOperation();
        // A definition with no sequence leaves every identifier free.
        if (configurationTextDef != null)
        {
            unusedIdentifiers.remove(configurationTextDef.getIdentifier());
        }

        return unusedIdentifiers;
    }

    public static List<SequenceIdentifier> getUnusedIdentifiers(final OptionDef optionDef)
    {
        final List<SequenceIdentifier> unusedIdentifiers = new ArrayList<SequenceIdentifier>(getAll());

        // Same rule as the ICE overload, reading the sequence through the option definition's
        // accessor.
        final SequenceOfOperationDef sequenceOfOperationDef = optionDef.getSequenceOfOperationDef();
        if (sequenceOfOperationDef != null)
        {
            unusedIdentifiers.remove(sequenceOfOperationDef.getIdentifier());
        }

        return unusedIdentifiers;
    }

    public static boolean isIdentifierSupported(final String identifierAsString)
    {
        final List<SequenceIdentifier> identifiers = getAll();
        for (final SequenceIdentifier identifier: identifiers)
        {
            // Matches the constant name exactly, case included; null returns false.
            if (identifier.toString().equals(identifierAsString))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Picks the constant declared last; for an empty collection the loop never runs and null is
     * returned.
     */
    public static SequenceIdentifier whichIsLatest(final Collection<SequenceIdentifier> identifiers)
    {
        SequenceIdentifier latest = null;
        for (final SequenceIdentifier current: identifiers)
        {
            // The null test seeds the result with the first element; strict > means only a
            // later-declared constant replaces it. Example: for [base] the first pass sets latest
            // to base (ordinal 0) and base is returned.
            if ((latest == null) || (current.ordinal() > latest.ordinal()))
            {
                latest = current;
            }
        }

        return latest;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
