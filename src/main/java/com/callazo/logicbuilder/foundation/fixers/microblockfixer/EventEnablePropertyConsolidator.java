/*
 * Reads three event-enable flags of one microblock in a given value set. Each flag's property path
 * is built by filling a template with the microblock's definition name and a caller-supplied
 * structure element. The to_normal flag is written when needed, and consolidate returns true only
 * when it wrote that flag, letting a caller count changes.
 */
package com.callazo.logicbuilder.foundation.fixers.microblockfixer;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

/*
    Turns on the to-normal event enable when to-offnormal or to-fault is enabled but to-normal is not.
 */
public class EventEnablePropertyConsolidator
{
    /**
     * The first %s takes the microblock definition name and the second takes the element name of
     * the 'structure' node; the three templates differ only in the final BOOL reference name.
     */
    private static final String TO_OFF_NORMAL_EVENT_ENABLE = "DIR[@reference-name='core']/BLKD[@reference-name='%s']/DIR[@reference-name='data']/%s[@reference-name='structure']/BOOLSET[@reference-name='event_enable']/BOOL[@reference-name='to_offnormal']";
    private static final String TO_FAULT_EVENT_ENABLE = "DIR[@reference-name='core']/BLKD[@reference-name='%s']/DIR[@reference-name='data']/%s[@reference-name='structure']/BOOLSET[@reference-name='event_enable']/BOOL[@reference-name='to_fault']";
    private static final String TO_NORMAL_EVENT_ENABLE = "DIR[@reference-name='core']/BLKD[@reference-name='%s']/DIR[@reference-name='data']/%s[@reference-name='structure']/BOOLSET[@reference-name='event_enable']/BOOL[@reference-name='to_normal']";

    public boolean consolidate(final Microblock microblock, final ValueSetIdentifier valueSetIdentifier, String structureElement)
    {
        // Example: to_normal "false" with to_offnormal "true" sets to_normal "true" and returns
        // true. If to_normal is already true, nothing further is read or written, and to_fault is
        // read only when to_offnormal is not enabled.
        if (!(ToNormalEnabled(microblock, valueSetIdentifier, structureElement))
            && (ToOffNormalEnabled(microblock, valueSetIdentifier, structureElement) || ToFaultEnabled(microblock, valueSetIdentifier, structureElement)))
        {
            setMasterEventEnableProperty(microblock, valueSetIdentifier, structureElement);
            return true;
        }
        return false;
    }

    private void setMasterEventEnableProperty(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElement)
    {
        // Written through the non-user-editable setter with the literal "true", on the same path
        // ToNormalEnabled reads.
        microblock.setNonUserEditablePropertyValue(createPath(microblock.getDefinitionName(), TO_NORMAL_EVENT_ENABLE, structureElement), "true", valueSetIdentifier);
    }

    private boolean ToNormalEnabled(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElement)
    {
        return getBooleanPropertyValue(microblock, createPath(microblock.getDefinitionName(), TO_NORMAL_EVENT_ENABLE, structureElement), valueSetIdentifier);
    }

    private boolean ToOffNormalEnabled(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElement)
    {
        return getBooleanPropertyValue(microblock, createPath(microblock.getDefinitionName(), TO_OFF_NORMAL_EVENT_ENABLE, structureElement), valueSetIdentifier);
    }

    private boolean ToFaultEnabled(Microblock microblock, ValueSetIdentifier valueSetIdentifier, String structureElement)
    {
        return getBooleanPropertyValue(microblock,  createPath(microblock.getDefinitionName(), TO_FAULT_EVENT_ENABLE, structureElement), valueSetIdentifier);
    }

    private Path createPath(String microblockDefName, String pathTemplate, String structureElement)
    {
        String path = String.format(pathTemplate, microblockDefName, structureElement);
        // Every path addresses the "is-downloaded" attribute of the formatted element.
        return new PathInstance(path, "is-downloaded");
    }

    private boolean getBooleanPropertyValue(Microblock microblock, Path path, ValueSetIdentifier valueSetIdentifier)
    {
        String value = microblock.getPropertyValue(path, valueSetIdentifier);
        // Boolean.parseBoolean gives false for null or for anything other than case-insensitive
        // "true", so an unset flag counts as disabled.
        return Boolean.parseBoolean(value);
    }


}
