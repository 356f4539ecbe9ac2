/*
 * Runs one secure-connect datalink client over a websocket to a primary or failover hub, or in
 * direct mode to a direct server, encoding outgoing BVLC control messages and dispatching incoming
 * ones. A client state machine, created by init and started by start, drives each attempt through
 * connectToHub, setConnection, sendConnect and sendHeartbeat, and reports its transitions back
 * through clientStateChange. clientStateChange maps those transitions onto the public connection
 * state and the per-hub status records and notifies the optional observer. Inbound frames arrive
 * through the inner Client listener, are parsed in receive and routed by BVLC function, and
 * encapsulated NPDUs go to the network-layer callback set by registerCallback. The current
 * connection lives in one AtomicReference whose monitor guards most reads, replacement and close,
 * and optional meters and gauges are registered on start and removed on stop.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkInitException;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkPacket;
import com.callazo.green.comm.bacnetsc.api.SCConnectionInfo;
import com.callazo.green.comm.bacnetsc.api.SCConnectionState;
import com.callazo.green.comm.bacnetsc.api.SCConnectionStatus;
import com.callazo.green.comm.bacnetsc.api.SCStateNotification;
import com.callazo.green.comm.bacnetsc.api.SCTimeoutOptions;
import com.callazo.green.comm.bacnetsc.common.BacnetSecureConstants;
import com.callazo.green.comm.bacnetsc.common.SCTrustManager;
import com.callazo.green.comm.bacnetsc.common.SCUtil;
import com.callazo.green.comm.bacnetsc.common.Signal;
import com.callazo.green.comm.bacnetsc.impl.SCTimeoutOptionsImpl;
import com.callazo.green.comm.bacnetsc.msg.SCMsgAddressResolution;
import com.callazo.green.comm.bacnetsc.msg.SCMsgAddressResolutionAck;
import com.callazo.green.comm.bacnetsc.msg.SCMsgAdvertisement;
import com.callazo.green.comm.bacnetsc.msg.SCMsgAdvertisementSolicitation;
import com.callazo.green.comm.bacnetsc.msg.SCMsgBvlcResult;
import com.callazo.green.comm.bacnetsc.msg.SCMsgConnectAccept;
import com.callazo.green.comm.bacnetsc.msg.SCMsgConnectRequest;
import com.callazo.green.comm.bacnetsc.msg.SCMsgDisconnectAck;
import com.callazo.green.comm.bacnetsc.msg.SCMsgDisconnectRequest;
import com.callazo.green.comm.bacnetsc.msg.SCMsgHeartbeatAck;
import com.callazo.green.comm.bacnetsc.msg.SCMsgHeartbeatRequest;
import com.callazo.green.comm.bacnetsc.tools.WiresharkWebSocketWatcher;
import com.callazo.green.comm.bacnetsc.websocket.BSWebSocket;
import com.callazo.green.comm.bacnetsc.websocket.ProxyHelper;
import com.callazo.green.comm.bacnetsc.websocket.events.EventListener;
import com.callazo.green.comm.bacnetsc.websocket.events.EventType;
import com.callazo.green.commbase.api.CommEnvironment;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements the callbacks the client state machine uses. The package-private lifecycle runs init,
 * registerCallback, start, then stop; start dereferences the state machine that init or
 * setClientStateMachineForTest provides, so it cannot come first.
 */
public class SCClient implements ClientInterface {

    /**
     * Sentinel status code for setErrorStatus: the stored error text and code of the chosen hub
     * status are kept, and only the status text is replaced.
     */
    private static final int NO_ERROR_CHANGE = -1;
    /**
     * Read once when the class loads. When true, a packet handed to the watcher with no address on
     * this client's side is labelled with this client's own VMAC bytes instead of the null
     * address.
     */
    private static final boolean CAPTURE_SC_SOCK_AS_VMAC = CommEnvironment.getBoolProperty("capture_sc_sock_as_vmac", false);
    /**
     * A metric name is this prefix, the identifier, a dot and a suffix; for identifier 3 the
     * sent-bytes meter is bacnetsc.client.3.sentBytes, so clients with different identifiers do
     * not share names.
     */
    private static final String METRIC_PREFIX = "bacnetsc.client.";
    /**
     * Sink for received NPDUs, set by registerCallback. doNpdu calls it without a null check, so
     * it has to be registered before any NPDU arrives.
     */
    private Consumer<DataLinkPacket> sendToNetlayer;
    /**
     * Optional receiver of Advertisements, Address-Resolution-Acks and Address-Resolution error
     * results; while it is null those messages are decoded and then dropped.
     */
    private SCMsgConsumer clientMessageConsumer;

    private final String failoverHubString;
    private final String primaryHubString;
    /**
     * Both VMAC references come from the constructor's caller. makeNewRandomVmac replaces both
     * values, so anything holding the same reference objects sees the new address.
     */
    private final AtomicReference<MACAddress> vmac;
    private final AtomicReference<byte[]> myMacAddressBytes;
    private final UUID uuid;
    private final int identifier;
    private final String logPrefix;

    private ClientStateMachineInterface clientStateMachine;
    /**
     * Released by an incoming Disconnect-Ack. disconnectIfNeeded resets it before sending a
     * Disconnect-Request and then waits on it.
     */
    private final Signal disconnectSignal = new Signal();
    private final TrustManager trustManager;
    private final KeyManagerFactory keyManagerFactory;
    /**
     * init hands the current value to the state machine it builds, so options set before init are
     * used. setTimeoutOptions replaces it and also forwards it if a machine already exists.
     */
    private SCTimeoutOptions timeouts = new SCTimeoutOptionsImpl();

    /**
     * When true (set by setDirectConnect method), the client connects using the direct connect subprotocol
     * and as a direct client instead of as a hub connector.
     */
    private boolean isDirectConnect = false;
    /**
     * Set to true by unit test to decouple timer/waits
     */
    private boolean isUnitTest = false;
    /**
     * When not null, direct connections are accepted. String value is used for Address Resolution Ack
     */
    private String directConnectUris;

    /**
     * sslContext and proxyHelper are built by init and read by Client.setupTLS, so a TLS connect
     * attempt depends on init having succeeded.
     */
    private SSLContext sslContext;
    private ProxyHelper proxyHelper;
    private final String noProxyHostName;

    /**
     * Maximum lengths this client accepts; they go into the Connect-Request and the Advertisement.
     * Incoming frames longer than maxBVLClength are dropped in Client.handleEvent before they
     * reach receive.
     */
    private final int maxNPDUlength;
    private final int maxBVLClength;

    /**
     * Not final because setWiresharkWatcher can replace it at any time.
     */
    private Optional<WiresharkWebSocketWatcher> wiresharkWatcher;

    private final Optional<Consumer<SCStateNotification>> optionalStateObserver;

    private final Optional<MetricRegistry> optionalMetrics;

    /**
     * The meters stay empty until setupMetrics runs in start, so traffic before then, or with no
     * registry at all, is not metered.
     */
    private Optional<Meter> receivedPacketsMeter = Optional.empty();
    private Optional<Meter> receivedBytesMeter = Optional.empty();
    private Optional<Meter> sentPacketsMeter = Optional.empty();
    private Optional<Meter> sentBytesMeter = Optional.empty();
    private Optional<Meter> errorMeter = Optional.empty();

    // Broadcast and unicast packet counts
    private int rxBroadcasts;
    /**
     * Like rxBroadcasts, these are plain counters that the send and receive paths increment and
     * the gauges from setupMetrics read; no shown code resets them.
     */
    private int txBroadcasts;
    private int rxUnicasts;
    private int txUnicasts;

    /**
     * Updated by connectToHub only on TLS attempts and exposed through the library gauge; it stays
     * empty until then.
     */
    private String libraryName = "";

    //used by the primary and failover clients.
    private final AtomicReference<SCConnectionState> currentState = new AtomicReference<>(SCConnectionState.IDLE);
    /**
     * Last status text, error and code for each hub. setStatus replaces a record as a whole,
     * setErrorStatus reads it for NO_ERROR_CHANGE, and every observer notification snapshots both.
     */
    private final AtomicReference<SCConnectionStatus> primaryStatus = new AtomicReference<>(new SCConnectionStatus());
    private final AtomicReference<SCConnectionStatus> failoverStatus = new AtomicReference<>(new SCConnectionStatus());

    /**
     * Current websocket connection, or null. Methods that lock synchronize on this AtomicReference
     * object itself, so hardClose cannot clear it while they hold the lock.
     */
    private final AtomicReference<SCConnection> clientConnection = new AtomicReference<>();

    // Used by connect to tell the client state machine if the hub is rejecting connects (for instance, if there are too
    // many clients connected already).
    // It is set back to false at the start of each connection attempt.
    private final AtomicBoolean connectRejected = new AtomicBoolean(false);

    /**
     * URIs whose most recent attempt failed. While a URI is in the set, socket errors raised
     * during its later attempts are not logged or stored as status, so a hub that keeps failing is
     * reported once until it connects again.
     */
    private final Set<String> failedUris = Collections.synchronizedSet(new HashSet<>());

    /**
     * Log prefix for socket errors raised while a connection is still being opened.
     */
    private final AtomicReference<String> lastAttemptedUri = new AtomicReference<>("");

    /**
     * Stores the collaborators and opens nothing. When the trust manager is an SCTrustManager, its
     * errors are routed to logError, so they carry this client's prefix and, once metrics are set
     * up, mark the error meter.
     */
    SCClient(@NotNull AtomicReference<MACAddress> mac, @NotNull AtomicReference<byte[]> macBytes, @NotNull UUID uuid,
             @NotNull String primaryHubString, @Nullable String failoverHubString, int identifier,
             int maxBVLCLengthAccepted, int maxNPDULengthAccepted, KeyManagerFactory keyManagerFactory, TrustManager trustManager,
             Optional<WiresharkWebSocketWatcher> wiresharkWatcher, Optional<MetricRegistry> optionalMetrics,
             Optional<Consumer<SCStateNotification>> optionalStateObserver, @NotNull String noProxyHostName) {
        this.vmac = mac;
        this.myMacAddressBytes = macBytes;
        this.uuid = uuid;
        this.primaryHubString = primaryHubString;
        this.failoverHubString = failoverHubString;
        this.identifier = identifier;
        this.maxBVLClength = maxBVLCLengthAccepted;
        this.maxNPDUlength = maxNPDULengthAccepted;
        this.keyManagerFactory = keyManagerFactory;
        this.trustManager = trustManager;
        this.wiresharkWatcher = wiresharkWatcher;
        this.optionalMetrics = optionalMetrics;
        this.optionalStateObserver = optionalStateObserver;
        this.noProxyHostName = noProxyHostName;
        // For identifier 2, every log line begins with SCCLIENT2: followed by the message.
        logPrefix = "SCCLIENT" + identifier + ": ";

        if (trustManager instanceof SCTrustManager) {
            ((SCTrustManager) trustManager).setErrorConsumer(this::logError);
        }
    }

    /**
     * Injects a state machine and sets isUnitTest, which makes disconnectIfNeeded skip its wait
     * for the Disconnect-Ack. A later init would replace the injected machine.
     */
    void setClientStateMachineForTest(ClientStateMachineInterface clientStateMachine) {
        this.clientStateMachine = clientStateMachine;
        isUnitTest = true;
    }

    void setTimeoutOptions(SCTimeoutOptions timeouts) {
        this.timeouts = timeouts;
        if (clientStateMachine != null) {
            clientStateMachine.setTimeoutOptions(timeouts);
        }
    }

    /**
     * Takes effect on later connectToHub calls. It selects the direct-connect subprotocol, tags
     * new connections as DirectClient, and makes doNpdu fill a missing source address from the
     * connection's peer VMAC.
     */
    void setDirectConnect() {
        isDirectConnect = true;
    }

    /**
     * Creates a TLS 1.3 context holding this client's key managers and its single trust manager,
     * seeded by a fresh SecureRandom. It throws if the platform does not provide TLS 1.3.
     */
    private SSLContext makeSSLContext(KeyManagerFactory keyManagerFactory, TrustManager trustManager)
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslcontext = SSLContext.getInstance("TLSv1.3");
        sslcontext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{trustManager}, new SecureRandom());
        SSLEngine engine = sslcontext.createSSLEngine();
        engine.setNeedClientAuth(true);
        return sslcontext;
    }

    void init() throws DataLinkInitException {
        // The machine gets this client as its callback target and clientStateChange as its
        // transition listener. It is created before the TLS setup, so it exists even if the rest
        // of init throws.
        clientStateMachine = new ClientStateMachine(this, this::clientStateChange, timeouts, new StateMachineSchedulerImpl());

        try {
            sslContext = makeSSLContext(keyManagerFactory, trustManager);
            proxyHelper = new ProxyHelper(noProxyHostName, sslContext);
        } catch (Exception e) {
            // Any failure while building the context or the proxy helper reaches the caller as one
            // DataLinkInitException, with the original exception kept as its cause.
            throw new DataLinkInitException("init failed - " + e.getMessage(), e);
        }
    }

    void registerCallback(Consumer<DataLinkPacket> sendToNetlayer) {
        this.sendToNetlayer = sendToNetlayer;
    }

    /**
     * Metrics are registered before the state machine starts, so the first connection attempt is
     * already metered.
     */
    void start() {
        optionalMetrics.ifPresent(this::setupMetrics);
        clientStateMachine.start();
    }

    /**
     * The state machine is stopped first, then the connection is closed, then the metrics from
     * start are removed. The null check lets stop run even if init never did.
     */
    void stop() {
        if (clientStateMachine != null) {
            clientStateMachine.stop();
        }

        disconnectAndClose();
        optionalMetrics.ifPresent(this::removeMetrics);
    }

    /**
     * A polite Disconnect-Request is tried only while a socket is open and the state machine
     * reports a hub connection. hardClose then closes the socket and clears the connection in
     * every case.
     */
    @Override
    public void disconnectAndClose() {
        if (isClientSocketOpen()) {
            disconnectIfNeeded();
        }
        hardClose();
    }

    /**
     * Closes the socket with no protocol exchange. A RuntimeException from close is swallowed, so
     * the connection reference is still cleared for a half-broken socket.
     */
    private void hardClose() {
        synchronized (clientConnection) {
            SCConnection connection = clientConnection.get();
            if (connection != null && connection.socket != null) {
                try {
                    connection.socket.close();
                } catch (RuntimeException ignored) {
                }
            }
            clientConnection.set(null);
        }
    }

    /**
     * Describes only the latest attempt: connectToHub clears it, and a Connect-Request error
     * result or a failed Connect-Request write sets it.
     */
    @Override
    public boolean isConnectRejected() {
        return connectRejected.get();
    }

    /**
     * True as soon as the websocket is open, whether or not the hub has accepted the
     * Connect-Request; isClientConnected covers acceptance.
     */
    @Override
    public boolean isClientSocketOpen() {
        synchronized (clientConnection) {
            SCConnection connection = clientConnection.get();
            return connection != null && SCUtil.isWebSocketOpen(connection.socket);
        }
    }

    /**
     * Depends on the connect info, which doConnectAccept replaces with the decoded Connect-Accept.
     */
    @Override
    public boolean isClientConnected() {
        synchronized (clientConnection) {
            SCConnection connection = clientConnection.get();
            return connection != null && connection.connectInfo.isActive();
        }
    }

    /**
     * Removes each name that setupMetrics registers, under the same instance prefix.
     * MetricRegistry.register rejects a name that is already present, so this lets a later start
     * register the gauges again.
     */
    private void removeMetrics(MetricRegistry metricRegistry) {
        String instancePrefix = getInstanceMetricPrefix();
        metricRegistry.remove(instancePrefix + "receivedPackets");
        metricRegistry.remove(instancePrefix + "receivedBytes");
        metricRegistry.remove(instancePrefix + "sentPackets");
        metricRegistry.remove(instancePrefix + "sentBytes");
        metricRegistry.remove(instancePrefix + "errors");
        metricRegistry.remove(instancePrefix + "primaryHubURL");
        metricRegistry.remove(instancePrefix + "failoverHubURL");
        metricRegistry.remove(instancePrefix + "connectedState");

        // Broadcast and unicast packet counts.
        metricRegistry.remove(instancePrefix + "rxbroadcastcnt");
        metricRegistry.remove(instancePrefix + "txbroadcastcnt");
        metricRegistry.remove(instancePrefix + "rxunicastcnt");
        metricRegistry.remove(instancePrefix + "txunicastcnt");

        metricRegistry.remove(instancePrefix + "library");
    }

    @NotNull
    private String getInstanceMetricPrefix() {
        return METRIC_PREFIX + identifier + ".";
    }

    /**
     * A null or blank failover string means no failover hub. A string of two spaces, for example,
     * gives empty, and the failover status updates in clientStateChange are then skipped.
     */
    @Override
    public Optional<String> getFailoverUrl() {
        if (failoverHubString == null || failoverHubString.isBlank()) {
            return Optional.empty();
        }

        return Optional.of(failoverHubString);
    }

    @Override
    public String getPrimaryUrl() {
        return primaryHubString;
    }

    private String getFailoverHubURLForMetrics() {
        return getFailoverUrl().orElse("");
    }

    /**
     * The gauge shows the enum name of the public state, for example IDLE before any attempt.
     */
    private String getConnectedStateForMetrics() {
        return currentState.get().name();
    }

    /**
     * Zero when no connection is held; otherwise it is whatever the connection reports.
     */
    @Override
    public long getLastUsedTime() {
        synchronized (clientConnection) {
            SCConnection connection = clientConnection.get();
            return connection == null ? 0 : connection.getLastUsedTime();
        }
    }

    /**
     * Meters are fetched or created with meter(), which returns an existing meter under the same
     * name. Gauges go through register(), which throws on a duplicate name.
     */
    private void setupMetrics(MetricRegistry metricRegistry) {
        String prefix = getInstanceMetricPrefix();
        receivedPacketsMeter = Optional.of(metricRegistry.meter(prefix + "receivedPackets"));
        receivedBytesMeter = Optional.of(metricRegistry.meter(prefix + "receivedBytes"));
        sentPacketsMeter = Optional.of(metricRegistry.meter(prefix + "sentPackets"));
        sentBytesMeter = Optional.of(metricRegistry.meter(prefix + "sentBytes"));
        errorMeter = Optional.of(metricRegistry.meter(prefix + "errors"));

        // Broadcast and unicast packet counts.
        metricRegistry.register(prefix + "rxbroadcastcnt", (Gauge<Integer>) () -> rxBroadcasts);
        // The gauges read the plain int counters whenever the registry reports them.
        metricRegistry.register(prefix + "txbroadcastcnt", (Gauge<Integer>) () -> txBroadcasts);
        metricRegistry.register(prefix + "rxunicastcnt", (Gauge<Integer>) () -> rxUnicasts);
        metricRegistry.register(prefix + "txunicastcnt", (Gauge<Integer>) () -> txUnicasts);

        // URL and state gauges call back into this client, so they always show current values.
        metricRegistry.register(prefix + "primaryHubURL", (Gauge<String>) this::getPrimaryUrl);
        metricRegistry.register(prefix + "failoverHubURL", (Gauge<String>) this::getFailoverHubURLForMetrics);
        metricRegistry.register(prefix + "connectedState", (Gauge<String>) this::getConnectedStateForMetrics);
        metricRegistry.register(prefix + "library", (Gauge<String>) () -> libraryName);
    }

    /**
     * Receives the connection that connectToHub returned. Replacing the reference does not close a
     * socket that was held before.
     */
    @Override
    public void setConnection(SCConnection connection) {
        synchronized (clientConnection) {
            this.clientConnection.set(connection);
        }
    }

    /**
     * Opens one websocket to the URI and waits up to timeout milliseconds. It returns a new
     * SCConnection that is not yet stored, or null on any failure; storing it is left to
     * setConnection. A URI that fails to parse, or that has no host (such as the relative /hub),
     * gets status code 46 on the primary or failover record.
     */
    @Override
    public SCConnection connectToHub(String uri, long timeout, boolean isPrimary) {
        // Cleared at the start so a rejection from an earlier attempt is not reported for this
        // one.
        connectRejected.set(false);
        try {
            URI serverUri = new URI(uri);
            if (serverUri.getHost() == null) {
                setErrorStatus("Cannot connect", "invalid URI '" + uri + "'", 46, isPrimary);
                return null;
            }
            // hub.bsc.bacnet.org - from BACnet/SC Connector to a BACnet/SC Hub. (Subprotocol)
            // dc.bsc.bacnet.org - from BACnet/SC Direct Client to a BACnet/SC Direct Server. (Subprotocol)
            Client client = new Client(serverUri, isDirectConnect ? "dc.bsc.bacnet.org" : "hub.bsc.bacnet.org", isPrimary);

            // If TLS is enabled, set up TLS on the websocket
            if (TlsEnable.isEnabled) {
                // setupTLS has to run before connect, because it configures the socket that
                // connect opens.
                client.setupTLS();
                libraryName = client.getLibraryName();
            }

            // Socket errors in this attempt are recorded only if this URI did not fail last time.
            client.setRecordConnectError(!failedUris.contains(uri));

            // Set before connect because the error handler, which runs during the attempt, logs
            // against this value.
            lastAttemptedUri.set(uri);

            // Both checks are needed. connect returns true whenever the wait ends without a stored
            // exception, and that also happens after a close event or an elapsed timeout, so the
            // socket is asked directly.
            if (client.connect(timeout, TimeUnit.MILLISECONDS) && client.socket.isConnected()) {
                failedUris.remove(uri);
                // The URI is stored on the connection so clientStateChange can report "Connected
                // to" it.
                SCConnection newConnection = new SCConnection(client.socket, null, isDirectConnect ? SCConnectionInfo.Type.DirectClient : SCConnectionInfo.Type.Client);
                newConnection.uri = uri;
                return newConnection;
            }

            // Marks the URI so errors from its next attempt are not recorded again, and closes the
            // socket that was not used.
            failedUris.add(uri);

            client.close();
        } catch (URISyntaxException e) {
            // A URI that fails to parse gets the same status as a hostless one and is also logged
            // with its exception.
            setErrorStatus("Cannot connect", "invalid URI '" + uri + "'", 46, isPrimary);
            logException("Bad URI syntax in " + uri, e);
        }
        return null;
    }

    /**
     * Test hook: sets the current connection state and statuses, then applies a client state change.
     *
     * @param newClientState     the state the client state machine is changing to.
     * @param oldConnectionState the state the client connector is at currently
     * @param oldPrimaryStatus   the currently primary connection status
     * @param oldFailoverStatus  the current failover connection status, if there is one.
     */
    void clientStateChangeForTest(ClientState newClientState,
                                  SCConnectionState oldConnectionState,
                                  SCConnectionStatus oldPrimaryStatus,
                                  SCConnectionStatus oldFailoverStatus) {
        // These three assignments bypass changeState, so no observer is notified until
        // clientStateChange runs.
        currentState.set(oldConnectionState);
        primaryStatus.set(oldPrimaryStatus);
        failoverStatus.set(oldFailoverStatus);
        clientStateChange(newClientState);
    }

    /**
     * Maps each internal state onto a public SCConnectionState and updates one or both hub status
     * records. Every setErrorStatus call notifies the observer, and changeState notifies again
     * only if the public state changes. Example: TRY_FAILOVER sets the primary record to "Idle -
     * trying failover" with its old error and code, then moves to AWAITING_WEBSOCKET if a failover
     * URL exists.
     */
    private void clientStateChange(ClientState newState) {
        switch (newState) {
            case CONNECTED_PRIMARY:
                // Reads the connection without the lock, so one has to be set before this state is
                // entered. Status code 0 replaces any earlier error.
                String statusMessage = "Connected to " + clientConnection.get().uri;
                setErrorStatus(statusMessage, "", 0, true);
                // With a failover hub configured, its record is also reset, so it no longer shows
                // an old error while the primary is in use.
                if (getFailoverUrl().isPresent()) {
                    setErrorStatus("Idle - connected to primary", "", 0, false);
                }
                changeState(SCConnectionState.CONNECTED_PRIMARY);
                break;
            case CONNECTED_FAILOVER:
                statusMessage = "Connected to " + clientConnection.get().uri;
                setErrorStatus(statusMessage, "", 0, false);
                changeState(SCConnectionState.CONNECTED_FAILOVER);
                break;
            case WAITING_PRIMARY_CONNECT:
            case WAITING_FAILOVER_CONNECT: {
                statusMessage = "Waiting for connect";
                // Updates the primary record for WAITING_PRIMARY_CONNECT and the failover record
                // otherwise. NO_ERROR_CHANGE keeps the error from any earlier failure.
                setErrorStatus(statusMessage, "", NO_ERROR_CHANGE, newState == ClientState.WAITING_PRIMARY_CONNECT);
                changeState(SCConnectionState.AWAITING_ACCEPT);
                break;
            }
            case TRY_PRIMARY:
                // Touches only the failover record, and only if a failover hub exists; the primary
                // record keeps its text until a connect result arrives.
                if (getFailoverUrl().isPresent()) {
                    setErrorStatus("Idle - trying primary", "", NO_ERROR_CHANGE, false);
                }
                changeState(SCConnectionState.AWAITING_WEBSOCKET);
                break;
            case TRY_FAILOVER:
                setErrorStatus("Idle - trying failover", "", NO_ERROR_CHANGE, true);
                // Without a failover URL the public state stays as it was.
                if (getFailoverUrl().isPresent()) {
                    changeState(SCConnectionState.AWAITING_WEBSOCKET);
                }
                break;
            case RETRY_DELAY:
                // Internal states not listed here leave status and public state alone.
                changeState(SCConnectionState.IDLE);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the state directly, without notifying the observer.
     */
    void changeStateForTest(SCConnectionState newState) {
        currentState.set(newState);
    }

    /**
     * Skips the notification when the state has not changed; for example, sendConnect entering
     * AWAITING_ACCEPT after a waiting state already set it produces no second notification.
     */
    private void changeState(SCConnectionState newState) {
        if (currentState.get() != newState) {
            currentState.set(newState);
            notifyStateObserver(newState);
        }
    }

    /**
     * Pairs the given state with snapshots of both hub records taken now. With no observer
     * present, the notification is built and then discarded.
     */
    private void notifyStateObserver(SCConnectionState newState) {
        SCStateNotification notification = new SCStateNotification(newState, primaryStatus.get(), failoverStatus.get());
        optionalStateObserver.ifPresent(scConnectionStateConsumer -> scConnectionStateConsumer.accept(notification));
    }

    /**
     * On receive, the remote side is the source. A missing source shows as the null address, and a
     * missing destination shows as the null address or, with CAPTURE_SC_SOCK_AS_VMAC, this
     * client's VMAC.
     */
    private void watchReceive(byte[] destinationMac, byte[] sourceMac, ByteBuffer buffer) {
        byte[] defaultSrc = SCConstants.NULL_ADDRESS;
        byte[] defaultDest = CAPTURE_SC_SOCK_AS_VMAC ? myMacAddressBytes.get() : SCConstants.NULL_ADDRESS;
        watchPacket(buffer, sourceMac, destinationMac, defaultSrc, defaultDest);

        // Any destination other than the broadcast address, including null, counts as unicast.
        if (Arrays.equals(destinationMac, SCConstants.BROADCAST_ADDRESS)) {
            rxBroadcasts++;
        } else {
            rxUnicasts++;
        }
    }

    /**
     * Used for parsed packets; when parsing fails, receive passes the addresses carried by the
     * exception instead.
     */
    private void watchReceive(SCPacket packet, ByteBuffer buffer) {
        watchReceive(packet.getDestMacAddress(), packet.getSourceMacAddress(), buffer);
    }

    /**
     * Mirror of watchReceive with this client as the source side. The send counters are updated in
     * sendPacketToSocket, not here.
     */
    private void watchSend(SCPacket packet, ByteBuffer buffer) {
        byte[] defaultSrc = CAPTURE_SC_SOCK_AS_VMAC ? myMacAddressBytes.get() : SCConstants.NULL_ADDRESS;
        byte[] defaultDest = SCConstants.NULL_ADDRESS;
        watchPacket(buffer, packet.getSourceMacAddress(), packet.getDestMacAddress(), defaultSrc, defaultDest);
    }

    private void watchPacket(ByteBuffer buffer, byte[] source, byte[] dest, byte[] defaultSrc, byte[] defaultDest) {
        if (wiresharkWatcher.isPresent()) {
            WiresharkWebSocketWatcher ww = wiresharkWatcher.get();
            // The watcher gets a duplicate rewound to the start. It shares the bytes but has its
            // own position, so it sees the whole frame and the caller's buffer position is not
            // moved.
            ByteBuffer duplicate = buffer.duplicate();
            duplicate.rewind();
            ww.watchPacket(source == null ? defaultSrc : source, dest == null ? defaultDest : dest, duplicate);
        }
    }

    /**
     * Each inbound frame is metered and refreshes the connection before it is parsed, so malformed
     * frames count too. The packet is parsed, checked for must-understand destination options,
     * mirrored to the watcher, then dispatched by BVLC function. A BVLCException from parsing or
     * from any handler is answered with a BVLC-Result, unless the frame was a broadcast or was
     * itself a BVLC-Result.
     */
    void receive(BSWebSocket socket, ByteBuffer buffer) {

        receivedPacketsMeter.ifPresent(Meter::mark);
        // The byte count is taken before parsing starts.
        receivedBytesMeter.ifPresent(meter -> meter.mark(buffer.remaining()));

        connectionRefreshed();

        SCPacket bvlc = null;
        try {
            try {
                bvlc = SCPacket.createFromBuffer(buffer);
                bvlc.checkMustUnderstandDestinationOptions();
                watchReceive(bvlc, buffer);
            } catch (BVLCException e) {
                // The watcher still gets a frame that failed to parse, with whatever addresses the
                // exception recovered; the exception is rethrown for the error reply below.
                watchReceive(e.getDestinationMac(), e.getSourceMac(), buffer);
                throw e;
            }

            BVLCMessageType messageType = bvlc.getBvlcMessageType();
            switch (messageType) {
                case ENCAPSULATED_NPDU:
                    doNpdu(bvlc);
                    break;
                case ADDRESS_RESOLUTION:
                    doAddressResolution(bvlc);
                    break;
                case ADDRESS_RESOLUTION_ACK:
                    doAddressResolutionAck(bvlc);
                    break;
                case ADVERTISEMENT:
                    doAdvertisement(bvlc);
                    break;
                case ADVERTISEMENT_SOLICITATION:
                    doAdvertisementSolicitation(bvlc);
                    break;
                case CONNECT_ACCEPT:
                    doConnectAccept(bvlc);
                    break;
                case DISCONNECT_REQUEST:
                    doDisconnectRequest(bvlc);
                    break;
                case DISCONNECT_ACK:
                    doDisconnectAck(bvlc);
                    break;
                case HEARTBEAT_ACK:
                    doHeartbeatAck(bvlc);
                    break;
                case HEARTBEAT_REQUEST:
                    doHeartbeatRequest(bvlc);
                    break;
                case BVLC_RESULT:
                    doBvlcResult(bvlc);
                    break;
                default:
                    logError(messageType + " not implemented / unexpected");
                    break;
            }
        } catch (BVLCException e) {
            // Handler exceptions other than BVLCException are not caught here and propagate to the
            // socket listener.
            logException("Bad message: ", e);

            // If parsing failed, bvlc is null and the frame is treated as unicast, so a reply is
            // still attempted.
            boolean isBroadcast = bvlc != null && bvlc.isBroadcast();
            if (!isBroadcast && shouldSendBvlcResponse(e)) {
                // A bad message or encoding.  Send a BVLC Result to the source of the message.
                byte[] dest = determineErrorDestination(bvlc, e);
                // The reply reuses the failed message's ID and goes to its source VMAC, with no
                // destination when parsing failed. It is written straight to the receiving socket,
                // which bypasses the connected-state check in send.
                ByteBuffer bvlcBuffer = new SCMsgBvlcResult(e).encode();
                SCPacket bvlcError = getPacketBuilder(BVLCMessageType.BVLC_RESULT, bvlcBuffer)
                        .withId((short) e.messageId).toVmac(dest).buildOutgoing();
                sendPacketToSocket(socket, bvlcError);
            }
        }
    }

    /**
     * Returns the source address of the parsed packet, or null when parsing failed.
     */
    @Nullable
    private byte[] determineErrorDestination(@Nullable SCPacket bvlc, @NotNull BVLCException e) {
        return bvlc != null ? bvlc.getSourceMacAddress() : null;
    }

    /**
     * Refreshes the connection under the connection lock; with no connection nothing happens.
     */
    private void connectionRefreshed() {
        synchronized (clientConnection) {
            SCConnection connection = clientConnection.get();
            if (connection != null) {
                connection.refresh();
            }
        }
    }

    /**
     * False only when the rejected frame was itself a BVLC-Result, judged from the function code
     * stored in the exception. An error about an error is therefore never answered.
     */
    private boolean shouldSendBvlcResponse(BVLCException e) {
        return !BVLCMessageType.BVLC_RESULT.isValue(e.sourceBvlcFunction);
    }

    /**
     * Broadcast results are rejected before decoding. A Connect-Request result goes to
     * doBvlcConnectError, an Address-Resolution result goes to the optional consumer, and any
     * other result is only logged.
     */
    void doBvlcResult(SCPacket bvlc) throws BVLCException {
        bvlc.disallowBroadcasts();
        SCMsgBvlcResult request = new SCMsgBvlcResult();
        request.decodeMessage(bvlc);


        if (BVLCMessageType.CONNECT_REQUEST.isValue(request.forFunction)) {
            SCUtil.debug("Received CONNECT_REQUEST error: " + request);
            doBvlcConnectError(request);
        } else if (BVLCMessageType.ADDRESS_RESOLUTION.isValue(request.forFunction)) {
            //If no message consumer, just ignore the result
            SCUtil.debug("Received ADDRESS_RESOLUTION error: " + request);
            if (clientMessageConsumer != null) {
                clientMessageConsumer.accept(bvlc, request);
            }
        } else {
            // We might expect to get BVLC Result from a hub if there was an error on a hub to hub transfer.
            // A BVLC Connector would not expect to receive a BVLC Result from the Hub or Server.
            logError("Received BVLC error: " + request);
        }
    }

    /**
     * Stores the hub's error on the record for whichever hub the state machine is working with,
     * and sets connectRejected for the machine to read. When a new VMAC is drawn, the record is
     * written a second time, with the new VMAC in the message.
     */
    private void doBvlcConnectError(SCMsgBvlcResult request) {
        setErrorStatus("Connect rejected", request.toString(), request.errorCode, clientStateMachine.isPrimaryState());
        connectRejected.set(true);
        // A duplicate VMAC was reported: switch to a new random VMAC. The new VMAC is not stored.
        if (request.errorCode == 151) {
            makeNewRandomVmac();
            // Concatenating the AtomicReference prints its current value, which is now the new
            // VMAC.
            String msg = "duplicate vmac in use - using random vmac= " + vmac;
            logError(msg);
            setErrorStatus("Connect rejected", msg, request.errorCode, clientStateMachine.isPrimaryState());
        }
    }

    /**
     * Creates a random VMAC.
     *
     * @return 6 byte array to use as an IEEE 802 MAC address
     */
    byte[] createRandom48() {
        byte[] sixRandomBytes = new byte[6];
        new Random().nextBytes(sixRandomBytes);
        // clear the low four bits of the first byte.
        sixRandomBytes[0] &= (byte) 0xf0;
        // set the 0x02 bit which indicates this is a locally assigned MAC address.
        sixRandomBytes[0] |= (byte) 0x02;
        // Example: a first random byte of 0x5B becomes 0x50 after the mask and 0x52 after the OR.
        // The low four bits always end as 0x2, the high four stay random, and the other five bytes
        // are untouched.
        return sixRandomBytes;
    }

    /**
     * Both references are set from the same six bytes, so the MACAddress and the raw bytes agree.
     * The next Connect-Request from sendConnect carries the new VMAC.
     */
    private void makeNewRandomVmac() {
        byte[] random48 = createRandom48();
        vmac.set(MACAddressFactory.createVMACAddress(random48));
        myMacAddressBytes.set(random48);
    }

    /**
     * Checks only the packet buffer's remaining bytes. An empty payload raises a BVLCException
     * tagged Encapsulated-NPDU with the message's ID, so receive answers it with a BVLC-Result
     * carrying code 147.
     */
    private void assertHasPayload(SCPacket bvlc) throws BVLCException {
        if (!bvlc.getBuffer().hasRemaining()) {
            throw new BVLCException(BVLCMessageType.ENCAPSULATED_NPDU, bvlc.getMessageId(),
                    147, "Encapsulated NPDU must have a payload.");
        }
    }

    /**
     * A destination equal to this VMAC or to broadcast is passed on; a missing destination is
     * first set to this VMAC; any other destination is logged and dropped. In direct mode, a
     * missing source is taken from the connection's peer VMAC, which is read without the
     * connection lock.
     */
    void doNpdu(SCPacket bvlc) throws BVLCException {
        assertHasPayload(bvlc);

        if (isDirectConnect && bvlc.getSourceMacAddress() == null) {
            bvlc.setSourceMacAddress(clientConnection.get().vmac.getBytes());
        }
        byte[] destMacAddress = bvlc.getDestMacAddress();
        if (destMacAddress == null) {
            // No destination given: treat the NPDU as addressed to this vmac.
            bvlc.setDestMacAddress(myMacAddressBytes.get());
            // The packet passed on now carries the destination that was filled in.
            sendToNetlayer.accept(bvlc);

        } else if (Arrays.equals(destMacAddress, myMacAddressBytes.get()) || Arrays.equals(destMacAddress, SCConstants.BROADCAST_ADDRESS)) {
            sendToNetlayer.accept(bvlc);
        } else {
            logError("received NPDU not for this vmac");
        }
    }

    /**
     * Rejects broadcasts and any origin or destination address, then stores the hub's VMAC and the
     * decoded accept as connect info. From then on isClientConnected reads the info's active flag,
     * and send uses its maximum BVLC length. If the connection has already been cleared, the
     * accept is logged and dropped.
     */
    void doConnectAccept(SCPacket bvlc) throws BVLCException {
        bvlc.disallowBroadcasts();
        bvlc.assertNoOriginationOrDestinationProvided();
        SCMsgConnectAccept request = new SCMsgConnectAccept();
        request.decodeMessage(bvlc);
        logInfo("received " + request);
        synchronized (clientConnection) {
            SCConnection connection = clientConnection.get();
            if (connection != null) {
                connection.vmac = request.vmac;
                connection.connectInfo = request;
            }
        }
    }

    /**
     * Decoding only validates the message; receiving an ack has no other effect.
     */
    void doHeartbeatAck(SCPacket bvlc) throws BVLCException {
        bvlc.assertNoOriginationOrDestinationProvided();
        SCMsgHeartbeatAck request = new SCMsgHeartbeatAck();
        request.decodeMessage(bvlc);
        logInfo("received SCMsgHeartbeatAck");
    }

    /**
     * Replies with a Heartbeat-Ack carrying the request's message ID. The ack is written straight
     * to the socket, so it goes out whatever the public state.
     */
    void doHeartbeatRequest(SCPacket bvlc) throws BVLCException {
        bvlc.assertNoOriginationOrDestinationProvided();
        SCMsgHeartbeatRequest request = new SCMsgHeartbeatRequest();
        request.decodeMessage(bvlc);
        logInfo("received SCMsgHeartbeatRequest");
        sendHeartbeatAck(bvlc.getMessageId());
    }

    /**
     * The order matters: the ack is attempted while the socket is still open, then the status and
     * state become idle, and only then is the socket closed. The ack goes through send, which
     * needs the connected state, so in any other state only the send failure is logged.
     */
    void doDisconnectRequest(SCPacket bvlc) throws BVLCException {
        bvlc.disallowBroadcasts();
        bvlc.assertNoOriginationOrDestinationProvided();
        SCMsgDisconnectRequest request = new SCMsgDisconnectRequest();
        request.decodeMessage(bvlc);
        logInfo("received SCMsgDisconnectRequest");
        short messageId = bvlc.getMessageId();
        sendDisconnectAck(messageId);

        setErrorStatus("Disconnecting", "", 0, clientStateMachine.isPrimaryState());
        changeState(SCConnectionState.IDLE);
        hardClose();
    }

    private void sendDisconnectAck(short messageId) {
        SCMsgDisconnectAck disconnectAck = new SCMsgDisconnectAck();
        ByteBuffer buffer = disconnectAck.encode();
        SCPacket response = getPacketBuilder(BVLCMessageType.DISCONNECT_ACK, buffer)
                .withId(messageId).buildOutgoing();
        try {
            send(response);
        } catch (SCException e) {
            logException("Cannot send DISCONNECT ACK", e);
        }
    }

    /**
     * Wakes disconnectIfNeeded, which waits on disconnectSignal, and records the disconnect.
     * Closing the socket is left to disconnectAndClose, which runs hardClose after the wait.
     */
    void doDisconnectAck(SCPacket bvlc) throws BVLCException {
        bvlc.assertNoOriginationOrDestinationProvided();
        SCMsgDisconnectAck request = new SCMsgDisconnectAck();
        request.decodeMessage(bvlc);
        logInfo("received SCMsgDisconnectAck");
        disconnectSignal.signalAll();
        setErrorStatus("Disconnected", "", 0, clientStateMachine.isPrimaryState());
        changeState(SCConnectionState.IDLE);
    }

    /**
     * Goes through send, so it throws SCException unless the socket is open and the client is
     * connected.
     */
    void sendAdvertisementSolicitation(byte[] destVmac) throws SCException {
        SCMsgAdvertisementSolicitation request = new SCMsgAdvertisementSolicitation();
        ByteBuffer buffer = request.encode();
        SCPacket bvlc = getPacketBuilder(BVLCMessageType.ADVERTISEMENT_SOLICITATION, buffer)
                .toVmac(destVmac).buildOutgoing();
        send(bvlc);
    }

    /**
     * Returns the packet that was sent, with the message ID the builder gave it; the reply arrives
     * separately through clientMessageConsumer.
     */
    SCPacket sendAddressResolution(byte[] destVmac) throws SCException {
        SCMsgAddressResolution addressResolution = new SCMsgAddressResolution();
        ByteBuffer buffer = addressResolution.encode();
        SCPacket bvlc = getPacketBuilder(BVLCMessageType.ADDRESS_RESOLUTION, buffer)
                .toVmac(destVmac).buildOutgoing();
        send(bvlc);

        return bvlc;
    }

    /**
     * Holds the connection lock through the decode and the reply, so hardClose cannot clear the
     * connection in between. With no connection, the request is ignored.
     */
    void doAddressResolution(SCPacket bvlc) throws BVLCException {
        synchronized (clientConnection) {
            SCConnection connection = clientConnection.get();
            if (connection != null) {
                doAddressResolution(bvlc, connection);
            }
        }
    }

    /**
     * A null directConnectUris means direct connections are not offered, so the requester gets a
     * BVLC-Result with an optional-functionality error instead of an ack.
     */
    void doAddressResolution(SCPacket bvlc, SCConnection connection) throws BVLCException {
        SCMsgAddressResolution request = new SCMsgAddressResolution();
        request.decodeMessage(bvlc);
        logInfo("received " + request);
        if (directConnectUris == null) {
            sendAddressResolutionNak(bvlc, connection);
        } else {
            sendAddressResolutionAck(bvlc, connection);
        }
    }

    /**
     * The ack echoes the request's message ID and goes to its source. send with an explicit
     * connection skips the connected-state check and uses the peer's maximum BVLC length from the
     * connect info.
     */
    private void sendAddressResolutionAck(SCPacket bvlc, SCConnection connection) {
        byte[] destVmac = bvlc.getSourceMacAddress();
        SCMsgAddressResolutionAck ack = new SCMsgAddressResolutionAck(directConnectUris);
        ByteBuffer buffer = ack.encode();
        SCPacket addressResolutionAck = getPacketBuilder(BVLCMessageType.ADDRESS_RESOLUTION_ACK, buffer)
                .toVmac(destVmac).withId(bvlc.getMessageId()).buildOutgoing();
        send(addressResolutionAck, connection);
    }

    /**
     * The error result reports error class communication and code
     * optionalFunctionalityNotSupported for the Address-Resolution function, and echoes the
     * request's message ID.
     */
    private void sendAddressResolutionNak(SCPacket bvlc, SCConnection connection) {
        byte[] destVmac = bvlc.getSourceMacAddress();
        SCMsgBvlcResult bvlcResults = new SCMsgBvlcResult(BVLCMessageType.ADDRESS_RESOLUTION.getValue(), 0,
                ErrorClasses.communication.getId(),
                ErrorCodes.optionalFunctionalityNotSupported.getId(), "direct connect not supported");
        ByteBuffer buffer = bvlcResults.encode();
        SCPacket bvlcNak = getPacketBuilder(BVLCMessageType.BVLC_RESULT, buffer)
                .toVmac(destVmac).withId(bvlc.getMessageId()).buildOutgoing();
        send(bvlcNak, connection);
    }


    void doAddressResolutionAck(SCPacket bvlc) throws BVLCException {
        SCMsgAddressResolutionAck request = new SCMsgAddressResolutionAck();
        request.decodeMessage(bvlc);
        logInfo("received " + request);

        if (clientMessageConsumer != null) {
            clientMessageConsumer.accept(bvlc, request);
        }
    }

    /**
     * Same locking as doAddressResolution: the lock is held through the reply, and the request is
     * ignored when there is no connection.
     */
    void doAdvertisementSolicitation(SCPacket bvlc) throws BVLCException {
        synchronized (clientConnection) {
            SCConnection connection = clientConnection.get();
            if (connection != null) {
                doAdvertisementSolicitation(bvlc, connection);
            }
        }
    }

    /**
     * Broadcast solicitations are rejected; the Advertisement goes back to the solicitation's
     * source.
     */
    void doAdvertisementSolicitation(SCPacket bvlc, SCConnection connection) throws BVLCException {
        bvlc.disallowBroadcasts();
        SCMsgAdvertisementSolicitation request = new SCMsgAdvertisementSolicitation();
        request.decodeMessage(bvlc);
        logInfo("received " + request);
        byte[] sourceMacAddress = bvlc.getSourceMacAddress();
        sendAdvertisement(sourceMacAddress, connection);
    }

    /**
     * Reports which hub the state machine says is connected, whether direct connections are
     * accepted (directConnectUris not null), and this client's maximum BVLC and NPDU lengths.
     */
    private void sendAdvertisement(byte[] destVmac, SCConnection connection) {
        HubConnectionStatus status = getConnectionStatus();
        boolean acceptDirectConnection = directConnectUris != null;

        SCMsgAdvertisement msg = new SCMsgAdvertisement(status, acceptDirectConnection, (short) maxBVLClength, (short) maxNPDUlength);
        ByteBuffer buffer = msg.encode();
        SCPacket bvlc = getPacketBuilder(BVLCMessageType.ADVERTISEMENT, buffer)
                .toVmac(destVmac).buildOutgoing();
        send(bvlc, connection);
    }

    void doAdvertisement(SCPacket bvlc) throws BVLCException {
        SCMsgAdvertisement request = new SCMsgAdvertisement();
        request.decodeMessage(bvlc);
        logInfo("received " + request);

        if (clientMessageConsumer != null) {
            clientMessageConsumer.accept(bvlc, request);
        }
    }

    /**
     * Runs only while the state machine reports a hub connection. The signal is reset before the
     * request is sent, so an ack from an earlier disconnect cannot end this wait; the wait then
     * lasts up to the disconnect timeout in seconds.
     */
    private void disconnectIfNeeded() {
        if (getConnectionStatus() != HubConnectionStatus.NO_HUB_CONNECTION) {
            disconnectSignal.reset();
            sendDisconnectRequest();
            logInfo("DISCONNECT wait");
            // In unit-test mode the wait is skipped and "DISCONNECT timeout" is logged at once.
            if (!isUnitTest && disconnectSignal.waitForSignal(timeouts.getDisconnectWaitTimeout(), TimeUnit.SECONDS)) {
                logInfo("DISCONNECT notify received");
            } else {
                logInfo("DISCONNECT timeout");
            }
        }
    }

    /**
     * The primary is checked before the failover. With no state machine, as before init, the
     * result is no hub connection.
     */
    @NotNull
    private HubConnectionStatus getConnectionStatus() {
        if (this.clientStateMachine != null) {
            if (clientStateMachine.isConnectedToPrimary()) {
                return HubConnectionStatus.CONNECTED_TO_PRIMARY;
            }
            if (clientStateMachine.isConnectedToFailover()) {
                return HubConnectionStatus.CONNECTED_TO_FAILOVER;
            }
        }
        return HubConnectionStatus.NO_HUB_CONNECTION;
    }

    /**
     * Null when no connection is held; the read happens under the connection lock.
     */
    @Nullable
    SCConnectionInfo getConnectionInfo() {
        synchronized (clientConnection) {
            SCConnection scConnection = clientConnection.get();
            return scConnection == null ? null : scConnection.getInfo();
        }
    }

    /**
     * Moves to AWAITING_ACCEPT first, then writes the Connect-Request straight to the socket,
     * because send would refuse before the connected state. A false write result, such as a closed
     * socket, an oversize frame or a failed write, is recorded as status 179 and sets
     * connectRejected. A connection must have been stored by setConnection beforehand.
     */
    @Override
    public void sendConnect() {
        changeState(SCConnectionState.AWAITING_ACCEPT);
        SCMsgConnectRequest connectRequest = new SCMsgConnectRequest(vmac.get(), uuid, (short) maxBVLClength, (short) maxNPDUlength);
        ByteBuffer buffer = connectRequest.encode();
        SCPacket bvlc = getPacketBuilder(BVLCMessageType.CONNECT_REQUEST, buffer).buildOutgoing();
        if (!sendPacketToSocket(clientConnection.get().socket, bvlc)) {
            logError("Cannot send connect - websocket connection rejected - check URI path");
            setErrorStatus("Cannot connect", "websocket connection rejected - check URI path", 179, clientStateMachine.isPrimaryState());
            connectRejected.set(true);
        }
    }

    /**
     * send lets a Disconnect-Request through with only an open socket. The state becomes
     * DISCONNECTING even if the send failed.
     */
    private void sendDisconnectRequest() {
        SCMsgDisconnectRequest request = new SCMsgDisconnectRequest();
        ByteBuffer buffer = request.encode();
        SCPacket bvlc = getPacketBuilder(BVLCMessageType.DISCONNECT_REQUEST, buffer).buildOutgoing();
        try {
            send(bvlc);
        } catch (SCException e) {
            logError("Send disconnect request failed. " + e.getMessage());
        }
        changeState(SCConnectionState.DISCONNECTING);
    }

    /**
     * Written straight to the socket with no connected-state check, so a connection must be
     * present. A failed write closes the socket inside sendPacketToSocket.
     */
    @Override
    public void sendHeartbeat() {
        SCMsgHeartbeatRequest request = new SCMsgHeartbeatRequest();
        ByteBuffer buffer = request.encode();
        SCPacket bvlc = getPacketBuilder(BVLCMessageType.HEARTBEAT_REQUEST, buffer).buildOutgoing();
        sendPacketToSocket(clientConnection.get().socket, bvlc);
    }

    private void sendHeartbeatAck(short messageId) {
        SCMsgHeartbeatAck request = new SCMsgHeartbeatAck();
        ByteBuffer buffer = request.encode();
        SCPacket bvlc = getPacketBuilder(BVLCMessageType.HEARTBEAT_ACK, buffer).withId(messageId).buildOutgoing();
        sendPacketToSocket(clientConnection.get().socket, bvlc);
    }

    private boolean sendPacketToSocket(BSWebSocket socket, SCPacket packet) {
        // Default maximum BVLC size when the destination's maximum is not known.
        return sendPacketToSocket(socket, packet, 5705);
    }

    /**
     * Returns true only if the frame was handed to the socket. A closed socket or a frame longer
     * than maxBvlc is refused before any meter or counter changes. Example: a 6000-byte frame
     * checked against the default 5705 is refused and logged.
     */
    private boolean sendPacketToSocket(BSWebSocket socket, SCPacket packet, int maxBvlc) {
        if (!SCUtil.isWebSocketOpen(socket)) {
            logError("socket not open - cannot send packet");
            return false;
        }
        ByteBuffer buffer = packet.getDatalinkPacket();
        int bvlcSize = buffer.remaining();
        if (bvlcSize > maxBvlc) {
            logError("cannot send packet: BVLC size=" + bvlcSize + " exceeds dest max=" + maxBvlc);
            return false;
        }
        // Mirroring, metering and counting happen before the write, so a frame whose write then
        // fails still counts as sent.
        watchSend(packet, buffer);
        sentPacketsMeter.ifPresent(Meter::mark);
        sentBytesMeter.ifPresent(meter -> meter.mark(bvlcSize));

        if (packet.isBroadcast()) {
            txBroadcasts++;
        } else {
            txUnicasts++;
        }

        // A failed write is treated as a lost connection: the socket is closed and cleared, the
        // record for the hub the state machine is working with becomes "Disconnected", and the
        // state becomes IDLE.
        try {
            socket.write(buffer);
            return true;
        } catch (Exception runtimeEx) {
            // Just close the socket, ignoring any subsequent exceptions
            hardClose();

            // The socket failed without a close event having been received yet, so record the disconnect here.
            setErrorStatus("Disconnected", "socket send exception: " + runtimeEx.getMessage(), 0, clientStateMachine.isPrimaryState());
            changeState(SCConnectionState.IDLE);
            logException("socket send exception", runtimeEx);
        }

        return false;
    }

    /**
     * Uses the peer's maximum BVLC length from the connect info instead of the default, and skips
     * the checks in send(SCPacket). The connect info must be set.
     */
    private void send(SCPacket bvlc, SCConnection connection) {
        sendPacketToSocket(connection.socket, bvlc, connection.connectInfo.getMaxBVLCLength());
    }

    //
    //Sends only while connected to the Hub, except a Disconnect Request which needs just an open socket.
    //
    void send(SCPacket bvlc) throws SCException {
        // The checks and the write run under one lock, so the connection cannot be cleared between
        // them. isClientSocketOpen takes the same monitor again, which Java monitors allow.
        synchronized (clientConnection) {
            if (!isClientSocketOpen()) {
                String msg = "Socket is not open. Not sending message.";
                logError(msg);
                throw new SCException(msg);
            }

            //Don't send anything if not connected unless it's a disconnect request.
            if (bvlc.getBvlcMessageType() != BVLCMessageType.DISCONNECT_REQUEST && !isConnected()) {
                String msg = "Client is not in a connected state.  Can't send packets.";
                logError(msg);
                throw new SCException(msg);
            }
            send(bvlc, clientConnection.get());
        }

    }

    /**
     * Every packet built here carries this client's log prefix; callers add a destination and a
     * message ID where needed.
     */
    private SCPacket.Builder getPacketBuilder(@NotNull BVLCMessageType type, @NotNull ByteBuffer payload) {
        return new SCPacket.Builder(type, payload).withLogPrefix(logPrefix);
    }

    /**
     * Each error logging method here also marks the error meter once metrics are set up.
     */
    void logException(String msg, Exception e) {
        SCUtil.error(logPrefix + msg, e, errorMeter);
    }

    @Override
    public void logError(String msg) {
        SCUtil.error(logPrefix + msg, errorMeter);
    }

    @Override
    public void logError(int errorNumber, String msg) {
        SCUtil.error(errorNumber, logPrefix + msg, errorMeter);
    }

    @Override
    public void logInfo(String msg) {
        SCUtil.info(logPrefix + msg);
    }

    /**
     * Based on the public state, not the socket: true only in CONNECTED_PRIMARY or
     * CONNECTED_FAILOVER, which clientStateChange sets.
     */
    boolean isConnected() {
        return currentState.get() == SCConnectionState.CONNECTED_PRIMARY || currentState.get() == SCConnectionState.CONNECTED_FAILOVER;
    }

    /**
     * Non-null turns on direct-connect acceptance in Address-Resolution replies and
     * Advertisements; null turns it off again.
     */
    void setDirectConnectUris(String directConnectUris) {
        this.directConnectUris = directConnectUris;
    }

    void setClientMessageConsumer(SCMsgConsumer callback) {
        this.clientMessageConsumer = callback;
    }

    /**
     * Passing null turns packet mirroring off.
     */
    void setWiresharkWatcher(@Nullable WiresharkWebSocketWatcher watcher) {
        this.wiresharkWatcher = Optional.ofNullable(watcher);
    }

    /**
     * Delegates to the state machine, so it needs init or setClientStateMachineForTest to have
     * run.
     */
    @Override
    public boolean isAlive() {
        return clientStateMachine.isAlive();
    }

    /**
     * Wraps one websocket for one connect attempt and listens to its events. Open, error and close
     * release connectedSignal for the waiting connect, socket errors become hub status, and
     * messages within the size limit go to receive. connectToHub creates a new Client for each
     * attempt.
     */
    private class Client implements EventListener {
        private final BSWebSocket socket;
        URI uri;
        String subProtocol;

        String name = "client";

        /**
         * Released by open, error and close events; connectedException keeps the last socket error
         * so waitForConnected can rethrow it.
         */
        Signal connectedSignal = new Signal();
        Exception connectedException = null;

        String libraryName;
        private final boolean isPrimary;
        private boolean recordConnectError = true; // if true, then record an event if there's a connection failure with this URI (it didn't fail earlier).

        Client(URI uri, String subProtocol, boolean isPrimary) {
            // This object is registered as the socket's listener, so events can arrive as soon as
            // connect is called.
            socket = BSWebSocket.newInstance(name, this);

            this.uri = uri;
            this.subProtocol = subProtocol;
            this.libraryName = socket.getLibraryName();
            this.isPrimary = isPrimary;
        }

        public String getLibraryName() {
            return libraryName;
        }

        /**
         * Applies the proxy helper and SSL context from init, the fixed protocol and cipher lists,
         * and the websocket ping-pong timeout from the timeout options.
         */
        public void setupTLS() {
            socket.setProxyHelper(proxyHelper);
            socket.setSSLOptions(sslContext, true, BacnetSecureConstants.TLS_PROTOCOLS,
                    BacnetSecureConstants.TLS_CIPHER_SUITES, timeouts.getWebsocketPingPong());
        }

        /**
         * Starts the connect with the timeout cast to int, then waits up to the same timeout. Any
         * exception from the wait, including a stored socket error, makes it return false.
         */
        public boolean connect(long timeout, TimeUnit unit) {
            socket.connect(uri, subProtocol, (int) timeout);
            try {
                waitForConnected(timeout, unit);
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        /**
         * The result of waitForSignal is not checked, so an elapsed timeout returns normally
         * unless a socket error was stored.
         */
        public void waitForConnected(long timeout, TimeUnit unit) throws Exception {
            connectedSignal.waitForSignal(timeout, unit);

            if (connectedException != null) {
                throw connectedException;
            }
        }

        void setRecordConnectError(boolean value) {
            recordConnectError = value;
        }

        void close() {
            if (socket != null) {
                socket.close();
            }
        }

        /**
         * Handles only the open, error, close and message events; other event types are ignored.
         */
        @Override
        public void handleEvent(Object source, EventType eventType, Object... args) {
            if (eventType == BSWebSocket.EVENT_SOCKET_ERROR) {
                Exception ex = (Exception) args[0];

                // An error while the socket is not yet open counts as part of the connection
                // attempt. An error on an open socket is always recorded, whatever
                // recordConnectError says.
                boolean connectionAttempt = !socket.isOpen();

                this.connectedException = ex;

                if (!connectionAttempt || recordConnectError) {
                    // ExceptionExaminer turns the exception into a status that replaces this hub's
                    // record. The log prefix is the attempted URI during an attempt and this
                    // client's VMAC afterwards.
                    SCConnectionStatus status = new ExceptionExaminer().getStatus(ex);
                    SCClient.this.setStatus(status, isPrimary);
                    String prefix = connectionAttempt ? lastAttemptedUri.get() : vmac.toString();
                    SCClient.this.logError(status.statusCode, prefix + " - error #" + status.statusCode + " : " + ex.getMessage());
                    errorMeter.ifPresent(Meter::mark);
                }
                // Released in every case, so connect stops waiting and finds the stored exception.
                connectedSignal.signalAll();

            } else if (eventType == BSWebSocket.EVENT_SOCKET_CLOSE) {
                // The code and reason default to 0 and empty when the event carries no arguments.
                // A non-zero close code on the socket itself takes precedence in the log.
                int closeCode = 0;
                String reason = "";

                if (args.length > 0) {
                    closeCode = (Integer) args[0];
                }

                if (args.length > 1) {
                    reason = (String) args[1];
                }
                if (socket != null && socket.getCloseCode() != 0) {
                    SCClient.this.logInfo(vmac + " onClose disconnected from " + uri + " Close code: " + socket.getCloseCode() + " Reason: " + socket.closeReason);
                } else {
                    SCClient.this.logInfo(vmac + " onClose disconnected from " + uri + " Close code: " + closeCode + " Reason: " + reason);
                }

                // A close during an attempt ends the wait without an exception, which is why
                // connectToHub also checks isConnected.
                connectedSignal.signalAll();

            } else if (eventType == BSWebSocket.EVENT_SOCKET_MESSAGE) {
                ByteBuffer message = (ByteBuffer) args[0];

                int messageSize = message.remaining();

                // Frames longer than this client's maximum are dropped here, before receive, so
                // they are neither metered nor answered with a BVLC-Result.
                if (messageSize > maxBVLClength) {
                    SCClient.this.logError("discarding - message of size " + messageSize + " exceeds max BVLC len " + maxBVLClength);
                } else {
                    SCClient.this.receive(socket, message);
                }

            } else if (eventType == BSWebSocket.EVENT_SOCKET_OPEN) {
                SCClient.this.logInfo(vmac + " onOpen connected to " + uri + " using " + socket);
                connectedSignal.signalAll();
            }
        }
    }

    /**
     * Builds a new status record and stores it for the chosen hub. Example: the primary record
     * holds error "timeout" with code 12, and a call with "Waiting for connect", an empty error,
     * NO_ERROR_CHANGE and primary stores "Waiting for connect", "timeout", 12.
     */
    private void setErrorStatus(String status, String error, int statusCode, boolean isPrimary) {
        //This means statusCode is ignored and whatever is the statusCode and error is already there should be used.
        //This is helpful in some instances like when a connection is closed (for many different reasons) it doesn't make
        //sense to change the old statusCode/error to something meaningless.
        if (statusCode == NO_ERROR_CHANGE) {
            SCConnectionStatus scConnectionStatus;
            if (isPrimary) {
                scConnectionStatus = primaryStatus.get();
            } else {
                scConnectionStatus = failoverStatus.get();
            }
            error = scConnectionStatus.lastError;
            statusCode = scConnectionStatus.statusCode;
        }
        setStatus(new SCConnectionStatus(status, error, statusCode), isPrimary);
    }

    /**
     * Replaces one hub's record and notifies the observer with the unchanged public state, so
     * updates that touch only status are still reported.
     */
    private void setStatus(SCConnectionStatus status, boolean isPrimary) {
        if (isPrimary) {
            primaryStatus.set(status);
        } else {
            failoverStatus.set(status);
        }
        notifyStateObserver(currentState.get());
    }
}
