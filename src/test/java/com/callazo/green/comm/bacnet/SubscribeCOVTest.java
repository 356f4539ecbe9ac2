package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.objects.AnalogValueObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Job 10: stack A subscribes to changes of an analog value of stack B with SubscribeCOV, sent as
 * the network-point manager sends it (service choice first, through bxmlRequest). B accepts it,
 * answers an unknown object with an error and a request with trailing data with a reject.
 */
class SubscribeCOVTest
{
    private static ASNBuffer subscribe(int objid, boolean trailing) throws Exception
    {
        ASNBuffer buffer = new ASNBuffer(50);
        buffer.writeByte((byte) 5);
        buffer.encodeUnsigned(0, 1);
        buffer.encodeObjectId(1, objid);
        buffer.encodeBoolean(2, true);
        buffer.encodeUnsigned(3, 30);
        if (trailing)
            buffer.encodeUnsigned(4, 99);
        return buffer;
    }

    @Test
    void subscriptionIsAcceptedOnlyForAKnownObjectAndAWellFormedRequest() throws Exception
    {
        try (LoopbackPair pair = new LoopbackPair(48))
        {
            pair.b.getDevice().addLocalObject(new AnalogValueObject(1));
            int av1 = BACnet.makeObjid(2, 1);
            BACnetClientHelper client = pair.clientA();

            client.bxmlRequest(pair.deviceB, subscribe(av1, false), true);

            BACnetErrorException unknown = assertThrows(BACnetErrorException.class,
                    () -> client.bxmlRequest(pair.deviceB, subscribe(BACnet.makeObjid(2, 7), false), true));
            assertEquals(BACnetErrorException.ERROR_UNKNOWN_OBJECT.getValue(), unknown.getErrorCode());

            BACnetRejectException reject = assertThrows(BACnetRejectException.class,
                    () -> client.bxmlRequest(pair.deviceB, subscribe(av1, true), true));
            assertEquals(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS.getValue(), reject.getReason());
        }
    }
}
