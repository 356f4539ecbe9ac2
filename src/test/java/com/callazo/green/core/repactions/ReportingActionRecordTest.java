package com.callazo.green.core.repactions;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.CoreEventRecordManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Reporting action records of an alarm on a new Derby system, stored in the event database and read back. */
class ReportingActionRecordTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        // Derby's home (and log) in the test installation's systems folder, as the Derby bridge sets it
        System.setProperty("derby.system.home", CJProductDirectories.getSystemsDir().getAbsolutePath());
        CoreTestSystems.create("ras1");
        CoreDatabaseServer.open("ras1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void anOutputTextLongerThanItsColumnIsReadBackAsWritten() throws Exception
    {
        CoreEventRecord event = new CoreEventRecord();
        event.setRecordType(6);
        event.setShortText("Zone too warm");
        event.setCategory("system");
        Date now = new Date();
        event.setGenerationTime(now);
        event.setReceiptTime(now);
        // Adding the event gives it the record ID that the action below refers to.
        CoreEventRecordManager.addRecord(event);

        // an e-mail body of many lines, longer than one text column holds (10000 characters on Derby)
        StringBuilder body = new StringBuilder();
        // The loop stops once the body passes 12000 characters, so it always overflows one column.
        for (int i = 0; body.length() <= 12000; i++)
            body.append("Zone ").append(i).append(" too warm | see C:\\alarms\r\n");
        CoreRARecord action = new CoreRARecord();
        action.setEventRecordID(event.getRecordID());
        action.setOutputText(body.toString());
        CoreRARecordManager.addRecord(action);

        List<CoreRARecord> got = CoreRARecordManager.getEventRAs(event.getRecordID());
        assertEquals(1, got.size());
        // The whole body must come back in one piece, across every split and with all line ends.
        assertEquals(body.toString(), got.get(0).getOutputText());
    }
}
