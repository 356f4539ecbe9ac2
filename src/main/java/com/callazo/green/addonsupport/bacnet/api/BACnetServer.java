package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.addonsupport.bacnet.api.connection.ConnectionException;
import com.callazo.green.addonsupport.bacnet.api.statistics.IStatisticsFactory;

import org.jetbrains.annotations.NotNull;

/** Controls and interfaces with the local system BACnet/IP representation.
 */
public interface BACnetServer extends HostBACnetServer {
    /**
     * Attaches this server to the given connection; failures surface as ConnectionException.
     */
    void connect(@NotNull Connection connection) throws ConnectionException;

    void disconnect();

    /**
     * Distinct from disconnect; both are declared, so callers choose whether to only detach or to
     * stop the server.
     */
    void shutdown();

    /** Enables monitoring of port connection protocols running on this server.
     * @param state true for enabled, false for disabled
     */
    void enablePortInfo(boolean state);

    /** Returns the number of objects that are in this server */
    int getObjectCount();

    /** Registers a NetworkMessageListener to be called when BACnet messages
     *  are received by the local controller port(s).
     * @param listener to use for receiving network messages
     */
    void registerForNetworkMessages(NetworkMessageListener listener);

    /** Unregisters a NetworkMessageListener that was previously registered
     *  so it won't be called when BACnet messages are received by the controller
     *  port(s).
     * @param listener to use for receiving network messages
     */
    void unregisterForNetworkMessages(NetworkMessageListener listener);

    /**
     * Registers a factory capable of creating Statistics
     * @param factory the factory to register
     */
    void registerStatisticsFactory(IStatisticsFactory factory);

    /** Sets the state of device communications control. */
    void setDeviceCommunicationControlState(int state);

    /** Gets the state of device communications control. */
    int getDeviceCommunicationControlState();

    /** Returns a DiagnosticInfo object containing information useful for debugging the BACnet
     * stack on the controller.
     */
    DiagnosticInfo diagnosticInfo();
}
