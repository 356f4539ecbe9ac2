/*
 * Keeps a registry of confirmed private-transfer executors, at most one per private transfer
 * number, and routes incoming packets to them. The constructor gives the
 * PrivateTransferServiceExecute a ConsumerFinder, so number lookups made through it resolve
 * against the privateTransfers set. executePT records which add-on server goes with the protocol
 * server in serverMap for the length of its executeSpecial call, and a wrapper's process reads
 * that entry back to build a request and a response for the executor. Executors can also be
 * fetched or removed by their exact class.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute;

import com.callazo.green.addonsupport.bacnet.api.privatetransfer.DuplicatePrivateTransferException;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.MissingPrivateTransferException;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.ConfirmedPrivateTransferExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.ConfirmedPrivateTransferServiceExecutor;
import com.callazo.green.addonsupport.bacnet.impl.BACnetServerImpl;
import com.callazo.green.addonsupport.bacnet.impl.privatetransfer.PrivateTransferExecutorAdapter;
import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.PrivateTransferServiceExecute;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumerEx;
import com.callazo.green.commbase.api.CommException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ConfirmedPrivateTransferServiceAdapter extends BACnetServiceExecutorAdapter.BACnetConfirmedServiceExecutorAdapter
        implements ConfirmedPrivateTransferServiceExecutor {
    /**
     * Wrappers are equal when their numbers match, so this set holds one executor per private
     * transfer number and adding a second one for the same number fails.
     */
    private final Set<ConfirmedPrivateTransferExecutorWrapper> privateTransfers = new HashSet<>();
    /**
     * Holds an entry only while executePT is running; the wrappers' process method reads it to
     * find the add-on server for the protocol server it is handed.
     */
    private final Map<BACnetServer, BACnetServerImpl> serverMap = new HashMap<>();

    public ConfirmedPrivateTransferServiceAdapter() {
        // The executor is created here and then read back through getExecutor to attach the
        // finder, so lookups are wired to this registry before executePT can run.
        super(18, new PrivateTransferServiceExecute(true));
        ((PrivateTransferServiceExecute)getExecutor()).setConsumerFinder(new ConsumerFinder());
    }

    /**
     * The entry must be in place before executeSpecial because a wrapper's process reads it during
     * that call, and it is removed afterward so it lives for one packet. A server that is not a
     * BACnetServerImpl fails the cast before anything is dispatched.
     */
    public void executePT(com.callazo.green.addonsupport.bacnet.api.BACnetServer server, BACnetServer bacnetServer, BACnetPacket packet)
            throws CommException {
        serverMap.put(bacnetServer, (BACnetServerImpl) server);
        super.executeSpecial(bacnetServer, packet);
        serverMap.remove(bacnetServer);
    }

    @Override
    public void addPrivateTransfer(@NotNull ConfirmedPrivateTransferExecutor confirmedPrivateTransferExecutor)
            throws DuplicatePrivateTransferException {
        // Set.add keeps the existing wrapper when one with the same number is present, so a
        // rejected add means the number is already registered.
        if(!privateTransfers.add(new ConfirmedPrivateTransferExecutorWrapper(confirmedPrivateTransferExecutor))) {
            // The executor already held for this number stays registered; only the new one is
            // rejected.
            throw new DuplicatePrivateTransferException("A private transfer with number "
                    + confirmedPrivateTransferExecutor.getPrivateTransferNumber() + " is already registered");
        }
    }

    @Override
    public boolean removePrivateTransfer(int privateTransferNumber) {
        // Returns false when no executor has this number, and true after removing the one that
        // does.
        return removePrivateTransferHelper(getWrapper(privateTransferNumber));
    }

    @Override
    public boolean removePrivateTransfer(@NotNull Class<? extends ConfirmedPrivateTransferExecutor> privateTransferClass) {
        // Matching uses getClass equality, so passing a superclass or an interface finds nothing
        // and returns false.
        return removePrivateTransferHelper(getWrapper(privateTransferClass));
    }

    private boolean removePrivateTransferHelper(Optional<ConfirmedPrivateTransferExecutorWrapper> wrapper) {
        if(!wrapper.isPresent()) {
            return false;
        }

        privateTransfers.remove(wrapper.get());
        return true;
    }

    @Override
    @NotNull
    public <T extends ConfirmedPrivateTransferExecutor> Optional<T> getPrivateTransfer(int privateTransferNumber) {
        return getPrivateTransferHelper(getWrapper(privateTransferNumber));
    }

    @Override
    @NotNull
    public <T extends ConfirmedPrivateTransferExecutor> Optional<T> getPrivateTransfer(
            @NotNull Class<T> privateTransferClass) {
        return getPrivateTransferHelper(getWrapper(privateTransferClass));
    }

    private <T extends ConfirmedPrivateTransferExecutor> Optional<T>
    getPrivateTransferHelper(Optional<ConfirmedPrivateTransferExecutorWrapper> wrapper) {
        // An absent wrapper gives an empty Optional. Because of erasure the cast is not checked
        // here; asking by number for the wrong T fails with a ClassCastException only where the
        // caller uses the result.
        @SuppressWarnings("unchecked") // the caller asks for the executor's own type
        T service = wrapper.isPresent() ? (T)wrapper.get().getExecutor() : null;

        return Optional.ofNullable(service);
    }

    @Override
    @NotNull
    public <T extends ConfirmedPrivateTransferExecutor> T getExpectedPrivateTransfer(int privateTransferNumber)
            throws MissingPrivateTransferException {
        // Same lookup as getPrivateTransfer by number, but an absent result becomes a
        // MissingPrivateTransferException instead of an empty Optional.
        Optional<T> privateTransferOptional = getPrivateTransfer(privateTransferNumber);
        if(!privateTransferOptional.isPresent()) {
            throw new MissingPrivateTransferException("No private transfer with number " + privateTransferNumber
                    + " was found");
        }

        return privateTransferOptional.get();

    }

    @Override
    @NotNull
    public <T extends ConfirmedPrivateTransferExecutor> T getExpectedPrivateTransfer(
            @NotNull Class<T> privateTransferClass) throws MissingPrivateTransferException {
        Optional<T> privateTransferOptional = getPrivateTransfer(privateTransferClass);
        if(!privateTransferOptional.isPresent()) {
            throw new MissingPrivateTransferException("No private transfer of " + privateTransferClass + " was found");
        }

        return privateTransferOptional.get();
    }

    private class ConsumerFinder implements PrivateTransferServiceExecute.PTConsumerFinder {
        /**
         * The device argument is ignored, so every device resolves a number against the same
         * registry.
         */
        public Optional<? extends IPTServiceConsumerEx> findConsumer(BACnetDevice device, int number) {
            return getWrapper(number);
        }
    }

    private Optional<ConfirmedPrivateTransferExecutorWrapper> getWrapper(int num) {
        // Returns the first wrapper whose number matches; the set's equality rule keeps at most
        // one such wrapper.
        for(ConfirmedPrivateTransferExecutorWrapper wrapper : privateTransfers) {
            if(wrapper.getServiceNumber() == num) {
                return Optional.of(wrapper);
            }
        }

        return Optional.empty();
    }

    private Optional<ConfirmedPrivateTransferExecutorWrapper> getWrapper(Class<?> serviceClass) {
        // If two executors of the same class are registered under different numbers, which one is
        // returned depends on HashSet iteration order.
        for(ConfirmedPrivateTransferExecutorWrapper wrapper : privateTransfers) {
            if(wrapper.getExecutor().getClass().equals(serviceClass)) {
                return Optional.of(wrapper);
            }
        }

        return Optional.empty();
    }

    /**
     * Adapts an executor to IPTServiceConsumerEx. The number is read once at construction, so
     * equality, hashing and lookups keep that value even if the executor later reports another.
     */
    private class ConfirmedPrivateTransferExecutorWrapper implements IPTServiceConsumerEx {
        private final ConfirmedPrivateTransferExecutor executor;
        private final int num;

        public ConfirmedPrivateTransferExecutorWrapper(ConfirmedPrivateTransferExecutor executor) {
            this.executor = executor;
            this.num = executor.getPrivateTransferNumber();
        }

        public ConfirmedPrivateTransferExecutor getExecutor() {
            return executor;
        }

        @Override
        public void process(BACnetServer bacnetServer, BACnetPacket packet) {
            // Adapter executors handle the raw packet themselves, so they skip serverMap and never
            // get a request or response object.
            if(executor instanceof PrivateTransferExecutorAdapter) {
                ((PrivateTransferExecutorAdapter)executor).process(bacnetServer, packet);
                return;
            }

            // Finds the add-on server stored by executePT; outside that call there is no entry and
            // the lookup returns null.
            BACnetServerImpl server = serverMap.get(bacnetServer);
            if(server == null) {
                throw new RuntimeException("Unexpected error finding BACnet Server object"); // this should never happen
            }


            BACnetAddress bacnetSourceAddress = (BACnetAddress) packet.getSourceAddress();
            BACnetAddress bacnetDestinationAddress = (BACnetAddress) packet.getDestinationAddress();

            // The request decodes from the packet's ASN buffer and carries the network and MAC
            // parts of both the source and the destination address.
            BACnetServiceRequestImpl request = new BACnetServiceRequestImpl(new DecodingContext(packet.getAsnBuffer()),
                    getNetworkFromAddress(bacnetSourceAddress),
                    getMacFromAddress(bacnetSourceAddress),
                    getNetworkFromAddress(bacnetDestinationAddress),
                    getMacFromAddress(bacnetDestinationAddress));
            // The response receives the add-on server's context together with the protocol server,
            // the packet and the executor's private transfer number.
            BACnetPrivateTransferConfirmedServiceResponseImpl response = new BACnetPrivateTransferConfirmedServiceResponseImpl(
                    server.getContext(),
                    bacnetServer,
                    packet,
                    getExecutor().getPrivateTransferNumber());
            executor.execute(server, request, response);

        }

        public boolean useDeadList() {
            return false;
        }

        @Override
        public int getServiceNumber() {
            return num;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConfirmedPrivateTransferExecutorWrapper that = (ConfirmedPrivateTransferExecutorWrapper) o;
            // Only the number decides equality, which lets addPrivateTransfer detect duplicates
            // and remove drop a wrapper whichever executor instance it holds.
            return num == that.num;
        }

        @Override
        public int hashCode() {
            return num;
        }
    }
}
