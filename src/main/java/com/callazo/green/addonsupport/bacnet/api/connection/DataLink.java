/*
 * Contract for one BACnet data link: it is initialized, started on a named interface, sends
 * packets, passes received packets to a registered callback, and can be stopped. Most members are
 * defaults that report an okay, alive, started, routable link that is not a service port, so
 * implementations override only what they support.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

import com.callazo.green.addonsupport.bacnet.api.service.InvalidDataLinkException;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface DataLink {

    public enum DataLinkStatus {
        DATA_LINK_OKAY(0),
        DATA_LINK_ERROR(1),
        DATA_LINK_INIT(2);

        int value;
        DataLinkStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    void init() throws DataLinkInitException;

    void start(String bacnetIfName) throws DataLinkStartException;

    void stop();

    void send(DataLinkPacket packet);

    void registerCallback(Consumer<DataLinkPacket> callback);

    default void  registerTransmitErrorReporter(BiConsumer<String, Exception> callback) {}

    default void setPortIdentifier(int port) {}

    default void setDatalinkType(int type) {}

    /**
     * Unless overridden, the port identifier is 1 and the datalink type is 7, and the matching
     * setters do nothing.
     */
    default int getPortIdentifier() { return 1; }

    default int getDatalinkType() { return 7; }

    ByteBuffer getMacAddress();

    default void setupNatConfiguration(boolean enable, int group, String IpAddress, int bacnetUdpPort) { }

    default boolean isNatInError() { return false; }

    default void setAcceptFDRegistrations(boolean enable) {}

    default void setMyVMACAddress(int deviceInstance) {}

    default DataLinkStatus getDataLinkStatus() { return DataLinkStatus.DATA_LINK_OKAY; }

    /**
     * The default throws the unchecked UnsupportedOperationException, not the declared
     * InvalidDataLinkException, so callers must be ready for either.
     */
    default Ipv4DataLink asIPv4() throws InvalidDataLinkException {
        throw new UnsupportedOperationException();
    }

    default void startCapture(Watcher watcher) { }

    default void stopCapture() { }

    default boolean isAlive() {
        return true;
    }

    default boolean isStarted() { return true; }

    default boolean isRoutable() {
        return true;
    }

    default void setRoutable(boolean routable) {

    }

    default boolean isServicePort() { return false; }

    default int getNetwork() {
        // Default network number is 0 when an implementation does not supply one.
        return 0;
    }

    default boolean isRnet() {
        return false;
    }
}
