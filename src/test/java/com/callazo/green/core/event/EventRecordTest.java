/*
 * Runs the event records of one new system through their store: a record is added, listed among
 * the system events, acknowledged and deleted, and a system error is completed from its template
 * before it is stored. Two BACnet decodings are also checked, one for a timestamp that carries
 * only a time and one for life-safety event values placed under a node. The system is made and its
 * database opened once, before all tests. Each test that stores a record deletes it again, so the
 * list of system events holds only the record of the first test when it counts them.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** An event on a new Derby system: recorded in the event database, listed, acknowledged and deleted. */
class EventRecordTest
{
    /**
     * Runs once before all tests; the database has to be open before any record is stored or read.
     */
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        // Derby's home (and log) in the test installation's systems folder, as the Derby bridge sets it
        System.setProperty("derby.system.home", CJProductDirectories.getSystemsDir().getAbsolutePath());
        CoreTestSystems.create("events1");
        CoreDatabaseServer.open("events1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    /**
     * Paired with the enter call of the setup, once all tests have run.
     */
    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    /**
     * The time bound is one minute past now, so a record stamped at the current second falls
     * inside it; the list is raw, so callers cast its entries to CoreEventRecord.
     */
    private static List systemEvents() throws Exception
    {
        return CoreEventRecordManager.selectSystemEvents(100, System.currentTimeMillis() + 60000, true, true);
    }

    @Test
    void recordListAcknowledgeDelete() throws Exception
    {
        CoreEventRecord r = new CoreEventRecord();
        r.setRecordType(6);                       // a system event, an incident of its own
        r.setShortText("Disk space low");
        r.setMessageText("Disk space low on the server");
        r.setCategory("system");
        r.setCritical(true);
        r.setAckRequired(true);
        // Whole seconds only: a clock of 12345 ms gives 12000 ms, and the ID expected below is
        // that value times 1000, here 12000000.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        r.setGenerationTime(now);
        r.setReceiptTime(now);
        CoreEventRecordManager.addRecord(r);
        // addRecord sets the ID on the record it is given, so the ID is read back from r.
        long id = r.getRecordID();
        assertEquals(now.getTime() * 1000, id);    // first record of its generation time

        List listed = systemEvents();
        assertEquals(1, listed.size());
        CoreEventRecord got = (CoreEventRecord)listed.get(0);
        assertEquals("Disk space low", got.getShortText());
        // Pending because the record asked for an acknowledgement and none has been made yet.
        assertTrue(got.getAckPending());

        // Acknowledges as operator DBID 5, one second after the generation time, with the comment
        // that is asserted below.
        CoreEventRecordManager.ackRecord(id, 5, new Date(now.getTime() + 1000), "seen");
        CoreEventRecord acked = CoreEventRecordManager.selectRecord(id);
        assertFalse(acked.getAckPending());
        assertEquals(5, acked.getAckOperatorDbid());
        assertEquals("seen", acked.getComments());

        // After deletion the record is gone from the list, and a direct select fails with
        // CoreEventRecordException.
        CoreEventRecordManager.deleteRecord(id);
        assertTrue(systemEvents().isEmpty());
        assertThrows(CoreEventRecordException.class, () -> CoreEventRecordManager.selectRecord(id));
    }

    @Test
    void aSystemErrorTakesItsTextAndAcknowledgementFromTheSystemTemplate() throws Exception
    {
        // the record as EventRequestProcessor.coreError makes it, completed and stored as logEvent does
        CoreEventRecord r = new CoreEventRecord();
        r.setRecordType(6);
        r.setEventType(-1);
        r.setToState(1);
        r.setMessageText("");
        r.setShortText("Service failed");
        r.setLongText("Service failed to start");
        r.setCategory("system_error");
        r.setGenerationTime(new Date());
        r.setReceiptTime(r.getGenerationTime());
        // The adapter is built over an open session; its setEventRecordParameters gives the record
        // the template asserted below, "system" though the category is "system_error", and a
        // pending acknowledgement the record itself never asked for.
        try (CoreDataSession session = CoreDataSession.open())
        {
            EventAdapter.createAdapter(session, r).setEventRecordParameters();
        }
        CoreEventRecordManager.addRecord(r);

        CoreEventRecord got = CoreEventRecordManager.selectRecord(r.getRecordID());
        assertEquals("system", got.getTemplate());
        assertEquals("Service failed", got.getShortText());
        assertEquals("Service failed to start", got.getLongText());
        assertTrue(got.getAckPending());
        CoreEventRecordManager.deleteRecord(r.getRecordID());
    }

    @Test
    void aNotificationStampedWithATimeOnlyIsDatedToday() throws Exception
    {
        // a change-of-state notification whose timestamp is a time of this hour, 59 minutes
        byte hour = (byte) Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Context tags follow the BACnet event notification: 0 process ID, 1 initiating device, 2
        // event object, 3 timestamp, 6 event type, 8 notify type; choice 0 inside tag 3 is a time
        // with no date.
        ASNBuffer b = new ASNBuffer(64);
        b.encodeUnsigned(0, 1);
        b.encodeObjectId(1, BACnet.makeObjid(8, 1));
        b.encodeObjectId(2, BACnet.makeObjid(3, 1));
        b.encodeOpen(3);
        b.encodeTime(0, new byte[] {hour, 59, 0, 0}, 4);
        b.encodeClose(3);
        b.encodeEnumerated(6, 1);
        b.encodeEnumerated(8, 0);
        CoreEventRecord r = BACnetDecodeEventNotification.decode(new ASNBuffer(b.getData()));
        long off = r.getGenerationTime().getTime() - System.currentTimeMillis();
        // The stamp hour:59:00 today lies within one hour of now: at 14:10 it is 14:59, 49 minutes
        // ahead; a stamp dated any other day would be off by many hours.
        assertTrue(Math.abs(off) < 3600000, "generation time off by " + off + " ms");
    }

    @Test
    void lifeSafetyEventValuesSitUnderTheirEventNode() throws Exception
    {
        // Tag 12 holds the event values and tag 8 inside it the change-of-life-safety choice; the
        // same two numbers are passed to the decoder below.
        ASNBuffer b = new ASNBuffer(32);
        b.encodeOpen(12);
        b.encodeOpen(8);
        b.encodeEnumerated(0, 3);              // new state
        b.encodeEnumerated(1, 0);              // new mode
        b.encodeBitStringFromString(2, "1000");
        b.encodeEnumerated(3, 0);              // operation expected
        b.encodeClose(8);
        b.encodeClose(12);
        try (CoreDataSession session = CoreDataSession.open())
        {
            // The values node is created under /tmp in this session and is never committed here.
            CoreNode values = session.getExpectedNode("/tmp").createChild((short) 501, "eventValues", false, "");
            BACnetBaseTypeDecoder.decodeNotificationParameters(values, new ASNBuffer(b.getData()), 12, 8);
            // Values are read back by path under the choice name, as decimal strings of the
            // enumerations encoded above.
            assertEquals("3", values.evalToNode("change_of_life_safety/new_state").getValueString());
            assertEquals("0", values.evalToNode("change_of_life_safety/operation_expected").getValueString());
        }
    }
}
