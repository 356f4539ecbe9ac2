/*
 * Writes a SerializedViewInfo to bytes with getDataBytes and reads them into a fresh object with
 * readInfo. The namespace, lock flag, creator and view type must all survive the round trip. Info
 * read from hand-written XML without a modification date must gain one when it is written again.
 */
package com.callazo.green.common.foundation.serialize.view;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SerializedViewInfoTest {
    @Test
    void infoInANamespaceReadsBackItsValues() {
        SerializedViewInfo info = new SerializedViewInfo();
        info.namespace = "http://www.example.com/view";
        info.isLockedFromUser = true;
        info.createdBy = "Factory";
        info.internalViewType = SerializedViewInfo.ViewType.GRAPHIC;

        SerializedViewInfo read = new SerializedViewInfo();
        // readInfo reports success as a boolean, and the test requires true before it compares any
        // field.
        assertTrue(read.readInfo(new ByteArrayInputStream(info.getDataBytes())));

        assertEquals("http://www.example.com/view", read.namespace);
        assertTrue(read.isLockedFromUser);
        assertEquals("Factory", read.createdBy);
        assertEquals(SerializedViewInfo.ViewType.GRAPHIC, read.internalViewType);
    }

    @Test
    void infoReadWithoutADateIsWrittenAgain() {
        SerializedViewInfo read = new SerializedViewInfo();
        assertTrue(read.readInfo(new ByteArrayInputStream("<info x-offset=\"0\" y-offset=\"0\" version=\"1\"><created-by value=\"Factory\"/></info>".getBytes())));

        SerializedViewInfo again = new SerializedViewInfo();
        assertTrue(again.readInfo(new ByteArrayInputStream(read.getDataBytes())));
        assertEquals("Factory", again.createdBy);
        // Only the presence of the date is checked, not its value.
        assertNotNull(again.lastModifiedDate);
    }
}
