/*
 * Handles incoming private transfer requests for a server's device. It decodes the vendor from
 * context 0 and the service number from context 1, and rejects vendors other than 0 or the
 * device's own. It then opens context 2 and passes the packet to a consumer chosen by a
 * replaceable finder. The confirmed flag, fixed at construction, decides whether a reply is sent
 * at all. Replies are built from a clone of the request taken before the consumer reads it.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumerEx;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTrace;

import java.util.Optional;

/**
 * Executes incoming private transfer requests. When constructed as confirmed, it answers
 * handled requests with an empty ack (except for services that respond on their own) and
 * unhandled requests with an error.
 */
public class PrivateTransferServiceExecute implements IBACnetServiceExecutor  {

    private static final CJTrace trace = new CJTrace(PrivateTransferServiceExecute.class);
    /**
     * Not final, because setConsumerFinder can replace the default finder at any time, and each
     * request uses whichever finder is current.
     */
    private PTConsumerFinder consumerFinder;
    private final boolean confirmed;

    public PrivateTransferServiceExecute(boolean confirmed)
    {
        this.confirmed = confirmed;
        // The default finder prefers the device's extended consumer, and otherwise wraps a plain
        // consumer so both kinds can be called the same way.
        this.consumerFinder = new PTConsumerFinder()
        {
            @Override
            public Optional<IPTServiceConsumerEx> findConsumer(BACnetDevice device, int number)
            {
                IPTServiceConsumerEx ptscex = device.findConsumerEx(number);
                if(ptscex != null)
                    return Optional.of(ptscex);

                IPTServiceConsumer ptsc = device.findConsumer(number);
                if(ptsc != null)
                    return Optional.of(new ConsumerExAdapter(ptsc));

                return Optional.empty();
            }
        };
    }

    /**
     * Configures the mechanism used to find IPTServiceConsumerEx objects that will process incoming
     * requests.
     *
     * @param consumerFinder the finder to use
     */
    public void setConsumerFinder(PTConsumerFinder consumerFinder)
    {
        this.consumerFinder = consumerFinder;
    }

    @Override
    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {
        final int vendorID = server.getDevice().getPrivateVendorIdentifier();

        int returnServiceNum = 0;
        try
        {

            // If either value fails to decode, the exception goes to the catch below, which logs
            // it and rethrows it.
            int returnVendorID = p.decodeUnsigned(0);
            returnServiceNum = p.decodeUnsigned(1);
            //vendor ID 0 is accepted as well as the device's own
            if ((returnVendorID != 0) && (returnVendorID != vendorID))
                throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE,
                        "Vendor not recognized for Private Transfer service " + returnServiceNum);

            // Leaves the packet positioned inside context 2, so the consumer reads only the
            // service parameters.
            p.decodeOpen(2);
            if (trace.detail)
                trace.info("processPrivateTransfer -- " + returnServiceNum);


            // The reply methods use this clone rather than p, because the consumer reads from p.
            BACnetPacket rp = (BACnetPacket) p.clone();

            Optional<? extends IPTServiceConsumerEx> consumerOptional = consumerFinder.findConsumer(server.getDevice(), returnServiceNum);

            if (consumerOptional.isPresent()) {
                consumerOptional.get().process(server, p);

                // respond with an empty ACK if the incoming packet was confirmed
                if (confirmed && (returnServiceNum != 50) && (returnServiceNum != 20) && (returnServiceNum != 21) && (returnServiceNum != 13) && (returnServiceNum != 6) &&
                        (returnServiceNum != 30) && (returnServiceNum != 35)) {
                        if (trace.general) {
                            trace.info("++automatically confirming request for CPT " + returnServiceNum);
                        }

                    respondWithEmptyAck(server, rp, returnVendorID, returnServiceNum);
                }
            }
            else {
                // When the request is unconfirmed and no consumer is found, it is dropped without
                // any reply.
                if (confirmed)  {
                    if (trace.on) {
                        trace.info("Not processing private message service number = " + returnServiceNum);
                    }
                    respondWithError(server, rp, returnVendorID, returnServiceNum);
                }
            }
        }
        catch (CommException c)
        {
            // The exception is only logged and rethrown, so the caller still decides how to handle
            // the failure.
            String msg = "Incoming private transfer had a problem. ";
            if (trace.general)
                trace.error(msg + "Reason: " + c.getReason(), c);
            throw c;
        }
    }

    /**
     * Builds a new packet from a fresh 100-byte buffer, and echoes the vendor and service number
     * with an empty context 2.
     */
    public void respondWithEmptyAck(BACnetServer server, BACnetPacket rp, int vendorID, int returnServiceNum)
            throws CommException
    {
        try
        {
            BACnetPacket response = rp.createResponsePacket();
            response.setBuffer( new ASNBuffer(100) );
            response.resetWritePointers();
            response.setServiceChoice(BACnet.CONFIRMED_PRIVATE_TRANSFER);
            response.encodeUnsigned(0, vendorID);
            response.encodeUnsigned(1, returnServiceNum);
            response.encodeOpen(2);     // nothing is encoded on the ACK
            response.encodeClose(2);
            if (trace.verbose) {
                trace.info("processPrivateTransfer -- response being sent.");
            }
            server.confirmed_response(response, (byte) 48); //ACK
        }
        catch (CommException c)
        {
            String msg = "Could not confirm a received private transfer. ";
            if (trace.general)
                trace.error(msg + "Reason: " + c.getReason(), c);
            throw c;
        }
    } //respondWithEmptyAck

    private void respondWithError(BACnetServer server, BACnetPacket p, int vendorID, int returnServiceNum)
            throws CommException
    {
        // This call happens before the try block, so a failure here is not logged by the catch
        // below.
        BACnetPacket rp = p.createResponsePacket();
        try
        {
            rp.setBuffer( new ASNBuffer(100) );
            rp.resetWritePointers();
            // Reuses the service choice from the received request rather than a fixed constant.
            rp.setServiceChoice(p.receivedServiceChoice);
            // The error is encoded at context 0, which moves the vendor to context 1 and the
            // service number to context 2.
            rp.encodeError(0, BACnetErrorException.buildReason(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED));
            rp.encodeUnsigned(1, vendorID);
            rp.encodeUnsigned(2, returnServiceNum);

            if (trace.verbose) {
                trace.info("processPrivateTransfer -- response being sent.");
            }
            server.confirmed_response(rp, (byte) 80);
        }
        catch (CommException c)
        {
            String msg = "Could not send error for received private transfer. ";
            if (trace.general)
                trace.error(msg + "Reason: " + c.getReason(), c);
            throw c;
        }
    } //respondWithError

    /**
     * Returns an empty Optional when no consumer handles the given service number for the device.
     */
    public interface PTConsumerFinder
    {
        Optional<? extends IPTServiceConsumerEx> findConsumer(BACnetDevice device, int number);
    }

    /**
     * Adapts the older consumer interface, which takes only the packet, so the server argument is
     * dropped.
     */
    private static class ConsumerExAdapter implements IPTServiceConsumerEx
    {
        private final IPTServiceConsumer consumer;

        public ConsumerExAdapter(IPTServiceConsumer consumer)
        {
            this.consumer = consumer;
        }

        @Override
        public void process(BACnetServer server, BACnetPacket p) {
            consumer.process(p);
        }

        @Override
        public boolean useDeadList()
        {
            return consumer.useDeadList();
        }

        @Override
        public int getServiceNumber()
        {
            return consumer.getServiceNumber();
        }
    }
}
