/*
 * Enumerates schematic identifiers and answers set questions about them for an equipment
 * definition: which identifiers its schematics already use, which are still free, and whether a
 * string names a constant. The free list starts from every constant and removes each one in use,
 * so callers can offer only identifiers not yet taken.
 */
package com.callazo.salamander.foundation.types.identifier;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum SchematicIdentifier
{
    base("base"),
    ;

    /**
     * Set once by the constructor; getDisplayName reads this label, while isIdentifierSupported
     * matches on the constant name instead.
     */
    private String displayName;

    private SchematicIdentifier(final String displayName)
    {
        this.displayName = displayName;
    }

    public static List<SchematicIdentifier> getAll()
    {
        // Arrays.asList wraps the new array from values() in a fixed-size list, so callers that
        // remove entries must copy it first, as getUnusedIdentifiers does.
        return Arrays.asList(values());
    }

    public static List<SchematicIdentifier> getUsedIdentifiers(final EquipmentDef equipmentDef)
    {
        final List<SchematicIdentifier> schematicIdentifiers  = new ArrayList<SchematicIdentifier>();
        final List<SchematicDef> schematicDefs = equipmentDef.getSchematics();

        for (final SchematicDef schematicDef: schematicDefs)
        {
            // Duplicates are kept: two schematics with the same identifier add it twice.
            schematicIdentifiers.add(schematicDef.getIdentifier());
        }

        return schematicIdentifiers;
    }

    public static List<SchematicIdentifier> getUnusedIdentifiers(final EquipmentDef equipmentDef)
    {
        final List<SchematicIdentifier> unusedIdentifiers = new ArrayList<SchematicIdentifier>(getAll());

        final List<SchematicDef> equipmentSchematics = equipmentDef.getSchematics();
        for (final SchematicDef schematicDef: equipmentSchematics)
        {
            // remove(Object) drops only the first match, but getAll holds each constant once, so a
            // second schematic with the same identifier changes nothing further.
            unusedIdentifiers.remove(schematicDef.getIdentifier());
        }

        return unusedIdentifiers;
    }

    public static boolean isIdentifierSupported(final String identifierAsString)
    {
        final List<SchematicIdentifier> identifiers = getAll();
        for (final SchematicIdentifier identifier: identifiers)
        {
            // toString is not overridden, so this compares the constant name, case-sensitively; a
            // null argument never matches and yields false.
            if (identifier.toString().equals(identifierAsString))
            {
                return true;
            }
        }

        return false;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
