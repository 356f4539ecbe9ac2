/*
 * Checks WriteProperty, WritePropertyMultiple and ReadPropertyMultiple between two loopback
 * stacks, including array indexes, counts and error replies. Before each test a fresh LoopbackPair
 * on block 8 is started, with two analog values added to stack B, and a client helper is built on
 * stack A; after each test both stacks stop. Values go out through small helpers that encode one
 * item into an ASNBuffer, and answers come back as ASNBuffers that the tests decode in order. Some
 * tests add further objects to B's device first, so they must be added before the client reads
 * them.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.WritePropertyMultipleException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.objects.AnalogValueObject;
import com.callazo.green.comm.objects.CollectorObject;
import com.callazo.green.comm.objects.MSValueObject;
import com.callazo.green.comm.objects.NotificationClassObject;
import com.callazo.green.comm.objects.ProgramObject;
import com.callazo.green.comm.objects.ScheduleObject;
import com.callazo.green.comm.objects.TrendObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 3-4: stack A writes and reads properties of analog-value and other objects served by stack
 * B, arrays also by index, with WriteProperty, WritePropertyMultiple and ReadPropertyMultiple, and
 * gets B's errors back.
 */
class PropertyServicesTest
{
    private LoopbackPair pair;
    private BACnetClientHelper client;
    /**
     * Object type 2 with instances 1 and 2, matching the two AnalogValueObject instances added to
     * B in start.
     */
    private final int av1 = BACnet.makeObjid(2, 1);
    private final int av2 = BACnet.makeObjid(2, 2);

    @BeforeEach
    void start() throws Exception
    {
        pair = new LoopbackPair(8);
        pair.b.getDevice().addLocalObject(new AnalogValueObject(1));
        pair.b.getDevice().addLocalObject(new AnalogValueObject(2));
        client = pair.clientA();
    }

    @AfterEach
    void stop()
    {
        pair.close();
    }

    /**
     * Each helper returns a buffer holding one encoded value, which the client sends as the
     * property value or list of values.
     */
    private static ASNBuffer real(float value) throws Exception
    {
        ASNBuffer buffer = new ASNBuffer(8);
        buffer.encodeReal(-1, value);
        return buffer;
    }

    private static ASNBuffer text(String value) throws Exception
    {
        ASNBuffer buffer = new ASNBuffer(32);
        buffer.encodeCharacterString(-1, value);
        return buffer;
    }

    private static ASNBuffer unsigned(int value) throws Exception
    {
        ASNBuffer buffer = new ASNBuffer(8);
        buffer.encodeUnsigned(-1, value);
        return buffer;
    }

    /**
     * Index -1 reads the whole property; on arrays index 0 gives the size and 1 upward an element,
     * as the array test shows.
     */
    private ASNBuffer read(int objid, int propid, int index) throws Exception
    {
        return (ASNBuffer) client.readProperty(pair.deviceB, objid, propid, index);
    }

    /** A multi-state value whose configuration gives it the named state texts, or none. */
    private MSValueObject multiState(int instance, String key, String value)
    {
        // The key is built as "MSV.<instance>.<key>", e.g. instance 1 and key "state-text_str"
        // give "MSV.1.state-text_str"; the object is added to B before being returned, so it can
        // be read at once.
        MSValueObject states = new MSValueObject(instance);
        Properties config = new Properties();
        config.setProperty("MSV." + instance + "." + key, value);
        states.loadProperties(config);
        pair.b.getDevice().addLocalObject(states);
        return states;
    }

    @Test
    void writePropertyThenReadItBack() throws Exception
    {
        client.writeProperty(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1, 8, real(42.5f));
        ASNBuffer value = (ASNBuffer) client.readProperty(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1);
        assertEquals(42.5f, value.decodeReal(-1));
    }

    @Test
    void writeSeveralThenReadSeveralInOneRequest() throws Exception
    {
        // The multiple-property containers take device and object ids as strings, so the numeric
        // ids are turned into text here.
        String dev = BACnet.intToString(pair.deviceB);
        List<BACnetObjectPropertyContainer> writes = new ArrayList<>();
        for (int objid : new int[]{av1, av2})
        {
            // Each object gets two value pairs in one request: present value 1.5 for av1 or 2.5
            // for av2, and the names "point-1" and "point-2".
            BACnetObjectPropertyContainer object = new BACnetObjectPropertyContainer(dev, BACnet.intToString(objid));
            BACnetPropertyContainer value = new BACnetPropertyContainer(pair.deviceB, objid, BACnet.PROPID_PRESENT_VALUE, -1, -1);
            value.setBuffer(real(objid == av1 ? 1.5f : 2.5f));
            object.addValuePair(value);
            BACnetPropertyContainer name = new BACnetPropertyContainer(pair.deviceB, objid, BACnet.PROPID_OBJECT_NAME, -1, -1);
            name.setBuffer(text("point-" + BACnet.getObjidInstance(objid)));
            object.addValuePair(name);
            writes.add(object);
        }
        client.writePropertyMultiple(pair.deviceB, writes);

        List<BACnetMultiplePropertyContainer.PropertyData> props = List.of(
                new BACnetMultiplePropertyContainer.PropertyData(BACnet.PROPID_PRESENT_VALUE, -1, -1),
                new BACnetMultiplePropertyContainer.PropertyData(BACnet.PROPID_OBJECT_NAME, -1, -1));
        List<BACnetMultiplePropertyContainer> reads = new ArrayList<>();
        reads.add(new BACnetMultiplePropertyContainer(dev, BACnet.intToString(av1), props));
        reads.add(new BACnetMultiplePropertyContainer(dev, BACnet.intToString(av2), props));
        // The answer is decoded strictly in the order it was requested: per object the id (tag 0),
        // an open tag 1, then per property its id (tag 2) and its value inside tags 4, and a
        // closing tag 1.
        ASNBuffer result = (ASNBuffer) client.readPropertyMultiple(reads, true);

        for (int objid : new int[]{av1, av2})
        {
            assertEquals(objid, result.decodeObjectId(0));
            result.decodeOpen(1);
            assertEquals(BACnet.PROPID_PRESENT_VALUE, result.decodeEnumerated(2));
            result.decodeOpen(4);
            assertEquals(objid == av1 ? 1.5f : 2.5f, result.decodeReal(-1));
            result.decodeClose(4);
            assertEquals(BACnet.PROPID_OBJECT_NAME, result.decodeEnumerated(2));
            result.decodeOpen(4);
            assertEquals("point-" + BACnet.getObjidInstance(objid), result.decodeCharacterString(-1));
            result.decodeClose(4);
            result.decodeClose(1);
        }
    }

    @Test
    void unknownObjectAndReadOnlyPropertyComeBackAsErrors() throws Exception
    {
        // Instance 99 was never added to B, so B answers with an error instead of a value.
        BACnetErrorException unknown = assertThrows(BACnetErrorException.class,
                () -> client.readProperty(pair.deviceB, BACnet.makeObjid(2, 99), BACnet.PROPID_PRESENT_VALUE, -1));
        assertEquals(BACnetErrorException.ERROR_UNKNOWN_OBJECT.getValue(), unknown.getErrorCode());

        // Object type cannot be written, so the write is refused even though the value is well
        // formed.
        BACnetErrorException denied = assertThrows(BACnetErrorException.class,
                () -> client.writeProperty(pair.deviceB, av1, BACnet.PROPID_OBJECT_TYPE, -1, -1, real(1f)));
        assertEquals(BACnetErrorException.ERROR_WRITE_ACCESS_DENIED.getValue(), denied.getErrorCode());

        // a WritePropertyMultiple stops at its first failed write and names it; the writes before it stay
        BACnetObjectPropertyContainer object = new BACnetObjectPropertyContainer(BACnet.intToString(pair.deviceB), BACnet.intToString(av1));
        BACnetPropertyContainer value = new BACnetPropertyContainer(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1, -1);
        value.setBuffer(real(7f));
        object.addValuePair(value);
        BACnetPropertyContainer type = new BACnetPropertyContainer(pair.deviceB, av1, BACnet.PROPID_OBJECT_TYPE, -1, -1);
        type.setBuffer(real(1f));
        object.addValuePair(type);
        WritePropertyMultipleException failed = assertThrows(WritePropertyMultipleException.class,
                () -> client.writePropertyMultiple(pair.deviceB, List.of(object)));
        assertEquals(BACnetErrorException.ERROR_WRITE_ACCESS_DENIED.getValue(), failed.getErrorCode());
        assertEquals(av1, failed.getObjid());
        assertEquals(BACnet.PROPID_OBJECT_TYPE, failed.getPropid());
        // Reading back 7 shows the present value written before the failed object-type write was
        // kept.
        assertEquals(7f, ((ASNBuffer) client.readProperty(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1)).decodeReal(-1));
    }

    @Test
    void indexedReadsOfArraysAnswerTheSizeOrTheElement() throws Exception
    {
        // The configured text holds three states, so index 0 reads 3 and index 2 reads "mid",
        // since elements count from 1.
        MSValueObject states = multiState(1, "state-text_str", "{\"low\",\"mid\",\"high\"}");
        NotificationClassObject nc = new NotificationClassObject(1);
        ASNBuffer priorities = new ASNBuffer(16);
        for (int priority : new int[]{200, 100, 50})
            priorities.encodeUnsigned(-1, priority);
        // Property 86 is filled from the three encoded unsigneds, so its size is 3 and index 1 is
        // the first value, 200.
        nc.decodePropertyRestore(new BACnetPacket(priorities.getData(), priorities.getLength()), 86);
        pair.b.getDevice().addLocalObject(nc);
        TrendObject trend = new TrendObject(1);
        ProgramObject program = new ProgramObject(1);
        ScheduleObject schedule = new ScheduleObject(1);
        pair.b.getDevice().addLocalObject(trend);
        pair.b.getDevice().addLocalObject(program);
        pair.b.getDevice().addLocalObject(schedule);

        assertEquals(3, read(states.getObjid(), 110, 0).decodeUnsigned(-1));
        assertEquals("mid", read(states.getObjid(), 110, 2).decodeCharacterString(-1));
        assertEquals(3, read(nc.getObjid(), 86, 0).decodeUnsigned(-1));
        assertEquals(200, read(nc.getObjid(), 86, 1).decodeUnsigned(-1));
        // Each object type added here must answer a non-empty property list, checked through its
        // size at index 0.
        for (int objid : new int[]{states.getObjid(), nc.getObjid(), trend.getObjid(), program.getObjid(), schedule.getObjid()})
            assertTrue(read(objid, BACnet.PROPID_PROPERTY_LIST, 0).decodeUnsigned(-1) > 0);
    }

    @Test
    void writesToArraysAndCountsTakeEffectAndSucceed() throws Exception
    {
        // state text is configured, but the object has no list until one is written
        MSValueObject states = multiState(2, "state-text", "configured");
        // Two strings in one buffer make a two-element list, "off" and "on", written whole with
        // index -1.
        ASNBuffer texts = text("off");
        texts.encodeCharacterString(-1, "on");
        client.writeProperty(pair.deviceB, states.getObjid(), 110, -1, -1, texts);
        // Writing index 2 replaces "on" with "auto"; the count read from property 74 stays 2
        // because an element write does not grow the list.
        client.writeProperty(pair.deviceB, states.getObjid(), 110, 2, -1, text("auto"));
        assertEquals("auto", read(states.getObjid(), 110, 2).decodeCharacterString(-1));
        assertEquals(2, read(states.getObjid(), 74, -1).decodeUnsigned(-1));

        // the device's daylight-saving dates take their count at index 0
        client.writeProperty(pair.deviceB, pair.deviceB, 3800, 0, -1, unsigned(10));

        CollectorObject collector = new CollectorObject(1);
        pair.b.getDevice().addLocalObject(collector);
        // The collector must keep the 12 written to property 4603, while property 4602 still reads
        // 0.
        client.writeProperty(pair.deviceB, collector.getObjid(), 4603, -1, -1, unsigned(12));
        assertEquals(12, read(collector.getObjid(), 4603, -1).decodeUnsigned(-1));
        assertEquals(0, read(collector.getObjid(), 4602, -1).decodeUnsigned(-1));
    }

    @Test
    void scheduleWithNoEntryInForcePresentsItsDefault() throws Exception
    {
        ScheduleObject schedule = new ScheduleObject(1);
        pair.b.getDevice().addLocalObject(schedule);
        ASNBuffer on = new ASNBuffer(8);
        on.encodeEnumerated(-1, 1);
        // Property 174 is written with enumerated 1, and with no entry in force the present value
        // must read that same 1.
        client.writeProperty(pair.deviceB, schedule.getObjid(), 174, -1, -1, on);
        assertEquals(1, read(schedule.getObjid(), BACnet.PROPID_PRESENT_VALUE, -1).decodeEnumerated(-1));
    }
}
