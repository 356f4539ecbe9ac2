package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.objects.AnalogValueObject;
import com.callazo.green.common.CJNamedIntValue;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Job 4: stack A, which takes no segmented answers, reads five properties of 40 analog values of
 * stack B with ReadPropertyMultiple. The object names are longer than A's size estimate, so an
 * answer does not fit one APDU and B aborts (segmentation not supported); with the fallback A
 * splits the request further and gets every object, without it the abort reaches the caller.
 */
class ReadPropertyMultipleFallbackTest
{
    private static final int OBJECTS = 40;

    @Test
    void tooLargeAnswerIsSplitWithFallbackAndAbortsWithout() throws Exception
    {
        byte[] ipA = {127, 0, 72, 1};
        byte[] ipB = {127, 0, 72, 5};
        BACnetProtocol b = LoopbackPair.startSimulated("stackB", ipB, 272);
        BACnetProtocol a = null;
        try
        {
            // A 2 s timeout with one retry limits how long a lost answer can hold up the test.
            a = new BACnetProtocol(new CJNamedIntValue("timeout", 2000), new CJNamedIntValue("retries", 1));
            a.start("stackA", new BACnetDataLinkIP(LoopbackPair.PORT, new BACnetAddress(0, ipA, LoopbackPair.MASK)),
                    "stackA Server", 172, 0, false, false, false);
            // Object type 8 with instance 272, the instance stack B was started with.
            int deviceB = BACnet.makeObjid(8, 272);
            // as B's I-Am tells: 1024-octet APDUs, segmentation both ways
            a.getDevice().getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(deviceB,
                    new BACnetAddress(0, LoopbackPair.mac(ipB)), 1024, 0, 24, 255), false);
            // names far longer than the client's size estimate for a character string
            Properties names = new Properties();
            for (int i = 1; i <= OBJECTS; i++)
                names.setProperty("AV." + i + ".name", "point " + i + " " + "x".repeat(180));
            for (int i = 1; i <= OBJECTS; i++)
            {
                AnalogValueObject av = new AnalogValueObject(i);
                av.loadProperties(names);
                b.getDevice().addLocalObject(av);
            }
            BACnetClientHelper client = new BACnetClientHelper(a);

            List<BACnetMultiplePropertyContainer.PropertyData> props = new ArrayList<>();
            for (int propid : new int[]{BACnet.PROPID_OBJECT_NAME, BACnet.PROPID_DESCRIPTION, BACnet.PROPID_PRESENT_VALUE,
                    BACnet.PROPID_STATUS_FLAGS, BACnet.PROPID_OBJECT_TYPE})
                props.add(new BACnetMultiplePropertyContainer.PropertyData(propid, -1, -1));
            List<BACnetMultiplePropertyContainer> reads = new ArrayList<>();
            for (int i = 1; i <= OBJECTS; i++)
                reads.add(new BACnetMultiplePropertyContainer(BACnet.intToString(deviceB), BACnet.intToString(BACnet.makeObjid(2, i)), props));

            // The first call, with the fallback off, must show B's abort to the caller. The
            // second, with it on, must return all 40 objects.
            BACnetAbortException abort = assertThrows(BACnetAbortException.class, () -> client.readPropertyMultiple(reads, false));
            assertEquals(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED.getValue(), abort.getReason());

            // Results come back in request order. Each holds the object id in context tag 0, then
            // its list of results in context 1, which is skipped whole.
            ASNBuffer result = (ASNBuffer) client.readPropertyMultiple(reads, true);
            for (int i = 1; i <= OBJECTS; i++)
            {
                assertEquals(BACnet.makeObjid(2, i), result.decodeObjectId(0));
                result.skipContext(1);
            }
        }
        finally
        {
            // a is still null if its construction failed. b is always stopped, since it was
            // started before the try.
            if (a != null) a.stop();
            b.stop();
        }
    }
}
