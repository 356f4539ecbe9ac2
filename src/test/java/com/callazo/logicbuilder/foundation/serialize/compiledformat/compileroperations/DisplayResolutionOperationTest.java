package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A display resolution is compiled without its leading zeros, also when it is small enough for
 * Float.toString to use the exponent form.
 */
class DisplayResolutionOperationTest
{
    @Test
    void smallResolutionKeepsItsValue()
    {
        // Float.toString gives "1.0E-4" for this value; the result must still read "0.0001".
        assertEquals("0.0001", new DisplayResolutionOperation(new HashMap<>()).process(null, null, "0.0001", null, null));
    }
}
