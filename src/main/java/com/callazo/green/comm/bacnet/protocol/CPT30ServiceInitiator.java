/*
 * Tunnels a BVLC function through a router by wrapping it in a confirmed private transfer.
 * generatePacket encodes vendor 24, service 30 and a parameter block that holds the final
 * destination, the function code and optional data, then addresses the packet to the router. send
 * adds the device's segmentation limits and sends through the client request processor. It returns
 * the response parameters after parseResponseHeader has checked for the same vendor and service
 * pair.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.serviceframework.Service;
import com.callazo.green.serviceframework.ServiceManager;

public class CPT30ServiceInitiator
{
    private final BACnetProtocol protocol;

    public CPT30ServiceInitiator(BACnetProtocol protocol)
    {
        this.protocol = protocol;
    }

    BACnetPacket generatePacket(BACnetAddress routerAddress, BACnetAddress destination,
                                                         int bvlcFunction, byte[] data) throws CommException
    {
        ASNBuffer buffer = new ASNBuffer(30);

        buffer.encodeUnsigned(0, 24);
        buffer.encodeUnsigned(1, 30);

        buffer.encodeOpen(2);
        buffer.encodeAddress(0, destination);
        buffer.encodeUnsigned(1, bvlcFunction);

        // Data is left out entirely when null or empty, so the block then holds only the address
        // and the function code.
        if (data != null && data.length > 0)
            buffer.encodeOctetString(2, data, data.length);
        buffer.encodeClose(2);

        BACnetPacket packet = BACnetPacket.createApduPacket(480);
        packet.setServiceChoice(BACnet.CONFIRMED_PRIVATE_TRANSFER);

        packet.putBuffer(buffer);
        // The packet itself goes to the router; the true destination travels only inside the
        // parameter block.
        packet.setDestinationAddress(routerAddress);
        return packet;
    }

    BACnetPacket parseResponseHeader(BACnetPacket resultPacket) throws CommException
    {
        int vendorId = resultPacket.decodeUnsigned(0);
        int serviceId = resultPacket.decodeUnsigned(1);
        if (vendorId != 24 || serviceId != 30)
        {
            throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE,
                                            "Response to BBMD Tunnel has invalid data.");
        }

        // Consuming opening tag 2 leaves the packet positioned at the tunneled result, which send
        // returns through getData.
        resultPacket.decodeOpen(2);
        return resultPacket;
    }

    public ASNBuffer send(BACnetAddress routerAddress, BACnetAddress destination, int bvlcFunction, byte[] data) throws CommException
    {
        BACnetPacket packet = generatePacket(routerAddress, destination, bvlcFunction, data);

        packet.setSegSupported((byte) protocol.getDevice().getSegmentationSupported());
        packet.setMaxSegs((byte) protocol.getDevice().getMaxSegmentsAccepted());

        // The client service is found by replacing every "Server" in the server name with
        // "Client". A missing service or request processor ends in the error below, whose text
        // names the server.
        Service service = ServiceManager.lookup(protocol.getServerName().replace("Server", "Client"));
        if (service != null)
        {
            BACnetClientRequestProcessor requestProcessor = (BACnetClientRequestProcessor) service.getRequestProcessor();
            if (requestProcessor != null)
            {
                // The router for the destination network is resolved before the confirmed request
                // is sent.
                requestProcessor.getClientHelper().resolveRouterAddress(routerAddress.getNetwork());
                BACnetPacket resultPacket = requestProcessor.getClientHelper().confirmedRequestHelper(packet, true);
                BACnetPacket parsedPacket = parseResponseHeader(resultPacket);
                return new ASNBuffer(parsedPacket.getData());
            }
        }
        throw new BACnetErrorException(BACnetErrorException.ERROR_RESOURCE,
                                       BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED,
                                       "Service " + protocol.getServerName() + " not found.");
    }
}
