/*
 * Secure-connect DataLink that owns a hub client (SCClient) and, when the hub or direct connect is
 * enabled, an SCServer, plus an optional DirectConnectAssistant. Setters such as setEnableHub,
 * setDirectConnectUris, setConnectionLimit and the length setters must run before init(), which
 * reads them once to build the components; start() then starts the server and the client. Outgoing
 * packets go over a direct connection to the destination when one exists, otherwise through the
 * hub client with the destination VMAC added. The VMAC is held in AtomicReferences passed by
 * reference to every client and server, so they all see the same object. Optional Wireshark
 * capture attaches one watcher to the client and one to the server.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.codahale.metrics.MetricRegistry;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.api.connection.DataAttribute;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkInitException;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkPacket;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkStartException;
import com.callazo.green.addonsupport.bacnet.api.connection.WiresharkStream;
import com.callazo.green.comm.bacnetsc.api.SCConnectionInfo;
import com.callazo.green.comm.bacnetsc.api.SCStateNotification;
import com.callazo.green.comm.bacnetsc.api.SCTimeoutOptions;
import com.callazo.green.comm.bacnetsc.common.SCUtil;
import com.callazo.green.comm.bacnetsc.impl.SCTimeoutOptionsImpl;
import com.callazo.green.comm.bacnetsc.msg.SCMsgBase;
import com.callazo.green.comm.bacnetsc.tools.WiresharkWebSocketWatcher;
import com.callazo.green.commbase.api.CommEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SCDatalink implements DataLink {
    /**
     * Value reported by getDatalinkType.
     */
    private final static int SC_DATALINK_TYPE = 18;

    private boolean enableHub = false;
    private boolean enableDirectConnect = false;

    /**
     * The same AtomicReference objects are handed to the hub client, the server and each
     * direct-connect client, so all of them read one shared VMAC holder.
     */
    private AtomicReference<MACAddress> dlvmac;
    private AtomicReference<byte[]> dlvmacBytes;

    private SCClient scHubClient;
    private SCServer scServer;

    /**
     * Stays empty unless direct connect was enabled when init() ran.
     */
    private Optional<DirectConnectAssistant> dcAssistant = Optional.empty();

    private String primaryHubString;
    private String failoverHubString;

    private UUID uuid;
    private String uriWithSpaces;
    private Optional<MetricRegistry> optionalMetrics;

    private Optional<Consumer<SCStateNotification>> optionalStateObserver;

    private InetAddress inetAddress;
    private int uriPort;

    private final int identifier;
    private final String logPrefix;

    /**
     * Makes start() return early on a second call; stop() clears it.
     */
    private boolean dlstarted = false;

    private TrustManager trustManager;
    private KeyManagerFactory keyManagerFactory;

    private BiConsumer<String, Exception> transmitErrorReporter;
    private Consumer<DataLinkPacket> dataLinkPacketCallback;
    private Consumer <String> errorObserver;
    private Consumer<Boolean> captureStateConsumer;

    private SCTimeoutOptions timeoutOptions = new SCTimeoutOptionsImpl();

    /**
     * -1 means no limit is passed to the server; any value of 0 or more is forwarded during
     * init().
     */
    private int connectionLimit = -1;
    private String localHostName = "localhost";

    private boolean developerCaptureStart = false;

    /**
     * Both lengths start at their minimums and are copied into the client and server at init;
     * later changes reach only clients built afterwards by makeDirectConnectClient.
     */
    private int maxNPDUlength = SCConstants.SC_MIN_NPDU;
    private int maxBVLClength = SCConstants.MAX_BVLC_MIN_VALUE;

    private WiresharkWebSocketWatcher clientwatcher = null;
    private WiresharkWebSocketWatcher serverwatcher = null;

    public final static int BUFFER_SIZE = 512000;
    /**
     * 2560000 * 10 = 25,600,000 bytes.
     */
    public final static int MAX_FILE_SIZE = 2560000 * 10;
    /**
     * Passed as the maximum file size by startCapture(File).
     */
    public final static int NO_FILE_SIZE_LIMIT = -1;

    private int defaultBufferSize = BUFFER_SIZE;
    private int defaultMaxFileSize = MAX_FILE_SIZE;

    /**
     * Used when initCaptureStateConsumer gets null and by startCapture(File); it only logs the
     * start and stop of a capture.
     */
    private Consumer<Boolean> defaultCaptureConsumer = aBoolean -> SCUtil.info("Capture has " + (aBoolean ? "started." : "stopped."));

    public SCDatalink(final MACAddress address,
                      final UUID uuid,
                      final String primaryHubUri,
                      final String failoverHubUri,
                      @Nullable final InetAddress inetAddress,
                      final int port,
                      final int identifier,
                      final KeyManagerFactory keyManagerFactory,
                      final TrustManager trustManager,
                      final Optional<MetricRegistry> optionalMetrics,
                      final Optional<Consumer<SCStateNotification>> optionalStateObserver) {
        this.optionalStateObserver = optionalStateObserver;
        this.dlvmac = new AtomicReference<>(address);
        this.dlvmacBytes = new AtomicReference<>(address.getBytes());

        this.uuid = uuid;
        this.primaryHubString = primaryHubUri;
        this.failoverHubString = failoverHubUri;
        this.optionalMetrics = optionalMetrics;
        this.inetAddress = inetAddress;
        this.uriPort = port;
        this.identifier = identifier;
        this.keyManagerFactory = keyManagerFactory;
        this.trustManager = trustManager;
        logPrefix = "DATALINK"+identifier + ": ";
        // logPrefix is built from identifier, so identifier 3 gives "DATALINK3: " on every log
        // line from this instance.
        SCUtil.info(logPrefix + " mac: " + SCUtil.bytesToHex(dlvmacBytes.get()));

    }

    @Override
    public String toString() {
        return "SCDatalink hub=" + this.enableHub + " primary=" + this.primaryHubString + " failover=" + this.failoverHubString + " vmac=" + this.dlvmac.get();
    }

    @Override
    public DataLinkStatus getDataLinkStatus() {
        // The link counts as okay if the hub client is connected or any direct connection is
        // active; otherwise it is an error.
        if (scHubClient!= null && scHubClient.isConnected())
            return DataLinkStatus.DATA_LINK_OKAY;
        if (dcAssistant.isPresent() && dcAssistant.get().hasActiveConnection())
            return DataLinkStatus.DATA_LINK_OKAY;
        return DataLinkStatus.DATA_LINK_ERROR;
    }

    @Override
    public void init() throws DataLinkInitException {
            // Environment flags are read first because startCaptureIfNeeded later depends on
            // developerCaptureStart and the sizes set here.
            initEnv();

            // Captures whatever watchers exist at this moment; the client and server keep these
            // Optionals from construction.
            Optional<WiresharkWebSocketWatcher> watcherOptional = Optional.ofNullable(clientwatcher);
            Optional<WiresharkWebSocketWatcher> serverwatcherOptional = Optional.ofNullable(serverwatcher);
            // Default loopback URI that points at localhost on the configured port.
            String loopbackURI = TlsEnable.getWsPrefix()+"//localhost:" + uriPort;

            // With a bound address, its textual form replaces localhost; if building the URI
            // fails, loopbackURI keeps the localhost form.
            if (inetAddress != null) {
                try {
                    localHostName = inetAddress.getHostAddress();
                    loopbackURI = new URI(TlsEnable.getWsScheme(), null, localHostName, uriPort, null
                            , null, null).toString();
                } catch (URISyntaxException uriSyntaxException) {
                    SCUtil.info(logPrefix + " Cannot create specified loopback uri, using localhost instead. " + uriSyntaxException.getMessage());
                }
            }
            // The server advertises direct connect first, then the hub, for whichever of the two
            // are enabled.
            List<String> protocols = new ArrayList<>();
            if(enableDirectConnect) {
                protocols.add(SCConstants.DIRECT_CONNECT_SUB_PROTOCOL);
            }
            if(enableHub) {
                protocols.add(SCConstants.HUB_SUB_PROTOCOL);
            }


            // When hosting a hub, a blank primary becomes the local server; if the primary is set
            // but the failover is blank, the failover becomes the local server instead. For
            // example, primary "hubA" with failover "" leaves hubA as the primary and loopbackURI
            // as the failover.
            if (enableHub) {
                if (this.primaryHubString.isBlank()) {
                    this.primaryHubString = loopbackURI;
                } else {
                    if(this.failoverHubString.isBlank()) {
                        this.failoverHubString = loopbackURI;
                    }
                }
            }

            // The hub client is created even when neither the hub nor direct connect is enabled.
            scHubClient = new SCClient(dlvmac, dlvmacBytes, uuid, primaryHubString, failoverHubString, identifier, maxBVLClength, maxNPDUlength, keyManagerFactory, trustManager, watcherOptional, optionalMetrics, optionalStateObserver, localHostName);

            if(enableHub || enableDirectConnect) {
                // The server is built and initialised before the hub client, so it already exists
                // when DirectConnectAssistant receives it below.
                scServer = new SCServer(protocols, dlvmac, dlvmacBytes, uuid, inetAddress, uriPort, identifier, maxBVLClength, maxNPDUlength, keyManagerFactory, trustManager, serverwatcherOptional, optionalMetrics);
                if (enableDirectConnect) {
                    scServer.setDcClient(scHubClient);
                }
                // The limit reaches the server only here, so setConnectionLimit has effect only if
                // called before init().
                if (this.connectionLimit > -1) {
                    this.scServer.setConnectionLimit(connectionLimit);
                }
                this.scServer.setErrorObserver(this.errorObserver);
                this.scServer.init();
            }

            // Messages from the hub client go to messageConsumer, which forwards them to the
            // assistant if one exists.
            this.scHubClient.setClientMessageConsumer(this::messageConsumer);

            if(enableDirectConnect) {
                this.scHubClient.setDirectConnectUris(uriWithSpaces);
            }

            this.scHubClient.init();

            if(enableDirectConnect) {
                // The assistant is created last because it needs both the server and the
                // initialised hub client.
                dcAssistant = Optional.of(new DirectConnectAssistant(scServer, scHubClient, this, logPrefix));
            }

            // Pushes the stored timeouts to the client, the server and the new assistant in one
            // pass.
            setTimeoutOptions(this.timeoutOptions);
        }

    private void messageConsumer(SCPacket bvlc, SCMsgBase msg) {
        dcAssistant.ifPresent(directConnectAssistant -> directConnectAssistant.messageConsumer(bvlc, msg));
    }

    private void initEnv() {
        // The capture flags are per-side and keyed by identifier, for example
        // "capture_sc_enable.client.3"; capture auto-starts only when the developer flag is also
        // true.
        boolean developer = CommEnvironment.getBoolProperty("developer", false);
        boolean clientcapture = CommEnvironment.getBoolProperty("capture_sc_enable.client."+identifier, false);
        boolean servercapture = CommEnvironment.getBoolProperty("capture_sc_enable.server."+identifier, false);
        this.defaultBufferSize = CommEnvironment.getIntProperty("capture_buffer_size", BUFFER_SIZE);
        this.defaultMaxFileSize = CommEnvironment.getIntProperty("capture_max_size", MAX_FILE_SIZE);
        if (developer && (clientcapture || servercapture))
            this.developerCaptureStart = true;
    }

    /**
     * Called from start(); it passes captureStateConsumer, which stays null unless
     * initCaptureStateConsumer was called.
     */
    private void startCaptureIfNeeded() {
        if (this.developerCaptureStart) {
            File captureDir = new File((CommEnvironment.getCaptureDir().getPath()));
            startCapture(captureDir, defaultBufferSize, defaultMaxFileSize, this.captureStateConsumer);
        }
    }

    private void makeWatchers(File captureDir, boolean clientcapture, boolean servercapture, int bufferSize, long maxFileSize, Consumer<Boolean> captureStateChange) {
        // One time string is shared so the client and server capture files from the same start
        // carry matching names.
        String timePartOfName = WiresharkWebSocketWatcher.makeTimePartOfName();

        if (clientcapture) {
            this.clientwatcher = startupWatcher(captureDir, "client", timePartOfName, bufferSize, maxFileSize, captureStateChange);
        }

        if (servercapture) {
            this.serverwatcher = startupWatcher(captureDir, "server", timePartOfName, bufferSize, maxFileSize, captureStateChange);
        }
    }


    /**
     * Variant that writes to a caller-supplied stream; a start failure is logged and the watcher
     * is still returned.
     */
    private WiresharkWebSocketWatcher startupWatcher(WiresharkStream stream,int bufferSize, long maxFileSize, Consumer<Boolean> captureStateChange) {
        WiresharkWebSocketWatcher watcher = new WiresharkWebSocketWatcher(stream);
        watcher.setStateChangeObserver(captureStateChange);
        try {
            watcher.startWatcher(bufferSize, maxFileSize);
        } catch (IOException ioe) {
            SCUtil.error(logPrefix + " Cannot start WiresharkWebSocketWatcher", ioe, Optional.empty());
        }
        return watcher;
    }

    private WiresharkWebSocketWatcher startupWatcher(File captureDir, String type, String timePartOfName, int bufferSize, long maxFileSize, Consumer<Boolean> captureStateChange) {
        WiresharkWebSocketWatcher watcher = new WiresharkWebSocketWatcher();
        // For type "client" and identifier 2 this gives "SC_client_2_<time>.pcap".
        watcher.setFilename("SC_" + type + "_" + identifier + "_" + timePartOfName + ".pcap");
        watcher.setFilepath(captureDir);
        watcher.setStateChangeObserver(captureStateChange);
        try {
            watcher.startWatcher(bufferSize, maxFileSize);
        } catch (IOException ioe) {
            SCUtil.error(logPrefix + " Cannot start WiresharkWebSocketWatcher", ioe, Optional.empty());
        }
        return watcher;
    }

    /**
     * Runs once per started state: capture first, then the server so it listens, then the hub
     * client.
     */
    public void start(String logicalAddress) throws DataLinkStartException {

        if(dlstarted) {
            return;
        }

        startCaptureIfNeeded();
        if(scServer != null) {
            scServer.start();
        }
        if(scHubClient != null) {
            scHubClient.start();
        }
        SCUtil.info(logPrefix + " SCDatalink started hub="+this.enableHub+" directConnect="+this.enableDirectConnect);
        dlstarted = true;
    }

    public void stop() {
            // The flag is cleared first, then the client is stopped, the server closed, capture
            // ended and the assistant stopped.
            this.dlstarted = false;
            if (this.scHubClient != null) {
                this.scHubClient.stop();
            }

            if (this.scServer != null) {
                this.scServer.close();
            }

            stopCapture();
            dcAssistant.ifPresent(DirectConnectAssistant::stop);
    }

    /**
     * scHubClient is created by init(), so this needs init() to have run.
     */
    public boolean isAlive() {
        return this.scHubClient.isAlive();
    }

    public boolean isStarted() {
        // True only after both init() (client exists) and start().
        return this.scHubClient != null && this.dlstarted;
    }


    public void send(DataLinkPacket packet) {


        // A null destination means broadcast and is replaced by the all-ones address.
        boolean isBroadcast = (packet.getDestMacAddress() == null);
        byte[] destAdddr = isBroadcast ? SCConstants.BROADCAST_ADDRESS : packet.getDestMacAddress();
        SCPacket.Builder builder = preBuildOutgoingPacket(packet);

        // Send failures go to the transmit error reporter if one is registered; otherwise they are
        // not reported.
        try {
            sendBuilderPacket(builder, destAdddr);
        } catch (SCException scException) {
            if(this.transmitErrorReporter != null) {
                this.transmitErrorReporter.accept(scException.getMessage(), scException);
            }
        }
    }

    public void sendBuilderPacket(@NotNull SCPacket.Builder builder, @NotNull byte[] destAdddr) throws SCException {
        // The destination is compared by content, so any six 0xFF bytes count as broadcast.
        boolean isBroadcast = Arrays.equals(destAdddr, SCConstants.BROADCAST_ADDRESS);

        SCClient directClient = null;
        SCConnection directServer = null;
        // Direct routes are looked up only for unicast with direct connect enabled: first the
        // assistant's outgoing client, then an accepted server connection to that VMAC.
        if(enableDirectConnect && !isBroadcast) {
            MACAddress vmacAddress = MACAddressFactory.createVMACAddress(destAdddr);
            if(dcAssistant.isPresent()) {
                directClient = dcAssistant.get().getDirectClient(vmacAddress);
            }
            directServer = getDirectServer(vmacAddress);
        }

        // Without a direct connection to the destination, the packet goes through the hub
        boolean addDestinationAndSendToHub = isBroadcast || (directClient == null && directServer == null);


        // Only packets routed through the hub carry the destination VMAC; direct connections omit
        // it.
        if(addDestinationAndSendToHub) {
            builder.toVmac(destAdddr);
        }

        SCPacket bvlc = builder.buildOutgoing();

        if(SCUtil.isDebug())
            SCUtil.debug(logPrefix +"Sending DEST=" + SCUtil.bytesToHex(destAdddr) +" DATA=" + SCUtil.bytesToHex(bvlc.getBuffer().array()));
        // When both direct routes exist, the assistant's client takes precedence over the server
        // connection.
        if(addDestinationAndSendToHub) {
            this.scHubClient.send(bvlc);
        } else if (directClient != null) {
            directClient.send(bvlc);
        } else if (directServer != null) {
            this.scServer.sendPacketToConnection(directServer,bvlc);
        }
    }


    private SCPacket.Builder preBuildOutgoingPacket(DataLinkPacket packet) {
        SCPacket.Builder builder = new SCPacket.Builder(BVLCMessageType.ENCAPSULATED_NPDU, packet.getBuffer()).withLogPrefix(logPrefix);
        List<DataAttribute> dataAttributes = packet.getDataAttributes();
        // A packet with no attribute list gets DataAttribute.SECURE_PATH_LIST instead.
        builder.withDataOptions(Objects.requireNonNullElse(dataAttributes, DataAttribute.SECURE_PATH_LIST));
        return builder;
    }

    @Nullable
    private SCConnection getDirectServer(MACAddress vmacAddress) {
        if(this.scServer == null) {
            return null;
        }
        return this.scServer. findDirectConnection(vmacAddress).orElse(null);
    }

    @Override
    public void registerCallback(Consumer<DataLinkPacket> cb) {
        this.dataLinkPacketCallback = cb;
        if(scHubClient != null) {
            scHubClient.registerCallback(cb);
        }
        if(scServer != null) {
            scServer.registerCallback(cb);
        }
    }

    @Override
    public void registerTransmitErrorReporter(BiConsumer<String, Exception> errorReporter) {
        this.transmitErrorReporter = errorReporter;
    }

    @Override
    public ByteBuffer getMacAddress() {
        // ByteBuffer.wrap shares the current VMAC array instead of copying it.
        return ByteBuffer.wrap(this.dlvmacBytes.get());
    }


    /**
     * Entries are gathered in order: server connections, then the assistant's connections, then
     * the hub client when it reports info.
     */
    public synchronized List<SCConnectionInfo> getInfoList() {
        List<SCConnectionInfo> results = new ArrayList<>();
        if(this.scServer != null) {
            List<SCConnectionInfo> infoList = scServer.getInfoList();
            results.addAll(infoList);
        }
        dcAssistant.ifPresent(directConnectAssistant -> directConnectAssistant.addConnectionInfo(results));

        if(this.scHubClient != null) {
            addClientInfoToResults(results, this.scHubClient);
        }
        return results;
    }

    private void addClientInfoToResults(List<SCConnectionInfo> results, SCClient scHubClient) {
        SCConnectionInfo connectionInfo = scHubClient.getConnectionInfo();
        if(connectionInfo != null) {
            results.add(connectionInfo);
        }
    }

    /**
     * Defaults to 1 until setPortIdentifier is called.
     */
    private int portIdentifier = 1;

    public void setPortIdentifier(int portIdentifier) {
        this.portIdentifier = portIdentifier;
    }

    public int getPortIdentifier() {
        return this.portIdentifier;
    }

    public int getDatalinkType() {
        return SC_DATALINK_TYPE;
    }

    /**
     * Stored for later components and pushed to any that already exist.
     */
    public void setTimeoutOptions(SCTimeoutOptions timeouts) {
        this.timeoutOptions = timeouts;
        if(scHubClient != null) {
            scHubClient.setTimeoutOptions(timeouts);
        }
        if(this.scServer != null) {
            scServer.setTimeoutOptions(timeouts);
        }
        dcAssistant.ifPresent(directConnectAssistant -> directConnectAssistant.setTimeoutOptions(timeoutOptions));
    }

    /**
     * Builds a direct-connect client whose primary URIs are the space-delimited list and whose
     * failover is empty, with no capture watcher or metrics, sharing this link's VMAC holder,
     * lengths, timeouts and packet callback.
     */
    SCClient makeDirectConnectClient(String spaceDelimUris, Consumer<SCStateNotification> stateNotificationConsumer) {
        SCClient directClient = new SCClient(dlvmac, dlvmacBytes, uuid, spaceDelimUris, "", identifier, maxBVLClength, maxNPDUlength, keyManagerFactory, trustManager, Optional.empty(), Optional.empty(), Optional.of(stateNotificationConsumer), localHostName);
        directClient.setDirectConnect();
        directClient.setTimeoutOptions(this.timeoutOptions);
        directClient.registerCallback(this.dataLinkPacketCallback);
        return directClient;
    }

    public void setMaxBVLCLengthAccepted(int value) {
        // Values below 5705 are ignored without error, so a request of 4000 keeps the current
        // length.
        if(value >= SCConstants.MAX_BVLC_MIN_VALUE) {
            this.maxBVLClength =  value;
        }
    }

    public void setMaxNPDULengthAccepted(int value) {
        // Values below 1497 are ignored without error and leave the current length in place.
        if(value >= SCConstants.SC_MIN_NPDU) {
            this.maxNPDUlength =  value;
        }
    }

    public void initCaptureStateConsumer(Consumer<Boolean> stateConsumer) {
        // Null selects the logging default.
        if (stateConsumer != null) {
            this.captureStateConsumer = stateConsumer;
        } else {
            this.captureStateConsumer = defaultCaptureConsumer;
        }
    }

    public void setEnableHub(boolean enableHub) {
        this.enableHub = enableHub;
    }


    public void setDirectConnectUris(String uriWithSpaces) {
        // Also turns on direct connect; after init() only the hub client's URI list is updated,
        // and no server or assistant is created.
        this.enableDirectConnect= true;
        this.uriWithSpaces= uriWithSpaces;
        if(this.scHubClient != null) {
            this.scHubClient.setDirectConnectUris(uriWithSpaces);
        }
    }

    public void directConnectStart(MACAddress vmacAddress){
        // Does nothing when no assistant exists.
        dcAssistant.ifPresent(directConnectAssistant -> directConnectAssistant.directConnectStart(vmacAddress));
    }

    public void directConnectStop(MACAddress vmacAddress){
        dcAssistant.ifPresent(directConnectAssistant -> directConnectAssistant.directConnectStop(vmacAddress));
    }

    public void startCapture(final File captureDir){
        // Uses the configured buffer size, no file-size limit and the logging consumer.
        startCapture(captureDir, defaultBufferSize, NO_FILE_SIZE_LIMIT, this.defaultCaptureConsumer);
    }

    public void startCapture(File captureDir, int bufferSize, long maxFileSize, Consumer<Boolean> captureStateChange){
        // Any running capture is stopped first, then new file watchers are created and attached
        // only for the components that exist.
        stopCapture();
        boolean captureClient = this.scHubClient != null;
        boolean captureServer = this.scServer != null;
        this.makeWatchers(captureDir, captureClient, captureServer, bufferSize, maxFileSize, captureStateChange);

        if(captureClient) {
            scHubClient.setWiresharkWatcher(this.clientwatcher);
        }
        if(captureServer) {
            scServer.setWiresharkWatcher(this.serverwatcher);
        }
    }

    public void startCapture(WiresharkStream clientStream, WiresharkStream serverStream, int bufferSize, long maxFileSize, Consumer<Boolean> captureStateChange) {
        stopCapture();
        boolean captureClient = this.scHubClient != null;
        boolean captureServer = this.scServer != null;
        // Both watchers are started regardless, but each is attached only when its client or
        // server exists.
        this.clientwatcher = this.startupWatcher(clientStream, bufferSize, maxFileSize, captureStateChange);
        this.serverwatcher = this.startupWatcher(serverStream, bufferSize, maxFileSize, captureStateChange);

        if(captureClient) {
            scHubClient.setWiresharkWatcher(this.clientwatcher);
        }
        if(captureServer) {
            scServer.setWiresharkWatcher(this.serverwatcher);
        }
    }


    public void stopCapture(){
        if (this.clientwatcher != null) {
            this.clientwatcher.stopWatcher();
        }
        if (this.serverwatcher != null) {
            this.serverwatcher.stopWatcher();
        }
        // The fields are cleared so a later startCapture starts from nothing.
        this.serverwatcher = null;
        this.clientwatcher = null;
    }

    public void setErrorObserver(Consumer<String> errorObserver) {
        // Stored for init() to hand to the server and forwarded now if the server already exists.
        this.errorObserver = errorObserver;
        if(this.scServer != null) {
            this.scServer.setErrorObserver(errorObserver);
        }
    }

    public void setConnectionLimit(int connectionLimit) {
        this.connectionLimit = connectionLimit;
    }


}
