package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/**
 * What the alarm and trend collectors read from a station's answers: bit alarm records, the end
 * of the part received and of the station's records, an unknown record; trend buffers of both
 * kinds, the newest sample last.
 */
class CMnetRecordsTest
{
    private static CMnetBuffer text(String s)
    {
        return new CMnetBuffer(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void bitAlarmRecordsAndTheEnds() throws Exception
    {
        CMnetEventContainer container = new CMnetEventContainer(1, 95);
        // The record is 'B', module 03, function block 04, the date parts 1FF3, 0438 and 1E, then
        // alarm bits 0202. The 'N' after it follows the record.
        CMnetBuffer buffer = text("B0304" + "1FF3" + "0438" + "1E" + "0202" + "N");
        CMnetEventContainer.EventData bits = container.parse(buffer);
        assertTrue(bits.dataValid() && bits.hasData());
        assertEquals(3, bits.getModuleNumber());
        assertEquals(4, bits.getFbNumber());
        assertEquals(0x0202, bits.getAlarmBits());
        assertFalse(bits.isControlByte());
        assertEquals(CMnetUtility.createDate(0x1FF3, 0x438, 0x1E), bits.getDate());
        // the station holds no more, and the part received is used up
        assertFalse(container.parse(buffer).hasData());
        assertFalse(container.parse(buffer).dataValid());
        // An unknown leading letter is refused rather than skipped.
        assertThrows(CMnetException.class, () -> container.parse(text("X")));
    }

    @Test
    void trendBuffersOfBothKinds() throws Exception
    {
        ITrendData analog = new CMnetOldTrendContainer(1, 95, 1, 2, false, true).parse(
                text("1FF3" + "0438" + "00" + "012C" + "0002" + "41200000" + "40200000"));
        assertArrayEquals(new Object[]{10.0f, 2.5f}, analog.getSamples());
        assertEquals(300, analog.getIntervalInSeconds());
        assertEquals(CMnetUtility.createDate(0x1FF3, 0x438, 0), analog.getDate());

        ITrendData digital = new CMnetOldTrendContainer(1, 95, 1, 2, true, false).parse(
                text("1FF3" + "0438" + "00" + "003C" + "0003" + "101"));
        assertArrayEquals(new Object[]{true, false, true}, digital.getSamples());
        assertTrue(digital.hasData());
    }
}
