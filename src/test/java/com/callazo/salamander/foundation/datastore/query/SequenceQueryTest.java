/*
 * Feeds SequenceQuery a sequence whose text is fixed by an anonymous subclass, so the naming rule
 * is checked without any stored sequence.
 */
package com.callazo.salamander.foundation.datastore.query;

import com.callazo.salamander.foundation.datastore.xdatabase.objects.SequenceOfOperationDefInstance;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The microblock reference names of a sequence of operation come from its inputs' identifiers.
 */
class SequenceQueryTest
{
    @Test
    void inputReferenceNames()
    {
        SequenceOfOperationDefInstance sequence = new SequenceOfOperationDefInstance(null)
        {
            @Override
            public String getSequenceText(Locale locale)
            {
                return "<sequence><input identifier=\"fan/status\"/><input identifier=\"pump\"/>"
                        + "<input identifier=\"FAN/speed\"/></sequence>";
            }
        };

        // The expected list shows several things: the part before a slash becomes the name, pump
        // is kept whole, and FAN/speed is dropped as a case-insensitive repeat of fan, with
        // first-seen order kept.
        assertEquals(List.of("fan", "pump"), SequenceQuery.getInputReferenceNames(sequence, Locale.ENGLISH));
    }
}
