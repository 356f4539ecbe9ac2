/*
 * Checks FreeCoolEnabledOperation.process. The third argument is the flag's own value, and the
 * result is "true" only when that value is "true" and the width read from the microblock is above
 * 0. The CompiledProperty lists free_cooling_width as the operation's one input property. width()
 * builds a Microblock proxy that returns its string from every method, so any value the operation
 * reads from the block is that width.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Free cooling is enabled only when it is set so and its band width is above 0.
 */
class FreeCoolEnabledOperationTest
{
    @Test
    void enabledNeedsTheFlagAndAWidth()
    {
        FreeCoolEnabledOperation operation = new FreeCoolEnabledOperation(new HashMap<>());
        CompiledProperty enabled = new CompiledProperty("fce", null, "free_cooling_enabled", "value", operation,
                List.of(new CompiledProperty.OperationProperty(new PathInstance("free_cooling_width", "value"))), null, null, null, null);
        // A width of "0" gives "false" even with the flag set, and a width of "2" with the flag
        // off also gives "false".
        assertEquals("false", operation.process(width("0"), enabled, "true", null, null));
        assertEquals("false", operation.process(width("2"), enabled, "false", null, null));
        assertEquals("true", operation.process(width("2"), enabled, "true", null, null));
    }

    private static Microblock width(String value)
    {
        return (Microblock) Proxy.newProxyInstance(Microblock.class.getClassLoader(), new Class<?>[]{Microblock.class},
                (proxy, method, args) -> value);
    }
}
