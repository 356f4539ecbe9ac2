package com.callazo.green.comm.bacnetsc.api;

import com.codahale.metrics.MetricRegistry;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;

import java.net.InetAddress;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

/**
 * Interface used to build a DataLink connected to a BACnet-SC hub.
 */
public interface SCDatalinkBuilder {
    /**
     * Turn this into a hub link. A hub link does not support user URIs - it only connects to its
     * designated failover hub.
     */
    SCDatalinkBuilder enableHub();

    /**
     * Set the maximum number of connections that this stack will support.
     *
     * @param theLimit Maximum number of normal connections
     * @return this builder
     */
    SCDatalinkBuilder setConnectionLimit(int theLimit);

    /**
     * Set the virtual MAC address for this node. The MAC address MUST be unique.
     *
     * @param address A virtual MAC address
     * @return this builder
     */
    SCDatalinkBuilder setVMAC(MACAddress address);

    /**
     * Set the primary Hub URI.
     *
     * @param uri The primary Hub URI
     * @return this builder
     */
    SCDatalinkBuilder setPrimaryHubUri(String uri);

    /**
     * Set the failover Hub URI
     *
     * @param uri The failover hub URI
     * @return this builder
     */
    SCDatalinkBuilder setFailoverHubUri(String uri);

    /**
     * Set the UUID of this device
     *
     * @param theUUID this device's UUID
     * @return this builder
     */
    SCDatalinkBuilder setUuid(UUID theUUID);

    /**
     * Set the metrics registry containing the push registry counters (provided by the core object)
     * @param metricRegistry the registry to use
     * @return this builder
     */
    SCDatalinkBuilder setMetricsRegistry(MetricRegistry metricRegistry);

    /**
     * It is possible to monitor the BACnet/SC stack for significant state transitions. Registering a Consumer will result
     * in state transitions being forwarded to that Consumer.
     * @param theObserver the Consumer that wishes to receive state transition notifications.
     * @return this builder
     */
    SCDatalinkBuilder setStateObserver(Consumer<SCStateNotification> theObserver);

    /**
     * Set a callback to process error notifications from the server. Many errors will be reported but this callback
     * will receive them, as string values, allowing for additional information to be logged depending on context.
     *
     * @param consumer to receive error strings.
     * @return this builder
     */
    SCDatalinkBuilder setServerErrorObserver(Consumer<String> consumer);

    /**
     * Set the local InetAddress Direct connections should use
     *
     * @param theAddr the InetAddress to use
     */
    SCDatalinkBuilder setAddress(InetAddress theAddr);

    /**
     * Set the comma-delimited list of direct connect URIs. A telnet-style URI is allowed meaning
     * the DataLink will try to connect to a remote URI. On the other hand, if the <URI> is the
     * same as our UUID, then direct connectivity is enabled and we will accept TCP connections.
     *
     * @param uriList comma-delimited list of direct connect URIs
     */
    SCDatalinkBuilder setDirectConnectUris(String uriList);

    /**
     * Set the port that any Direct Connect links should use
     *
     * @param port the port to use
     */
    SCDatalinkBuilder setPort(int port);

    /**
     * Set an identifier that can be used in the thread to distinguish between different
     * BACnetSC stacks. It can be any value but the intent is that the user be able to distinguish
     * between different stacks.
     *
     * @param identifier the distinguishing ID
     */
    SCDatalinkBuilder setIdentifier(int identifier);

    /**
     * Set the TrustManager used for handling TLS connections.
     *
     * @param theTM the trust manager to use
     */
    SCDatalinkBuilder setTrustManager(TrustManager theTM);

    /**
     * Set the KeyManager used for TLS connections. This MUST have a valid value for a
     * functioning BACnet/SC connection.
     *
     * @param theKMF the key manager factory to use
     */
    SCDatalinkBuilder setKeyManagerFactory(KeyManagerFactory theKMF);

    /**
     * Set the {@link SCTimeoutOptions} to be used when managing timeouts.
     */
    SCDatalinkBuilder setTimeoutHandler(SCTimeoutOptions timeoutOptions);

    /**
     * The maximum BVLC length accepted by this node
     */
    SCDatalinkBuilder maxBVLCLengthAccepted(int maxSize);

    /**
     * The maximum APDU length accepted by this node
     */
    SCDatalinkBuilder maxAPDULengthAccepted(int maxSize);

    /**
     * The capture state consumer is notified when the capture state changes.
     * @param stateConsumer to be notified of capture state changes
     */
    SCDatalinkBuilder setCaptureStateConsumer(Consumer<Boolean> stateConsumer);

    /**
     * Create and start this DataLink
     * @return new DataLink object
     */
    DataLink create();
}
