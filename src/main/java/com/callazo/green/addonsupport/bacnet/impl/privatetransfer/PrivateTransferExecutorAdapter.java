/*
 * Wraps a communication-layer private-transfer consumer so it can be handed around as the add-on
 * API's confirmed or unconfirmed private-transfer executor. Static factories choose the subclass,
 * and a plain IPTServiceConsumer is first wrapped in ConsumerExAdapter so the stored consumer
 * always has the extended form. Incoming traffic goes through process and
 * getPrivateTransferNumber, which delegate to that consumer; the API execute methods on both
 * subclasses throw UnsupportedOperationException.
 */
package com.callazo.green.addonsupport.bacnet.impl.privatetransfer;

import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.ConfirmedPrivateTransferExecutor;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.UnconfirmedPrivateTransferExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetConfirmedServiceResponse;
import com.callazo.green.addonsupport.bacnet.api.service.execute.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumerEx;

public class PrivateTransferExecutorAdapter {

    /**
     * Always an IPTServiceConsumerEx; the plain-consumer constructor supplies one through
     * ConsumerExAdapter.
     */
    protected final IPTServiceConsumerEx consumer;

    private PrivateTransferExecutorAdapter(IPTServiceConsumerEx consumer) {
        this.consumer = consumer;
    }

    private PrivateTransferExecutorAdapter(IPTServiceConsumer consumer) {
        this.consumer =  new ConsumerExAdapter(consumer);
    }

    /**
     * The private transfer number is the consumer's service number, read on each call rather than
     * cached.
     */
    public int getPrivateTransferNumber() {
        return consumer.getServiceNumber();
    }

    public void process(BACnetServer server, BACnetPacket packet) {
        consumer.process(server, packet);
    }

    /**
     * The four factories differ only in executor kind and consumer interface; overload resolution
     * on the argument's static type picks the matching wrapping constructor.
     */
    public static ConfirmedPrivateTransferExecutorAdapter confirmed(IPTServiceConsumer consumer) {
        return new ConfirmedPrivateTransferExecutorAdapter(consumer);
    }

    public static ConfirmedPrivateTransferExecutorAdapter confirmed(IPTServiceConsumerEx consumer) {
        return new ConfirmedPrivateTransferExecutorAdapter(consumer);
    }

    public static UnconfirmedPrivateTransferExecutorAdapter unconfirmed(IPTServiceConsumer consumer) {
        return new UnconfirmedPrivateTransferExecutorAdapter(consumer);
    }

    public static UnconfirmedPrivateTransferExecutorAdapter unconfirmed(IPTServiceConsumerEx consumer) {
        return new UnconfirmedPrivateTransferExecutorAdapter(consumer);
    }

    public static class ConfirmedPrivateTransferExecutorAdapter extends PrivateTransferExecutorAdapter
                                                                implements ConfirmedPrivateTransferExecutor {

        private ConfirmedPrivateTransferExecutorAdapter(IPTServiceConsumer consumer) {
            super(consumer);
        }

        private ConfirmedPrivateTransferExecutorAdapter(IPTServiceConsumerEx consumer) {
            super(consumer);
        }

        @Override
        public void execute(com.callazo.green.addonsupport.bacnet.api.BACnetServer ignored, BACnetServiceRequest ignored2, BACnetConfirmedServiceResponse ignored3) {
            // Executors built here are not driven through the API execute call; any such call
            // fails at once.
            throw new UnsupportedOperationException();
        }
    }

    public static class UnconfirmedPrivateTransferExecutorAdapter extends PrivateTransferExecutorAdapter
                                                                  implements UnconfirmedPrivateTransferExecutor {

        private UnconfirmedPrivateTransferExecutorAdapter(IPTServiceConsumer consumer) {
            super(consumer);
        }

        private UnconfirmedPrivateTransferExecutorAdapter(IPTServiceConsumerEx consumer) {
            super(consumer);
        }

        @Override
        public void execute(com.callazo.green.addonsupport.bacnet.api.BACnetServer ignored, BACnetServiceRequest ignored2) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Lets an IPTServiceConsumer, whose process takes only a packet, stand in where the extended
     * interface is required.
     */
    private static class ConsumerExAdapter implements IPTServiceConsumerEx {
        private final IPTServiceConsumer consumer;

        public ConsumerExAdapter(IPTServiceConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public void process(BACnetServer server, BACnetPacket p) {
            // The server argument is dropped because the wrapped consumer's process accepts just
            // the packet.
            consumer.process(p);
        }

        /**
         * Passes the wrapped consumer's choice through unchanged.
         */
        public boolean useDeadList() {
            return consumer.useDeadList();
        }

        @Override
        public int getServiceNumber() {
            return consumer.getServiceNumber();
        }
    }
}
