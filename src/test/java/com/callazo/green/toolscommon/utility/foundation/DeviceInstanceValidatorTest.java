/*
 * Checks that the device instance validator accepts the top of its range and gives a Fatal error
 * for text that is not a number.
 */
package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A device instance typed into a field is checked against the 22-bit range. */
class DeviceInstanceValidatorTest
{
    @Test
    void textThatIsNotANumberIsAnError()
    {
        DeviceInstanceValidator validator = new DeviceInstanceValidator("Starting Device Instance", true);
        // 2^22 − 1 = 4194303, the largest 22-bit value; a null result means no error.
        assertNull(validator.validate("4194303"));
        EditorFieldError error = validator.validate("12a");
        assertNotNull(error);
        assertEquals(ErrorLevel.Fatal, error.getErrorLevel());
    }
}
