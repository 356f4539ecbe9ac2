/*
 * Checks that fireValueChanged on a generic editor field notifies each registered value-change
 * observer once.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** A field whose value the subclass keeps tells its observers when that value changed. */
class AbstractGenericEditorFieldTest
{
    @Test
    void valueChangeReachesTheObservers()
    {
        // Only cleanup needs a body here; everything else the test uses is inherited from the
        // abstract field.
        AbstractGenericEditorField field = new AbstractGenericEditorField(true)
        {
            @Override
            public void cleanup()
            {
            }
        };
        AtomicInteger told = new AtomicInteger();
        field.addEditorFieldValueChangeObserver(told::incrementAndGet);
        field.fireValueChanged();
        assertEquals(1, told.get());
    }
}
