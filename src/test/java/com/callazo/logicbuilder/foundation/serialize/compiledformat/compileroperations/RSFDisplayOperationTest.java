package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The display state of a room sensor (0 unoccupied, 1 heating, 2 cooling) compiled to a boolean
 * for the state named by the hint.
 */
class RSFDisplayOperationTest
{
    @Test
    void unoccupiedIsTheStateZero()
    {
        RSFDisplayOperation operation = new RSFDisplayOperation(new HashMap<>());
        // The UNOCCUPIED hint makes the operation test for state 0.
        CompiledProperty unoccupied = new CompiledProperty("unocc", null, "display", "value", operation, null,
                RSFDisplayOperation.UNOCCUPIED, null, null, null);
        // State 0 gives "true"; state 2 (cooling) gives "false".
        assertEquals("true", operation.process(null, unoccupied, "0", null, null));
        assertEquals("false", operation.process(null, unoccupied, "2", null, null));
    }
}
