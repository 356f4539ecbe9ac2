/*
 * Registers unconfirmed private-transfer executors, one per private transfer number, and
 * dispatches incoming packets to the one whose number matches. A ConsumerFinder given to the
 * PrivateTransferServiceExecute in the constructor answers number lookups from the
 * privateTransfers set. executePT pairs the protocol server with its add-on server in serverMap
 * around executeSpecial, and a wrapper's process uses that pairing to build a request and call the
 * executor, with no response object; PrivateTransferExecutorAdapter executors receive the raw
 * packet instead. Executors can also be found or removed by their exact class.
 */
package com.callazo.green.addonsupport.bacnet.impl.service.execute;

import com.callazo.green.addonsupport.bacnet.api.privatetransfer.DuplicatePrivateTransferException;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.MissingPrivateTransferException;
import com.callazo.green.addonsupport.bacnet.api.privatetransfer.execute.UnconfirmedPrivateTransferExecutor;
import com.callazo.green.addonsupport.bacnet.api.service.execute.UnconfirmedPrivateTransferServiceExecutor;
import com.callazo.green.addonsupport.bacnet.impl.BACnetServerImpl;
import com.callazo.green.addonsupport.bacnet.impl.privatetransfer.PrivateTransferExecutorAdapter;
import com.callazo.green.addonsupport.bacnet.impl.property.DecodingContext;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.PrivateTransferServiceExecute;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumerEx;
import com.callazo.green.commbase.api.CommException;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

public class UnconfirmedPrivateTransferServiceAdapter extends BACnetServiceExecutorAdapter.BACnetUnconfirmedServiceExecutorAdapter
        implements UnconfirmedPrivateTransferServiceExecutor {
    /**
     * Wrapper equality is by number, so the set holds one executor per number and a duplicate add
     * is refused.
     */
    private final Set<UnconfirmedPrivateTransferExecutorWrapper> privateTransfers = new HashSet<>();
    /**
     * A WeakHashMap, so an entry does not by itself keep a protocol server reachable; executePT
     * also removes its entry once executeSpecial returns.
     */
    private final Map<BACnetServer, BACnetServerImpl> serverMap = new WeakHashMap<>();

    public UnconfirmedPrivateTransferServiceAdapter() {
        // The service number comes from BACnetServicesSupported, and the finder is attached right
        // after construction so lookups made through this executor resolve against this registry.
        super(BACnetServicesSupported.UNCONFIRMED_PRIVATE_TRANSFER.protocolValue(), new PrivateTransferServiceExecute(false));
        ((PrivateTransferServiceExecute)getExecutor()).setConsumerFinder(new ConsumerFinder());
    }

    /**
     * The entry is added before executeSpecial because process reads it during that call. A server
     * that is not a BACnetServerImpl fails the cast before anything is dispatched.
     */
    public void executePT(com.callazo.green.addonsupport.bacnet.api.BACnetServer server, BACnetServer bacnetServer, BACnetPacket packet) throws CommException {
        serverMap.put(bacnetServer, (BACnetServerImpl) server);
        super.executeSpecial(bacnetServer, packet);
        serverMap.remove(bacnetServer);
    }

    @Override
    public void addPrivateTransfer(@NotNull UnconfirmedPrivateTransferExecutor unconfirmedPrivateTransferExecutor)
            throws DuplicatePrivateTransferException {
        // A second executor with an already registered number is rejected by Set.add.
        if(!privateTransfers.add(new UnconfirmedPrivateTransferExecutorWrapper(unconfirmedPrivateTransferExecutor))) {
            throw new DuplicatePrivateTransferException("A private transfer with number "
                    + unconfirmedPrivateTransferExecutor.getPrivateTransferNumber() + " is already registered");
        }
    }

    @Override
    public boolean removePrivateTransfer(int privateTransferNumber) {
        // Returns false when nothing is registered under the number, true once the matching
        // wrapper is removed.
        return removePrivateTransferHelper(getWrapper(privateTransferNumber));
    }

    @Override
    public boolean removePrivateTransfer(@NotNull Class<? extends UnconfirmedPrivateTransferExecutor> privateTransferClass) {
        // Exact class match only; a superclass or interface argument finds nothing and returns
        // false.
        return removePrivateTransferHelper(getWrapper(privateTransferClass));
    }

    private boolean removePrivateTransferHelper(Optional<UnconfirmedPrivateTransferExecutorWrapper> wrapper) {
        if(!wrapper.isPresent()) {
            return false;
        }

        privateTransfers.remove(wrapper.get());
        return true;
    }

    @Override
    @NotNull
    public <T extends UnconfirmedPrivateTransferExecutor> Optional<T> getPrivateTransfer(int privateTransferNumber) {
        return getPrivateTransferHelper(getWrapper(privateTransferNumber));
    }

    @Override
    @NotNull
    public <T extends UnconfirmedPrivateTransferExecutor> Optional<T> getPrivateTransfer(
            @NotNull Class<T> privateTransferClass) {
        return getPrivateTransferHelper(getWrapper(privateTransferClass));
    }

    private <T extends UnconfirmedPrivateTransferExecutor> Optional<T>
    getPrivateTransferHelper(Optional<UnconfirmedPrivateTransferExecutorWrapper> wrapper) {
        // An absent wrapper yields an empty Optional; the unchecked cast means a mismatched T
        // surfaces as a ClassCastException at the caller, not here.
        @SuppressWarnings("unchecked") // the caller asks for the executor's own type
        T service = wrapper.isPresent() ? (T)wrapper.get().getExecutor() : null;

        return Optional.ofNullable(service);
    }

    @Override
    @NotNull
    public <T extends UnconfirmedPrivateTransferExecutor> T getExpectedPrivateTransfer(int privateTransferNumber)
            throws MissingPrivateTransferException {
        // Throws MissingPrivateTransferException where getPrivateTransfer would return an empty
        // Optional.
        Optional<T> privateTransferOptional = getPrivateTransfer(privateTransferNumber);
        if(!privateTransferOptional.isPresent()) {
            throw new MissingPrivateTransferException("No private transfer with number " + privateTransferNumber
                    + " was found");
        }

        return privateTransferOptional.get();
    }

    @Override
    @NotNull
    public <T extends UnconfirmedPrivateTransferExecutor> T getExpectedPrivateTransfer(
            @NotNull Class<T> privateTransferClass) throws MissingPrivateTransferException {
        Optional<T> privateTransferOptional = getPrivateTransfer(privateTransferClass);
        if(!privateTransferOptional.isPresent()) {
            throw new MissingPrivateTransferException("No private transfer of " + privateTransferClass + " was found");
        }

        return privateTransferOptional.get();
    }

    private class ConsumerFinder implements PrivateTransferServiceExecute.PTConsumerFinder {
        /**
         * The device is not consulted; the lookup depends on the number alone.
         */
        public Optional<? extends IPTServiceConsumerEx> findConsumer(BACnetDevice device, int number) {
            return getWrapper(number);
        }
    }

    private Optional<UnconfirmedPrivateTransferExecutorWrapper> getWrapper(int num) {
        // Linear scan that stops at the first match; number-based equality keeps at most one
        // wrapper per number.
        for(UnconfirmedPrivateTransferExecutorWrapper wrapper : privateTransfers) {
            if(wrapper.getServiceNumber() == num) {
                return Optional.of(wrapper);
            }
        }

        return Optional.empty();
    }

    private Optional<UnconfirmedPrivateTransferExecutorWrapper> getWrapper(Class<?> serviceClass) {
        // When several registered executors share a class, the one returned depends on HashSet
        // iteration order.
        for(UnconfirmedPrivateTransferExecutorWrapper wrapper : privateTransfers) {
            if(wrapper.getExecutor().getClass().equals(serviceClass)) {
                return Optional.of(wrapper);
            }
        }

        return Optional.empty();
    }

    /**
     * The number is copied from the executor once, so the wrapper's place in the set stays fixed
     * even if the executor later reports a different number.
     */
    private class UnconfirmedPrivateTransferExecutorWrapper implements IPTServiceConsumerEx {
        private final UnconfirmedPrivateTransferExecutor executor;
        private final int num;

        public UnconfirmedPrivateTransferExecutorWrapper(UnconfirmedPrivateTransferExecutor executor) {
            this.executor = executor;
            this.num = executor.getPrivateTransferNumber();
        }

        public UnconfirmedPrivateTransferExecutor getExecutor() {
            return executor;
        }

        @Override
        public void process(BACnetServer bacnetServer, BACnetPacket packet) {
            // Adapter executors bypass serverMap and request building and take the packet
            // directly.
            if(executor instanceof PrivateTransferExecutorAdapter) {
                ((PrivateTransferExecutorAdapter)executor).process(bacnetServer, packet);
                return;
            }

            // An entry exists only while executePT is running for this protocol server; otherwise
            // the lookup returns null.
            BACnetServerImpl server = serverMap.get(bacnetServer);
            if(server == null) {
                throw new RuntimeException("Unexpected error finding BACnet Server object"); // this should never happen
            }

            BACnetAddress bacnetSourceAddress = (BACnetAddress) packet.getSourceAddress();
            BACnetAddress bacnetDestinationAddress = (BACnetAddress) packet.getDestinationAddress();
            // Network and MAC values for both ends come from the packet's source and destination
            // addresses, and the payload is decoded from its ASN buffer.
            BACnetServiceRequestImpl request = new BACnetServiceRequestImpl(new DecodingContext(packet.getAsnBuffer()),
                    getNetworkFromAddress(bacnetSourceAddress),
                    getMacFromAddress(bacnetSourceAddress),
                    getNetworkFromAddress(bacnetDestinationAddress),
                    getMacFromAddress(bacnetDestinationAddress));

            // Unconfirmed executors get only the server and the request; no response object is
            // built.
            executor.execute(server, request);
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
            UnconfirmedPrivateTransferExecutorWrapper that = (UnconfirmedPrivateTransferExecutorWrapper) o;
            // Equality on the number alone is what makes duplicate detection and removal by number
            // work, whichever executor instance a wrapper holds.
            return num == that.num;
        }

        @Override
        public int hashCode() {
            return num;
        }
    }
}
