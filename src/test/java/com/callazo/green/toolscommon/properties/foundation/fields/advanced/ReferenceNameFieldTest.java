/*
 * Checks a reference name field: each value it receives is validated, the error names the rule
 * that was broken, and every change is pushed to the attached UI.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A reference name field checks each typed value against the reference name rules and tells its
 * UI; an acceptable name has no error (level None), a broken rule gives a Fatal error.
 */
class ReferenceNameFieldTest
{
    private static ErrorLevel levelOf(EditorFieldError error)
    {
        // A null error stands for no error, so it maps to None.
        return error == null ? ErrorLevel.None : error.getErrorLevel();
    }

    @Test
    void valueIsValidatedAndItsErrorLevelReported()
    {
        ReferenceNameField field = new ReferenceNameField(true);
        AtomicInteger uiUpdates = new AtomicInteger();
        field.addEditorFieldUI(uiUpdates::incrementAndGet);
        field.initialize("zone_temp");
        assertEquals(ErrorLevel.None, levelOf(field.getError()));

        // setValue returns true even for a name that breaks a rule; the field keeps the value and
        // records the error.
        assertTrue(field.setValue("2nd_zone"));
        assertEquals(ErrorLevel.Fatal, levelOf(field.getError()));
        assertEquals("The Reference Name cannot start with digits.", field.getError().getMessage());

        field.setValue("Zone_temp");
        assertEquals(ErrorLevel.Fatal, levelOf(field.getError()));
        assertEquals("All characters must be lower-case.", field.getError().getMessage());

        field.setValue("zone_temp_2");
        assertEquals(ErrorLevel.None, levelOf(field.getError()));
        assertTrue(field.hasMadeChanges());
        // One UI update for initialize plus one for each setValue call gives 1 + 3 = 4.
        assertEquals(4, uiUpdates.get());
        assertFalse(field.isValidCharacter(' '));
        // A hyphen is accepted as a character, though a space is not.
        assertTrue(field.isValidCharacter('-'));
    }
}
