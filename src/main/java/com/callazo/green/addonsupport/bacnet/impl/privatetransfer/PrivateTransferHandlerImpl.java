/*
 * Sends and receives airflow discovery messages as BACnet private transfers, translating between
 * these API calls and raw ASN buffers from the Context. Each request packs big-endian four-byte
 * object ids into one octet string, sends it under a fixed private transfer number, and decodes
 * any reply into object identifiers. CommException from the communication layer is rethrown as
 * BACnetException. Replies to remote discovery are parsed by the same private decoder, whether
 * they come back from a confirmed request or arrive through a registered consumer.
 */
package com.callazo.green.addonsupport.bacnet.impl.privatetransfer;

import com.callazo.green.addonsupport.bacnet.BACnetDevice;
import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.PrivateTransferHandler;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.RemoteDiscoveryHandler;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.RemoteDiscoveryResponse;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.impl.Context;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;

public class PrivateTransferHandlerImpl implements PrivateTransferHandler {

    private final Context context;

    public PrivateTransferHandlerImpl(Context context) {
        this.context = context;
    }

    @Override
    public List<BACnetObjectIdentifier> sendAirflowDiscovery(BACnetDevice device, short objType) throws BACnetException {
        try {        
            ASNBuffer buf = new ASNBuffer(500);
            ASNBuffer tmp_buf = new ASNBuffer(4);
            // The object type is combined with a fixed instance number into one object id, which
            // becomes the four-byte request payload.
            int constructedWildId = CommUtility.makeObjid(objType, 4194303);
            tmp_buf.writeBytesFromLong(constructedWildId, 4, Buffer.Endian.Big);
            buf.encodeOctetString(-1, tmp_buf.getData(), 4);
            // Sent as confirmed private transfer number 9 to the target device's id; the call
            // returns the reply buffer.
            ASNBuffer buffer = context.sendConfirmedPrivateTransfer(device.getDeviceIdentifier().getObjectId(), 9, buf);
            buffer.decodeOctetStringOpen(-1);

            // Reply layout: an entry count byte, one byte read and discarded, then count four-byte
            // big-endian ids; for a count of 2 that is 2 + 8 = 10 bytes after the octet string
            // opening.
            int count = buffer.readByte();
            buffer.readByte();

            List<BACnetObjectIdentifier> objIds = new ArrayList<BACnetObjectIdentifier>(count);

            for (int i=0; i<count; i++) {
                objIds.add(new BACnetObjectIdentifier((int) buffer.readSignedBytesIntoLong(4, Buffer.Endian.Big)));
            }

            return objIds;
        } catch (CommException e) {
            // Keeps the communication error's message and sets that error as the cause.
            throw new BACnetException(e.getMessage(), e);
        }
    }

    @Override
    public List<BACnetObjectIdentifier> sendAirflowDiscovery(BACnetDevice device, ObjectType objType) throws BACnetException {
        return sendAirflowDiscovery(device, objType.getNumber());
    }

    @Override
    public RemoteDiscoveryResponse sendRemoteAirflowDiscovery(BACnetObjectIdentifier asDevice, BACnetObjectIdentifier asObject, BACnetObjectIdentifier lastDeviceFound, BACnetObjectIdentifier lastObjectFound, boolean confirmed) throws BACnetException {
        try {
            ASNBuffer buf = new ASNBuffer(500);
            ASNBuffer tmp_buf = new ASNBuffer(20);
            // Payload order is lastObjectFound, asDevice, asObject, twelve bytes in all;
            // lastDeviceFound is not in the payload but is used as the destination.
            tmp_buf.writeBytesFromLong(lastObjectFound.getObjectId(), 4, Buffer.Endian.Big);
            tmp_buf.writeBytesFromLong(asDevice.getObjectId(), 4, Buffer.Endian.Big);
            tmp_buf.writeBytesFromLong(asObject.getObjectId(), 4, Buffer.Endian.Big);

            buf.encodeOctetString(-1, tmp_buf.getData(), 12);

            if (confirmed) {
                ASNBuffer buffer = context.sendConfirmedPrivateTransfer(lastDeviceFound.getObjectId(), 11, buf);
                return processRemoteDiscoveryResponse(buffer);
            } else {
                context.sendUnconfirmedPrivateTransfer(lastDeviceFound.getObjectId(), 11, buf);
                // Unconfirmed sends get no reply, so callers receive null and must check for it
                // before use.
                return null;
            }
        } catch (CommException e) {
            throw new BACnetException(e.getMessage(), e);
        }
    }

    /**
     * Expects a count byte, a discarded byte, three four-byte ids passed in order to the
     * RemoteDiscoveryResponse constructor, then count ids; with a count of 1 that is 2 + 12 + 4 =
     * 18 bytes.
     */
    private RemoteDiscoveryResponse processRemoteDiscoveryResponse(ASNBuffer buf) throws CommException {
        buf.decodeOctetStringOpen(-1);


        int count = buf.readByte();
        buf.readByte();
        int airsourcedevid = (int) buf.readSignedBytesIntoLong(4, Buffer.Endian.Big);
        int airsourceobjid = (int) buf.readSignedBytesIntoLong(4, Buffer.Endian.Big);
        int airFlowdevid = (int) buf.readSignedBytesIntoLong(4, Buffer.Endian.Big);
        List<BACnetObjectIdentifier> objIds = new ArrayList<BACnetObjectIdentifier>(count);
        for (int i = 0; i < count; i++) {
            objIds.add(new BACnetObjectIdentifier((int) buf.readSignedBytesIntoLong(4, Buffer.Endian.Big)));
        }

        return new RemoteDiscoveryResponse(new BACnetObjectIdentifier(airsourcedevid),
                                               new BACnetObjectIdentifier(airsourceobjid),
                                               new BACnetObjectIdentifier(airFlowdevid),
                                               objIds);
    }

    @Override
    public void registerRemoteAirflowDiscoveryHandler(final RemoteDiscoveryHandler handler) {
        // Registers an anonymous consumer for service number 12 that decodes each incoming
        // packet's buffer with the same parser and hands the result to the handler.
        context.registerPrivateTransferConsumer(new IPTServiceConsumer() {
            @Override
            public void process(BACnetPacket p) {
                try {
                    handler.handle(processRemoteDiscoveryResponse(p.getAsnBuffer()));
                } catch (CommException e) {
                    // packets that cannot be decoded are ignored
                }
            }

            @Override
            public boolean useDeadList() {
                return false;
            }

            @Override
            public int getServiceNumber() {
                return 12;
            }
        });
    }
}
