package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.WritePropertyMultipleException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetObjectPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.objects.AnalogValueObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Jobs 3-4: stack A writes and reads properties of analog-value objects served by stack B with
 * WriteProperty, WritePropertyMultiple and ReadPropertyMultiple, and gets B's errors back.
 */
class PropertyServicesTest
{
    private LoopbackPair pair;
    private BACnetClientHelper client;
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
        String dev = BACnet.intToString(pair.deviceB);
        List<BACnetObjectPropertyContainer> writes = new ArrayList<>();
        for (int objid : new int[]{av1, av2})
        {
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
        BACnetErrorException unknown = assertThrows(BACnetErrorException.class,
                () -> client.readProperty(pair.deviceB, BACnet.makeObjid(2, 99), BACnet.PROPID_PRESENT_VALUE, -1));
        assertEquals(BACnetErrorException.ERROR_UNKNOWN_OBJECT.getValue(), unknown.getErrorCode());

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
        assertEquals(7f, ((ASNBuffer) client.readProperty(pair.deviceB, av1, BACnet.PROPID_PRESENT_VALUE, -1)).decodeReal(-1));
    }
}
