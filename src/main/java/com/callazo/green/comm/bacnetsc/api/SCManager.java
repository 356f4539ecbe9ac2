package com.callazo.green.comm.bacnetsc.api;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.api.connection.WiresharkStream;

import java.io.File;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * A "manager" object that can be used to perform advanced management of a BACnet/SC Datalink.
 * This interface is obtained by calling {@link SCFactory#getSCManager(DataLink)} with the {@link DataLink} that is
 * provided from the {@link SCDatalinkBuilder}.
 */
public interface SCManager {

    /**
     * Get a list of (non-direct) SC remote connections (those that are actively heart-beating)
     */
    Collection<SCConnectionInfo> getConnections();

    /**
     * Start a direct connection to the specified MAC address
     */
    void directConnectStart(MACAddress macAddress);

    /**
     * Stop/remove the direct connection to the specified MAC address
     */
    void directConnectStop(MACAddress macAddress);

    /**
     * Start a capture with default capture bounds.
     */
    void startCapture(File file);

    /**
     * Start a capture with size and time bounds. Reaching either bound will end the capture.
     * The time bound is a relative time in minutes. For example, if set to 5, the capture will
     * end at time minute 5.
     */
    @Deprecated
    void startCapture(File file, int maxSize, long maxTimeInMinutes, Consumer<Boolean> stateConsumer);

    /**
     * Start a capture with size and time bounds. Reaching either bound will end the capture.
     * The time bound is a relative time in minutes. For example, if set to 5, the capture will
     * end at time minute 5.
     *
     * @param primary          The stream to use for the primary hub.
     * @param failover         The stream to use for the failover hub.
     * @param maxSize          maximum size of the capture in bytes
     * @param maxTimeInMinutes maximum time in minutes for the capture
     */
    void startCapture(WiresharkStream primary, WiresharkStream failover,
                      int maxSize, long maxTimeInMinutes, Consumer<Boolean> stateConsumer);

    /**
     * Stop any active capture
     */
    void stopCapture();
}
