/*
 * Encodes private transfers with the core's Gen5 field factory and sends them from stack A to B's
 * simulated device as confirmed private transfers. It feeds the answers back through the core's
 * write callback or read decoder. Every group set writes into or reads into one shared config
 * node, created once in a test system. The last two tests need no stacks: one checks how a set is
 * split into chunks, and the other decodes a hand-built read answer.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.gen5.Gen5Property;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroup;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupPath;
import com.callazo.green.core.comm.gen5.Gen5PropertyGroupSet;
import com.callazo.green.core.comm.gen5.Gen5PropertyId;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.field.Gen5DecodeHelper;
import com.callazo.green.core.field.Gen5DownloadCallback;
import com.callazo.green.core.field.Gen5FieldFactory;
import com.callazo.green.core.field.gen5.Gen5WriteResponseProcessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Private transfers 20 and 21 between two stacks: A writes a property group of the simulated
 * device B's program as the core's Gen5 write encodes it, then reads it back into a node through
 * the core's Gen5 read decoder; a group B does not hold comes back as an error on its node, and a
 * repeated read by the id of a saved request gets the same values.
 */
class Gen5PrivateTransferTest
{
    /**
     * Handed to setupTestDevice as the folder for B's test device files.
     */
    @TempDir
    Path dir;

    /**
     * Static because the set-up and tear-down methods are static; both are shared by every test in
     * the class.
     */
    private static CoreDataSession session;
    /**
     * The node every group set's property is bound to, so decoded values and errors land on it.
     * Tests share it, which is why values are reset before they are compared.
     */
    private static CoreNode setpoint;

    /**
     * Runs once before all tests: it enters a test system, creates and opens its database in tools
     * mode, and makes the setpoint node in a writable session.
     */
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("gen5pt");
        CoreDatabaseServer.open("gen5pt", false, true, CoreDatabaseServer.TOOLS_MODE);
        session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        setpoint = session.getExpectedNode("/trees/config").createChild((short) 404, "setpoint");
    }

    /**
     * The session is closed before the test system is left.
     */
    @AfterAll
    static void back()
    {
        session.close();
        CoreTestSystems.leave();
    }

    /**
     * Builds a set for the given program id holding one group at the given path. The group has
     * property 7, whose data is the value ASN-encoded as a real and whose node is the setpoint
     * node.
     */
    private static Gen5PropertyGroupSet groupSet(int id, float value, Integer... path) throws Exception
    {
        Gen5PropertyGroup group = new Gen5PropertyGroup(new Gen5PropertyGroupPath(new ArrayList<>(List.of(path))));
        Gen5Property property = new Gen5Property(new Gen5PropertyId(7));
        ASNBuffer data = new ASNBuffer(10);
        data.encodeReal(-1, value);
        property.setData(data);
        property.setNode(setpoint);
        group.putGen5Property(property);
        Gen5PropertyGroupSet set = new Gen5PropertyGroupSet(id, setpoint);
        set.putPropertyGroup(group);
        return set;
    }

    /**
     * Sends the container's encoded request under its own service number and returns B's answer
     * buffer.
     */
    private static ASNBuffer transfer(BACnetClientHelper client, int device, BACnetPTContainer container) throws Exception
    {
        return (ASNBuffer) client.confirmedPrivateTransfer(device, container.getServiceNumber(), container.getBuffer(), true);
    }

    @Test
    void writeThenReadPropertyGroups() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(136))
        {
            ((BACnetTestDeviceSpec) pair.b.getDevice()).setupTestDevice(pair.b.getServer(), dir.toFile(), new Properties());
            BACnetClientHelper client = pair.clientA();
            String deviceId = Integer.toString(pair.deviceB);

            // write 21.5 into group <3><1> of program 1000
            BACnetPTContainer write = Gen5FieldFactory.createBACnetPTWriteContainer(deviceId, groupSet(1000, 21.5f, 3, 1), false, null);
            // The container now carries B's answer in place of the request, and the write callback
            // decodes that answer through the service request built next.
            write.setBuffer(transfer(client, pair.deviceB, write));
            List<String> failures = new ArrayList<>();
            CJServiceRequest written = Gen5FieldFactory.createBACnetServiceRequest(1, write, null);
            // The recorder collects every report of the write response decoder.
            new Gen5DownloadCallback(new Failures(failures), false).serviceCompleted(written);
            // Only "processed", so the decoder reported no failed write, group or property.
            assertEquals(List.of("processed"), failures);

            // read it back, saving the request
            Gen5PropertyGroupSet read = groupSet(1000, 0f, 3, 1);
            // The true flag asks B to save this read request.
            ASNBuffer answer = transfer(client, pair.deviceB, Gen5FieldFactory.createBACnetPTReadContainer(deviceId, read, true, null));
            // Decoding writes the value read into the setpoint node.
            new Gen5DecodeHelper(read).decodeGen5Response(answer, false);
            assertEquals(21.5f, Float.parseFloat(setpoint.getValueString()));
            // The reuse state holds the id under which B saved the request.
            assertNotNull(read.getReuseState());

            // the saved request read again by its id
            setpoint.setValueString("0");
            // Reads by the saved id instead of sending the groups again.
            answer = transfer(client, pair.deviceB, Gen5FieldFactory.createBACnetPTReadContainer(deviceId, read, false, read.getReuseState()));
            new Gen5DecodeHelper(read).decodeGen5Response(answer, false);
            assertEquals(21.5f, Float.parseFloat(setpoint.getValueString()));
        }
    }

    @Test
    void unknownGroupAndRequestIdAreErrors() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(140))
        {
            ((BACnetTestDeviceSpec) pair.b.getDevice()).setupTestDevice(pair.b.getServer(), dir.toFile(), new Properties());
            BACnetClientHelper client = pair.clientA();
            String deviceId = Integer.toString(pair.deviceB);

            // Path <9><9> is a group B does not hold.
            Gen5PropertyGroupSet read = groupSet(1000, 0f, 9, 9);
            ASNBuffer answer = transfer(client, pair.deviceB, Gen5FieldFactory.createBACnetPTReadContainer(deviceId, read, false, null));
            new Gen5DecodeHelper(read).decodeGen5Response(answer, false);
            // The error is set on the node rather than thrown.
            assertTrue(setpoint.getError().getMessage().contains("unknown object"), setpoint.getError().getMessage());

            // 42 is an id that B never issued for a saved request.
            read.setReuseState(42);
            ASNBuffer unknownRequest = transfer(client, pair.deviceB, Gen5FieldFactory.createBACnetPTReadContainer(deviceId, read, false, 42));
            // An unknown request id fails the whole decode with an error.
            assertThrows(BACnetErrorException.class, () -> new Gen5DecodeHelper(read).decodeGen5Response(unknownRequest, false));
            // After that failure the decoder has cleared the set's reuse state.
            assertNull(read.getReuseState());
        }
    }

    @Test
    void emptyGroupAfterAnOversizedGroupKeepsItsChunk() throws Exception
    {
        Gen5PropertyGroupSet set = groupSet(1000, 1f, 3, 1);
        // Adds property 8, with no data, to group <3><1>, so that group now has two properties.
        set.getPropertyGroup(new Gen5PropertyGroupPath(new ArrayList<>(List.of(3, 1)))).putGen5Property(new Gen5Property(new Gen5PropertyId(8)));
        // Adds an empty group <3><2> after it.
        set.putPropertyGroup(new Gen5PropertyGroup(new Gen5PropertyGroupPath(new ArrayList<>(List.of(3, 2)))));

        // Split with a limit of 1, the set yields two chunks, and the empty group is kept in the
        // second rather than dropped.
        List<Gen5PropertyGroupSet> chunks = set.breakIntoChunks(1);
        assertEquals(2, chunks.size());
        assertNotNull(chunks.get(1).getPropertyGroup(new Gen5PropertyGroupPath(new ArrayList<>(List.of(3, 2)))));
    }

    @Test
    void groupWithoutANodeIsSkippedWithItsList() throws Exception
    {
        // Hand-builds a read answer: inside two open context 0 tags comes one entry per group,
        // each a path, then context 1 with property id and value pairs, and optionally a context 3
        // list.
        ASNBuffer answer = new ASNBuffer(100);
        answer.encodeOpen(0);
        answer.encodeOpen(0);
        // group <9><9>, not in the set and without a node, with results and a list
        new Gen5PropertyGroupPath(new ArrayList<>(List.of(9, 9))).encodePath(answer);
        answer.encodeOpen(1);
        answer.encodeOpen(0);
        answer.encodeUnsigned(-1, 7);
        answer.encodeClose(0);
        answer.encodeOpen(1);
        answer.encodeReal(-1, 1f);
        answer.encodeClose(1);
        answer.encodeClose(1);
        // The context 3 list is added only to the group outside the set. The decoder must skip it
        // to reach the next group.
        answer.encodeOpen(3);
        answer.encodeUnsigned(-1, 1);
        answer.encodeClose(3);
        // group <3><1> of the set
        new Gen5PropertyGroupPath(new ArrayList<>(List.of(3, 1))).encodePath(answer);
        answer.encodeOpen(1);
        answer.encodeOpen(0);
        answer.encodeUnsigned(-1, 7);
        answer.encodeClose(0);
        answer.encodeOpen(1);
        answer.encodeReal(-1, 19.5f);
        answer.encodeClose(1);
        answer.encodeClose(1);
        answer.encodeClose(0);
        answer.encodeClose(0);

        // Group <9><9> is not in the set and has no node. The decoder passes over it and still
        // writes 19.5 from group <3><1>.
        new Gen5DecodeHelper(groupSet(1000, 0f, 3, 1)).decodeGen5Response(answer, false);
        assertEquals(19.5f, Float.parseFloat(setpoint.getValueString()));
    }

    /** Records what the core's write response decoder reports. */
    private static class Failures implements Gen5WriteResponseProcessor
    {
        /**
         * The list the test reads back; each callback appends one text.
         */
        private final List<String> events;

        Failures(List<String> events) { this.events = events; }

        /**
         * Initialize, processParstamp and complete record nothing, so only failures and
         * "processed" appear in the list.
         */
        public void initialize(CJServiceRequest req) { }
        public void writeFailed(BACnetErrorException ex) { events.add("write " + ex.getMessage()); }
        public void requestFailed(CJException ex) { events.add("request " + ex.getMessage()); }
        public void internalError(RuntimeException ex) { events.add("internal " + ex); }
        public void groupFailed(Gen5PropertyGroup writeGroup) { events.add("group " + writeGroup); }
        public void groupNotFound(Gen5PropertyGroup writeGroup, BACnetErrorException ex) { events.add("no group " + writeGroup); }
        public void propertyWriteFailed(Gen5PropertyGroup writeGroup, Gen5Property writeProperty, BACnetErrorException ex) { events.add("property " + writeProperty); }
        public void processParstamp(long parstamp) { }
        public void responseProcessed(boolean changed) { events.add("processed"); }
        public void complete() { }
    }
}
