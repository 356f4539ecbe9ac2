/*
 * Checks that a revision history is serialized to an XML element and read back in the order given,
 * and that an unparsable date reads back as null.
 */
package com.callazo.green.toolscommon.revision;

import com.callazo.green.toolscommon.serialization.foundation.XmlAttributeHelper;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CJVRevisionSerializerTest {
    @Test
    void historyIsWrittenAndReadBackInOrder() {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(1_000_000L);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(2_000_000L);
        CJVRevisionSerializer serializer = new CJVRevisionSerializer(new XmlAttributeHelper());

        // The later revision is listed first, and the read below keeps that order rather than
        // sorting by date.
        Element history = serializer.serializeRevisionHistory(List.of(new Revision(second, "bob"), new Revision(first, "ann")));
        List<Revision> read = serializer.deserializeRevisionHistory(history);

        assertEquals(2, read.size());
        assertEquals(2_000_000L, read.get(0).getDate().getTimeInMillis());
        assertEquals("ann", read.get(1).getUser());

        Element broken = new Element(CJVRevisionSerializer.REVISION_HISTORY);
        // The date attribute holds text that is not a date; the entry is still read, with a null
        // date instead of an exception.
        broken.addContent(new Element(CJVRevisionSerializer.REVISION).setAttribute("date", "yesterday"));
        assertNull(serializer.deserializeRevisionHistory(broken).get(0).getDate());
    }
}
