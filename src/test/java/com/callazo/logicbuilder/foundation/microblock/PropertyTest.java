/*
 * Creates a child under a named property and deep-copies the child. The copy must have no parent
 * and must keep the name "ENUM", while the original child must still report the structure as its
 * parent.
 */
package com.callazo.logicbuilder.foundation.microblock;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A property of a microblock's property tree copied with deepCopy.
 */
class PropertyTest
{
    @Test
    void deepCopyLeavesTheOriginalUnderItsParent()
    {
        Property structure = new Property();
        structure.setName("BAV");
        Property units = (Property) structure.createChild("ENUM");

        Property copy = (Property) units.deepCopy();

        assertSame(structure, units.getParent());
        assertNull(copy.getParent());
        assertEquals("ENUM", copy.getName());
    }
}
