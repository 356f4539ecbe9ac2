/*
 * Checks the bounds of the replicate-count field and its three separate messages for out of range,
 * blank and non-numeric text.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * How many copies to replicate: a required whole number from 1 to 1000.
 */
class NumberOfTimesToReplicateFieldTest {

    @Test
    void countIsRequiredAndFromOneToAThousand() {
        NumberOfTimesToReplicateField field = new NumberOfTimesToReplicateField();
        assertNull(field.validate("1"));
        assertNull(field.validate("1000"));
        // 0 and 1001 each fall one step outside the inclusive range 1 to 1000 and share one
        // message, while a text of only whitespace counts as blank.
        assertEquals("Must be a number between 1 and 1000", field.validate("0").getMessage());
        assertEquals("Must be a number between 1 and 1000", field.validate("1001").getMessage());
        assertEquals("This is a required field.", field.validate(" ").getMessage());
        assertEquals("Not a valid number", field.validate("ten").getMessage());
    }
}
