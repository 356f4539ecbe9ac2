/*
 * Runs the server side of a BACnet Secure Connect node. A websocket server accepts TLS connections
 * and files each one by its websocket subprotocol into either a hub list or a direct-connect list,
 * then passes every inbound message to receive. Connect, disconnect and heartbeat messages are
 * answered here. Hub data messages are forwarded to other hub connections by virtual MAC, and
 * direct-connect data is stamped with addresses and handed to the network-layer callback or the
 * direct-connect client. All outgoing traffic goes through sendPacketToSocket, and callers must
 * run init, then start, and finally close.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkInitException;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkPacket;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkStartException;
import com.callazo.green.comm.bacnetsc.api.SCConnectionInfo;
import com.callazo.green.comm.bacnetsc.api.SCTimeoutOptions;
import com.callazo.green.comm.bacnetsc.common.BacnetSecureConstants;
import com.callazo.green.comm.bacnetsc.common.SCTrustManager;
import com.callazo.green.comm.bacnetsc.common.SCUtil;
import com.callazo.green.comm.bacnetsc.common.Signal;
import com.callazo.green.comm.bacnetsc.impl.SCTimeoutOptionsImpl;
import com.callazo.green.comm.bacnetsc.msg.SCMsgBvlcResult;
import com.callazo.green.comm.bacnetsc.msg.SCMsgConnectAccept;
import com.callazo.green.comm.bacnetsc.msg.SCMsgConnectRequest;
import com.callazo.green.comm.bacnetsc.msg.SCMsgDisconnectAck;
import com.callazo.green.comm.bacnetsc.msg.SCMsgDisconnectRequest;
import com.callazo.green.comm.bacnetsc.msg.SCMsgHeartbeatAck;
import com.callazo.green.comm.bacnetsc.msg.SCMsgHeartbeatRequest;
import com.callazo.green.comm.bacnetsc.tools.WiresharkWebSocketWatcher;
import com.callazo.green.comm.bacnetsc.websocket.BSWebSocket;
import com.callazo.green.comm.bacnetsc.websocket.BSWebSocketServer;
import com.callazo.green.comm.bacnetsc.websocket.events.EventListener;
import com.callazo.green.comm.bacnetsc.websocket.events.EventType;
import com.callazo.green.commbase.api.CommEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SCServer
{
	/**
	 * Appended to the log prefix to name the timer thread that sweeps for dead connections.
	 */
	static final String DEAD_CONNECTION_CHECK_SUFFIX = "dead connection check";

	/**
	 * When true, the capture hooks fill a missing source or destination address with the vmac
	 * already recorded for the socket instead of the null address.
	 */
	private static boolean CAPTURE_SC_SOCK_AS_VMAC = CommEnvironment.getBoolProperty("capture_sc_sock_as_vmac", false);

	private static final String METRIC_PREFIX = "bacnetsc.server.";

	/**
	 * How long a connect request from an already-known uuid waits for the old connection's
	 * disconnect ack before that connection is closed anyway.
	 */
	private static final int DUPLICATE_DISCONNECT_WAIT_TIMEOUT = CommEnvironment.getIntProperty("duplicate_disconnect_wait_timeout", 100);  // Milliseconds

	// immutables

	private final int maxNPDUlength;
	/**
	 * Used in two places: inbound messages larger than this are discarded before parsing, and it
	 * is advertised to peers in every connect accept.
	 */
	private final int maxBVLClength;

	private final List<String> protocols;

	private Optional<WiresharkWebSocketWatcher> wiresharkWatcher;

	/**
	 * Hub connections, created on socket open for the hub subprotocol; broadcasts and unicast
	 * routing search only this list.
	 */
	SCConnectionList connectionList = new SCConnectionList();
	/**
	 * Direct connections, created on socket open for the direct-connect subprotocol; their data
	 * goes to the network layer or dcClient instead of being routed.
	 */
	SCConnectionList directConnectionList = new SCConnectionList();

	private Consumer<DataLinkPacket> sendToNetlayer;

	private SSLServerInterface sslServer;
	private final UUID uuid;

	/**
	 * Read each time a connect accept is built, so a new value set through this reference applies
	 * to the next accept.
	 */
	private final AtomicReference<MACAddress> vmac;
	/**
	 * Used as the destination address written into packets that arrive on direct connections.
	 */
	private final AtomicReference<byte[]> myMacAddressBytes;

	private final InetAddress inetAddress;

	private final int uriPort;

	/**
	 * Makes the log prefix and metric names unique per server; two servers sharing one metric
	 * registry need different identifiers because registering a gauge under an existing name is
	 * rejected.
	 */
	private final int identifier;

	private final String logPrefix;

	/**
	 * A value of -1 turns the connection limit off; any value of zero or more is applied in
	 * doConnectRequest.
	 */
	private int connectionLimit = -1;

	private Timer deadConnectionCheckTimer;

	private final TrustManager trustManager;
	private final KeyManagerFactory keyManagerFactory;

	private SCTimeoutOptions timeouts;
	private SCClient dcClient;

	/**
	 * One signal shared by every disconnect wait. Any DISCONNECT_ACK from any socket releases
	 * whichever wait is currently in progress.
	 */
	private final Signal disconnectSignal = new Signal();

	private Optional<Consumer<String>> errorObserver = Optional.empty();

	private Optional<MetricRegistry> optionalMetrics;

	// metrics

	private Optional<Meter> receivedPacketsMeter = Optional.empty();
	private Optional<Meter> receivedBytesMeter = Optional.empty();
	private Optional<Meter> sentPacketsMeter = Optional.empty();
	private Optional<Meter> sentBytesMeter = Optional.empty();
	private Optional<Meter> errorMeter = Optional.empty();
	/**
	 * Plain counters read by the gauges in setupMetrics; the receive counters are updated in
	 * watchReceive and the send counters in sendPacketToSocket.
	 */
	private int rxBroadcasts;
	private int txBroadcasts;
	private int rxUnicasts;
	private int txUnicasts;
	private String libraryName = "";

	public SCServer(final List<String> protocols, final AtomicReference<MACAddress> vmac, @NotNull final AtomicReference<byte[]> macBytes,
					final UUID uuid, @Nullable final InetAddress inetAddress, final int uriPort, final int identifier,
					final int maxBVLCLengthAccepted, final int maxNPDULengthAccepted,
					final KeyManagerFactory keyManagerFactory, final TrustManager trustManager,
					final Optional<WiresharkWebSocketWatcher> wiresharkWatcher, final Optional<MetricRegistry> optionalMetrics)
	{
		this.protocols = protocols;
		this.vmac = vmac;
		this.myMacAddressBytes = macBytes;
		this.uuid = uuid;
		this.inetAddress = inetAddress;
		this.uriPort = uriPort;
		this.maxNPDUlength = maxNPDULengthAccepted;
		this.maxBVLClength = maxBVLCLengthAccepted;
		this.wiresharkWatcher = wiresharkWatcher;
		this.optionalMetrics = optionalMetrics;
		this.identifier = identifier;
		this.keyManagerFactory = keyManagerFactory;
		this.trustManager = trustManager;
		this.logPrefix = "SCSERVER" + identifier + ": ";

		// Installs default timeouts so both connection lists have heartbeat and first-connect
		// limits before any socket is accepted.
		setTimeoutOptions(new SCTimeoutOptionsImpl());

		// Lets certificate-check failures reported by the custom trust manager go through this
		// server's error logging and error observer.
		if (trustManager instanceof SCTrustManager)
			((SCTrustManager)trustManager).setErrorConsumer(this::logError);
	}

	public void setDcClient(final SCClient dcClient)
	{
		this.dcClient = dcClient;
	}

	void setSSLServerForTest(SSLServerInterface sslServer)
	{
		this.sslServer = sslServer;
	}

	/**
	 * Returns hub connections first, then direct ones, in one list built from the two lists' info.
	 */
	public synchronized List<SCConnectionInfo> getInfoList()
	{
		List<SCConnectionInfo> results = connectionList.getInfoList();
		results.addAll(directConnectionList.getInfoList());
		return results;
	}

	public boolean hasDirectConnections()
	{
		return directConnectionList.size() > 0;
	}

	void setWiresharkWatcher(@Nullable final WiresharkWebSocketWatcher wiresharkWatcher)
	{
		this.wiresharkWatcher = Optional.ofNullable(wiresharkWatcher);
	}

	/**
	 * Timeouts are given in seconds and converted to milliseconds as longs. For example, a socket
	 * connect timeout of 10 and a connection wait of 20 give 30000 ms for the first-connect limit.
	 * The check interval and the websocket ping-pong value are read only in start and init, so a
	 * change made after those calls does not affect them.
	 */
	final void setTimeoutOptions(final SCTimeoutOptions timeouts)
	{
		this.timeouts = timeouts;
		long heartbeatTimeout = timeouts.getAcceptingHeartbeatTimeout() * 1000L;
		long connectTimeoutInMillis = (timeouts.getSocketConnectTimeout() + timeouts.getConnectionWaitTimeout()) * 1000L;

		connectionList.setHeartbeatTimeout(heartbeatTimeout);
		connectionList.setFirstConnectTimeoutInMillis(connectTimeoutInMillis);

		directConnectionList.setHeartbeatTimeout(heartbeatTimeout);
		directConnectionList.setFirstConnectTimeoutInMillis(connectTimeoutInMillis);
	}

	public void start() throws DataLinkStartException
	{
		// Meters are created before the server starts, so the first received message can already
		// be counted.
		optionalMetrics.ifPresent(this::setupMetrics);

		// sslServer is null until init or setSSLServerForTest has run, so calling start before
		// either fails.
		sslServer.start();
		try
		{
			sslServer.waitForStartup();
			// The sweep starts only after startup succeeded. Any failure here, including an
			// invalid timer interval, closes the server and becomes a DataLinkStartException.
			startDeadConnectionCheck();
		}
		catch (Exception e)
		{
			close();
			throw new DataLinkStartException("Cannot start SCServer: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs closeDeadConnections on both lists every check interval, with the first run also
	 * delayed by one interval. For example, an interval of 30 seconds gives runs at 30 s, 60 s and
	 * so on. An interval of zero or less makes Timer reject the schedule with
	 * IllegalArgumentException.
	 */
	private void startDeadConnectionCheck()
	{
		deadConnectionCheckTimer = new Timer(logPrefix + DEAD_CONNECTION_CHECK_SUFFIX);
		int connectionCheckInMillis = timeouts.getConnectionCheckInternal() * 1000;
		deadConnectionCheckTimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				connectionList.closeDeadConnections();
				directConnectionList.closeDeadConnections();
			}
		}, connectionCheckInMillis, connectionCheckInMillis);
	}

	public void init() throws DataLinkInitException
	{
		try
		{
			InetSocketAddress serverAddress;
			// A null address binds the port on all local addresses.
			if (inetAddress != null)
				serverAddress = new InetSocketAddress(inetAddress, uriPort);
			else
				serverAddress = new InetSocketAddress(uriPort);
			sslServer = new Server(serverAddress);
			// TLS is set up only when the global switch is on; otherwise the server is left
			// without SSL options.
			if (TlsEnable.isEnabled)
				sslServer.setupTLS();

			libraryName = sslServer.getLibraryName();
		}
		catch (Exception e)
		{
			logFault("Cannot create server", e);

			throw new DataLinkInitException("Cannot start SCServer: " + e.getMessage(), e);
		}
	}

	/**
	 * Can run more than once. The timer is cancelled only if it exists, and the server is stopped
	 * only if it is still set. Nulling sslServer afterwards makes send do nothing once the server
	 * is closed.
	 */
	void close()
	{
		if (deadConnectionCheckTimer != null)
			deadConnectionCheckTimer.cancel();
		connectionList.closeAll();
		directConnectionList.closeAll();
		if (sslServer != null)
		{
			try
			{
				sslServer.stop();
			}
			catch (Exception e)
			{
				logFault("Error stopping server", e);
			}
			sslServer = null;
		}

		// Runs even when start failed after setupMetrics, so metrics registered during the failed
		// start are removed again.
		optionalMetrics.ifPresent(this::removeMetrics);
	}

	/**
	 * Meters are fetched or created by name, while gauges are registered. The names must stay
	 * identical to the ones in removeMetrics, or gauges stay behind after close and block a later
	 * registration under the same name.
	 */
	private void setupMetrics(final MetricRegistry metricRegistry)
	{
		String instancePrefix = getInstanceMetricPrefix();
		receivedPacketsMeter = Optional.of(metricRegistry.meter(instancePrefix + "receivedPackets"));
		receivedBytesMeter = Optional.of(metricRegistry.meter(instancePrefix + "receivedBytes"));
		sentPacketsMeter = Optional.of(metricRegistry.meter(instancePrefix + "sentPackets"));
		sentBytesMeter = Optional.of(metricRegistry.meter(instancePrefix + "sentBytes"));
		errorMeter = Optional.of(metricRegistry.meter(instancePrefix + "errors"));

		metricRegistry.register(instancePrefix + "rxbroadcastcnt", (Gauge<Integer>)() -> rxBroadcasts);
		metricRegistry.register(instancePrefix + "txbroadcastcnt", (Gauge<Integer>)() -> txBroadcasts);
		metricRegistry.register(instancePrefix + "rxunicastcnt", (Gauge<Integer>)() -> rxUnicasts);
		metricRegistry.register(instancePrefix + "txunicastcnt", (Gauge<Integer>)() -> txUnicasts);
		metricRegistry.register(instancePrefix + "connections.size", (Gauge<Integer>)() -> connectionList.size());
		metricRegistry.register(instancePrefix + "directconnections.size", (Gauge<Integer>)() -> directConnectionList.size());
		metricRegistry.register(instancePrefix + "library", (Gauge<String>)() -> libraryName);
	}

	private void removeMetrics(final MetricRegistry metricRegistry)
	{
		String instancePrefix = getInstanceMetricPrefix();
		metricRegistry.remove(instancePrefix + "receivedPackets");
		metricRegistry.remove(instancePrefix + "receivedBytes");
		metricRegistry.remove(instancePrefix + "sentPackets");
		metricRegistry.remove(instancePrefix + "sentBytes");
		metricRegistry.remove(instancePrefix + "errors");

		metricRegistry.remove(instancePrefix + "rxbroadcastcnt");
		metricRegistry.remove(instancePrefix + "txbroadcastcnt");
		metricRegistry.remove(instancePrefix + "rxunicastcnt");
		metricRegistry.remove(instancePrefix + "txunicastcnt");
		metricRegistry.remove(instancePrefix + "connections.size");
		metricRegistry.remove(instancePrefix + "directconnections.size");
		metricRegistry.remove(instancePrefix + "library");
	}

	@NotNull
	private String getInstanceMetricPrefix() {
		return METRIC_PREFIX + identifier + ".";
	}

	/**
	 * A parse failure still reaches the capture hook using the addresses carried by the exception.
	 * Each BVLCException thrown while handling a message ends in the outer catch, which may reply
	 * with a BVLC-Result error.
	 */
	void receive(BSWebSocket sock, ByteBuffer buffer)
	{
		receivedPacketsMeter.ifPresent(Meter::mark);
		receivedBytesMeter.ifPresent(meter -> meter.mark(buffer.remaining()));

		// Set only after a successful parse, so a message that fails to parse is treated as
		// unicast and can still get an error reply.
		boolean isBroadcast = false;
		SCPacket bvlc = null;
		try
		{
			try
			{
				bvlc = SCPacket.createFromBuffer(buffer);
				isBroadcast = bvlc.isBroadcast();
				watchReceive(sock, buffer, bvlc);
			}
			catch (BVLCException e)
			{
				// still watch messages with vmac addresses that are bad
				watchReceive(sock, buffer, e.getDestinationMac(), e.getSourceMac());
				throw e;
			}

			BVLCMessageType messageType = bvlc.getBvlcMessageType();
			switch (messageType)
			{
				case BVLC_RESULT:
				case ENCAPSULATED_NPDU:
				case ADVERTISEMENT:
				case ADVERTISEMENT_SOLICITATION:
				case ADDRESS_RESOLUTION:
				case ADDRESS_RESOLUTION_ACK:
				case PROPRIETARY:
					routePacket(sock, bvlc);
					break;
				case CONNECT_REQUEST:
					doConnectRequest(sock, bvlc);
					break;
				case DISCONNECT_REQUEST:
					doDisconnectRequest(sock, bvlc);
					break;
				case DISCONNECT_ACK:
					doDisconnectAck(sock, bvlc);
					break;
				case HEARTBEAT_REQUEST:
					doHeartbeatRequest(sock, bvlc);
					break;
				case HEARTBEAT_ACK:
					doHeartbeatAck(sock, bvlc);
					break;
				default:
					logError(messageType + " not implemented / ignored from " + getSockMacOrNull(sock));
			}
		} catch (BVLCException e)
		{
			String sockMacOrNull = getSockMacOrNull(sock);
			// When no vmac is recorded for the socket, its rendered form is the text null, and the
			// sender part of the log line is left out.
			if (sockMacOrNull.equals("null"))
				logError("Bad message: " + e.getMessage());
			else
				logError("Bad message: " + e.getMessage() + " from " + sockMacOrNull);

			// No error reply is sent for a broadcast, or when the failing message was itself a
			// BVLC-Result.
			if (isBroadcast || !shouldSendBvlc(e))
				return;

			ByteBuffer bvlcBuffer = new SCMsgBvlcResult(e).encode();
			// The reply is addressed to the failing message's source vmac when the message parsed;
			// otherwise no destination is set. It reuses the failing message id.
			SCPacket bvlcError = getPacketBuilder(BVLCMessageType.BVLC_RESULT, bvlcBuffer)
							.toVmac(bvlc == null ? null : bvlc.getSourceMacAddress())
							.withId((short)e.messageId)
							.buildOutgoing();
			sendPacketToSocket(sock, bvlcError);
		}
	}

	private boolean shouldSendBvlc(final BVLCException e)
	{
		return !BVLCMessageType.BVLC_RESULT.isValue(e.sourceBvlcFunction);	// no error response for BVLC-Result
	}

	/**
	 * Order matters here. The header is validated, duplicate uuid and vmac are checked, the vmac
	 * is recorded, the accept is sent, and only then is an older connection with the same uuid
	 * disconnected. This way the wait for that older connection does not delay the accept.
	 */
	void doConnectRequest(BSWebSocket sock, SCPacket bvlc) throws BVLCException
	{
		bvlc.checkMustUnderstandDestinationOptions();
		bvlc.disallowBroadcasts();
		bvlc.assertNoOriginationOrDestinationProvided();

		SCMsgConnectRequest request = new SCMsgConnectRequest();
		request.decodeMessage(bvlc);

		logInfo("received " + request + " from " + getSockMacOrNull(sock));

		// The socket was already added to one list when it opened; the hub list is checked first
		// and anything not found there is treated as direct.
		SCConnectionList useList = connectionList.findConnection(sock).isPresent() ? connectionList : directConnectionList;

		Optional<SCConnection> duplicateConnection = useList.findConnection(request.uuid);
		// The list already holds the requesting socket, so the check only throws once the size
		// passes the limit plus one. For example, with a limit of 10 a request is rejected when
		// the list holds 12 or more connections. A reconnect from a known uuid is never rejected
		// by this check.
		if (connectionLimit > -1 && duplicateConnection.isEmpty() && useList.size() > connectionLimit + 1)
			throw new BVLCException(bvlc.getBvlcMessageType(), bvlc.getMessageId(), 125, "Exceeded connection limit of " + connectionLimit);

		checkForDupVmac(sock, useList, request, bvlc, duplicateConnection);

		recordConnectionMac(useList, sock, request);

		sendConnectAccept(sock, bvlc.getMessageId());

		duplicateConnection.ifPresent(scConnection -> disconnectDuplicate(useList, request.vmac, scConnection, true));
	}

	private SCPacket.Builder getPacketBuilder(@NotNull final BVLCMessageType type, @NotNull final ByteBuffer payload)
	{
		return new SCPacket.Builder(type, payload).withLogPrefix(logPrefix);
	}

	private void logFault(String msg, Exception e)
	{
		errorObserver.ifPresent(observer -> observer.accept(msg));
		SCUtil.error(logPrefix + msg, e, errorMeter);
	}

	private void logError(String msg)
	{
		errorObserver.ifPresent(observer -> observer.accept(msg));
		SCUtil.error(logPrefix + msg, errorMeter);
	}

	private void logInfo(String msg)
	{
		SCUtil.info(logPrefix + msg);
	}

	private void logDebug(String msg)
	{
		SCUtil.debug(msg);
	}

	private void recordConnectionMac(SCConnectionList useList, final BSWebSocket sock, final SCMsgConnectRequest request)
	{
		Optional<SCConnection> info = useList.findConnection(sock);
		if (info.isPresent())
		{
			SCConnection connection = info.get();
			connection.connectInfo = request;
			useList.recordConnectionMac(connection, request.vmac);
			String certInfo = SCUtil.getCertInfo(sock);
			SCUtil.logItem("Connect addr=" + sock.getRemoteAddress() + "  vmac=" + SCUtil.macToString(connection.vmac) + " uuid=" + request.uuid + " " + certInfo);
		}
	}

	/**
	 * Throws error code 151 when another connection already holds the requested vmac. The only
	 * exception is when that connection is the one found for the same uuid, which is treated as
	 * the same peer reconnecting.
	 */
	private void checkForDupVmac(final BSWebSocket sock, SCConnectionList useList, final SCMsgConnectRequest request, final SCPacket bvlc, final Optional<SCConnection> duplicateConnection) throws BVLCException
	{
		Optional<SCConnection> conn = useList.findConnection(request.vmac);
		if(conn.isPresent())
		{
			if (duplicateConnection.isPresent() && duplicateConnection.get() == conn.get())
				return;	// same connection from different address
			throw new BVLCException(bvlc.getBvlcMessageType(), bvlc.getMessageId(), 151,
                            "Connection rejected - duplicate vmac=" + SCUtil.macToString(request.vmac) + " from " + sock.getRemoteAddress() + " uuid=" + request.uuid + " " + SCUtil.getCertInfo(sock));
		}
	}

	/**
	 * The accept advertises this node's current vmac, uuid and both accepted maximum lengths, and
	 * echoes the request's message id.
	 */
	private void sendConnectAccept(final BSWebSocket sock, final short messageId)
	{
		ByteBuffer buffer = new SCMsgConnectAccept(vmac.get(), uuid, (short)maxBVLClength, (short)maxNPDUlength).encode();
		SCPacket bvlc = getPacketBuilder(BVLCMessageType.CONNECT_ACCEPT, buffer).withId(messageId).buildOutgoing();
		sendPacketToSocket(sock, bvlc);
	}

	/**
	 * The ack is written while the socket is still open, and the socket is then closed in
	 * whichever list holds it.
	 */
	void doDisconnectRequest(final BSWebSocket sock, SCPacket bvlc) throws BVLCException
	{
		bvlc.checkMustUnderstandDestinationOptions();
		bvlc.disallowBroadcasts();
		bvlc.assertNoOriginationOrDestinationProvided();

		SCMsgDisconnectRequest request = new SCMsgDisconnectRequest();
		request.decodeMessage(bvlc);
		logInfo("received SCMsgDisconnectRequest from " + getSockMacOrNull(sock));

		sendDisconnectAck(sock, bvlc.getMessageId());

		connectionList.findAndCloseConnection(sock);
		directConnectionList.findAndCloseConnection(sock);
	}

	private String getSockMacOrNull(final BSWebSocket sock)
	{
		return SCUtil.macToString(SCConnectionList.getVmacForSocket(sock).orElse(null));
	}

	private void sendDisconnectAck(final BSWebSocket sock, final short messageId)
	{
		ByteBuffer buffer = new SCMsgDisconnectAck().encode();
		SCPacket bvlc = getPacketBuilder(BVLCMessageType.DISCONNECT_ACK, buffer).withId(messageId).buildOutgoing();
		sendPacketToSocket(sock, bvlc);
	}

	/**
	 * Only decodes and logs the ack; no connection state changes here.
	 */
	void doHeartbeatAck(final BSWebSocket sock, SCPacket bvlc) throws BVLCException
	{
		bvlc.assertNoOriginationOrDestinationProvided();

		SCMsgHeartbeatAck request = new SCMsgHeartbeatAck();
		request.decodeMessage(bvlc);

		logInfo("received SCMsgHeartbeatAck from " + getSockMacOrNull(sock));
	}

	/**
	 * Replies on the same socket with the request's message id.
	 */
	void doHeartbeatRequest(final BSWebSocket sock, SCPacket bvlc) throws BVLCException
	{
		bvlc.checkMustUnderstandDestinationOptions();
		bvlc.assertNoOriginationOrDestinationProvided();

		SCMsgHeartbeatRequest request = new SCMsgHeartbeatRequest();
		request.decodeMessage(bvlc);

		logInfo("received SCMsgHeartbeatRequest from " + getSockMacOrNull(sock));

		sendHeartbeatAck(sock, bvlc.getMessageId());
	}

	private void sendHeartbeatAck(final BSWebSocket sock, final short messageId)
	{
		ByteBuffer buffer = new SCMsgHeartbeatAck().encode();
		SCPacket bvlc = getPacketBuilder(BVLCMessageType.HEARTBEAT_ACK, buffer).withId(messageId).buildOutgoing();
		sendPacketToSocket(sock, bvlc);
	}

	/**
	 * Sends heartbeat requests to connected hub connections only; direct connections are not
	 * included.
	 */
	public void sendHeartbeatToAllAsTest()
	{
		connectionList.forEachConnected((scConnection) -> sendHeartbeat(scConnection.socket));
	}

	private void sendHeartbeat(final BSWebSocket sock)
	{
		ByteBuffer buffer = new SCMsgHeartbeatRequest().encode();
		SCPacket bvlc = getPacketBuilder(BVLCMessageType.HEARTBEAT_REQUEST, buffer).buildOutgoing();
		sendPacketToSocket(sock, bvlc);
	}

	Optional<SCConnection> findDirectConnection(final MACAddress vmacAddress)
	{
		return directConnectionList.findConnection(vmacAddress);
	}

	/**
	 * Looks up the peer by vmac among direct connections only. The connection is closed after the
	 * request whether or not an ack arrived within the disconnect wait timeout, which is given in
	 * seconds.
	 */
	void disconnectDirectIfPresent(final MACAddress vmacAddress, final boolean wait)
	{
		Optional<SCConnection> activeConnection = findDirectConnection(vmacAddress);
		if (activeConnection.isPresent())
		{
			SCConnection scConnection = activeConnection.get();
			// The shared signal is reset before the request is sent, so a signal left over from an
			// earlier ack cannot end this wait early.
			if (wait)
				disconnectSignal.reset();

			sendDisconnectRequest(scConnection);

			if (wait)
			{
				if (disconnectSignal.waitForSignal(timeouts.getDisconnectWaitTimeout(), TimeUnit.SECONDS))
					logInfo("DISCONNECT notify received from " + vmacAddress);
				else
					logInfo("DISCONNECT timeout for " + vmacAddress);
			}

			directConnectionList.findAndCloseConnection(scConnection.socket);
		}
	}

	/**
	 * Waits at most DUPLICATE_DISCONNECT_WAIT_TIMEOUT milliseconds for an ack, then closes the old
	 * connection anyway.
	 */
	void disconnectDuplicate(final SCConnectionList useList, final MACAddress newVmac, final SCConnection duplicateConnection, final boolean wait)
	{
		if (wait)
			disconnectSignal.reset();

		sendDisconnectRequest(duplicateConnection);

		if (wait)
		{
			if (disconnectSignal.waitForSignal(DUPLICATE_DISCONNECT_WAIT_TIMEOUT, TimeUnit.MILLISECONDS))
				logInfo("DISCONNECT notify received from " + duplicateConnection.getInfo().vmac);
			else
				logInfo("DISCONNECT timeout for " + duplicateConnection.getInfo().vmac);
		}

		if (duplicateConnection.vmac.equals(newVmac))	// keep the vmac mapping for the new connection
			duplicateConnection.vmac = null;

		useList.findAndCloseConnection(duplicateConnection.socket);
	}

	void doDisconnectAck(BSWebSocket sock, SCPacket bvlc) throws BVLCException
	{
		bvlc.checkMustUnderstandDestinationOptions();
		bvlc.assertNoOriginationOrDestinationProvided();

		SCMsgDisconnectAck request = new SCMsgDisconnectAck();
		request.decodeMessage(bvlc);

		logInfo("received SCMsgDisconnectAck from " + getSockMacOrNull(sock));

		// Releases any thread waiting in disconnectDirectIfPresent or disconnectDuplicate,
		// whichever peer the ack came from.
		disconnectSignal.signalAll();
	}

	private void sendDisconnectRequest(final SCConnection scConnection)
	{
		ByteBuffer buffer = new SCMsgDisconnectRequest().encode();
		SCPacket bvlc = getPacketBuilder(BVLCMessageType.DISCONNECT_REQUEST, buffer).buildOutgoing();
		sendPacketToConnection(scConnection, bvlc);
	}

	void registerCallback(Consumer<DataLinkPacket> sendToNetlayer)
	{
		this.sendToNetlayer = sendToNetlayer;
	}


	/**
	 * Direct-connect packets arrive without addresses and are given this node as destination and
	 * the peer's recorded vmac as source before dispatch. Hub packets are rebuilt with the
	 * sender's recorded vmac as source and then broadcast or forwarded by destination vmac.
	 */
	private void routePacket(BSWebSocket sock, SCPacket bvlc)
	{
		Optional<SCConnection> connection = directConnectionList.findConnection(sock);
		if (connection.isPresent())
		{
			// Handle direct connect message
			SCConnection scConnection = connection.get();
			try
			{
				// A peer on a direct connection is only allowed to send packets with no source or
				// destination address; packets carrying either are dropped.
				if (bvlc.getSourceMacAddress() != null || bvlc.getDestMacAddress() != null)
				{
					logError("Discarding direct connect message with addressing present from " + getSockMacOrNull(sock));
					return;
				}

				SCConnectionInfo info = scConnection.getInfo();
				MACAddress peerVmac = info.vmac;

				bvlc.setDestMacAddress(myMacAddressBytes.get());
				bvlc.setSourceMacAddress(peerVmac.getBytes());

				if (bvlc.getBvlcMessageType() == BVLCMessageType.ENCAPSULATED_NPDU)
				{
					// Encapsulated NPDUs are dropped silently if registerCallback has not been
					// called yet.
					if (sendToNetlayer != null)
						sendToNetlayer.accept(bvlc);
				}
				else if (bvlc.getBvlcMessageType() == BVLCMessageType.ADDRESS_RESOLUTION)
					dcClient.doAddressResolution(bvlc, scConnection);
				else if (bvlc.getBvlcMessageType() == BVLCMessageType.ADDRESS_RESOLUTION_ACK)
					dcClient.doAddressResolutionAck(bvlc);
				else if (bvlc.getBvlcMessageType() == BVLCMessageType.ADVERTISEMENT)
					dcClient.doAdvertisement(bvlc);
				else if (bvlc.getBvlcMessageType() == BVLCMessageType.ADVERTISEMENT_SOLICITATION)
					dcClient.doAdvertisementSolicitation(bvlc, scConnection);
				else if (bvlc.getBvlcMessageType() == BVLCMessageType.BVLC_RESULT)
					dcClient.doBvlcResult(bvlc);
				else
					logError("Didn't expect direct connect " + bvlc.getBvlcMessageType() + " from " + getSockMacOrNull(sock));
			} catch (BVLCException e)
			{
				// Errors here are only logged; unlike receive, no BVLC-Result is sent back for
				// direct-connect messages.
				logError("Bad message: " + e.getMessage() + " from " + getSockMacOrNull(sock));
			}
			return;
		}

		// A socket gets a vmac only after a successful connect request, so packets from a hub
		// socket that has not connected are not routed.
		Optional<MACAddress> vmacForSocket = SCConnectionList.getVmacForSocket(sock);
		if (vmacForSocket.isPresent())
		{
			if (bvlc.isBroadcast())
			{
				// The packet is built once and the same object is sent to every other hub
				// connection; the sender is skipped by comparing sockets.
				SCPacket broadcastPacket = getPacketBuilder(bvlc.getBvlcMessageType(), bvlc.getBuffer())
								.fromVmac(vmacForSocket.get().getBytes())
								.toVmac(SCConstants.BROADCAST_ADDRESS)
								.withId(bvlc.getMessageId())
								.withDataOptions(bvlc.getDataOptions())
								.withDestinationOptions(bvlc.getDestinationOptions())
								.buildOutgoing();
				// Build the broadcast packet once and send it to every other connection
				connectionList.forEachConnected((scConnection) -> {
					if (scConnection.socket != sock)
					{
						sendPacketToConnection(scConnection, broadcastPacket);
					}
				});
			}
			else
			{
				byte[] destMacAddress = bvlc.getDestMacAddress();
				if (destMacAddress == null)
				{
					logError("Cannot route packet - no destination address " + bvlc + " from " + getSockMacOrNull(sock));
				}
				else
				{
					// No destination is set on the rebuilt packet; the destination vmac is used
					// only to pick the hub connection it is sent to.
					SCPacket routedPacket = getPacketBuilder(bvlc.getBvlcMessageType(), bvlc.getBuffer())
									.fromVmac(vmacForSocket.get().getBytes())
									.withId(bvlc.getMessageId())
									.withDataOptions(bvlc.getDataOptions())
									.withDestinationOptions(bvlc.getDestinationOptions())
									.buildOutgoing();
					send(connectionList, MACAddressFactory.createVMACAddress(destMacAddress), routedPacket);
				}
			}
		}
		else
			logError("Cannot route packet - cannot find VMAC for socket " + sock);
	}

	/**
	 * Does nothing after close, because sslServer is null then. An unknown destination is logged
	 * only at debug level.
	 */
	private void send(SCConnectionList useList, final MACAddress destVmac, final SCPacket bvlc)
	{
		if (sslServer != null)
		{
			Optional<SCConnection> connection = useList.findConnection(destVmac);
			if (connection.isPresent())
			{
				sendPacketToConnection(connection.get(), bvlc);
			}
			else
				logDebug("No connection for vmac=" + SCUtil.macToString(destVmac));
		}
	}

	/**
	 * Limits the packet to the maximum BVLC length the peer declared in its connect request.
	 */
	void sendPacketToConnection(SCConnection conn, SCPacket packet)
	{
		sendPacketToSocket(conn.socket, packet, conn.connectInfo.getMaxBVLCLength());
	}

	/**
	 * Used when the peer's limits may be unknown, such as for connect, heartbeat and error
	 * replies; these use a fixed upper bound.
	 */
	void sendPacketToSocket(BSWebSocket sock, SCPacket packet)
	{
		sendPacketToSocket(sock, packet, 5705);
	}

	/**
	 * Checks happen in this order: the socket must be open, then the whole packet must fit the
	 * limit; otherwise it is logged and dropped before any counting. Counters and capture
	 * therefore record packets that passed these checks even if the write then fails.
	 */
	private void sendPacketToSocket(BSWebSocket sock, SCPacket packet, final int maxBvlc)
	{
		if (!SCUtil.isWebSocketOpen(sock))
		{
			logError("Socket not open - cannot send packet for " + getSockMacOrNull(sock) + " " + packet.toString());
			return;
		}

		ByteBuffer buffer = packet.getDatalinkPacket();
		// Rewinding makes remaining() cover the whole packet no matter where the buffer's position
		// was left.
		buffer.rewind();

		int bvlcSize = buffer.remaining();
		if (bvlcSize > maxBvlc)
		{
			logError("Cannot send packet to " + getSockMacOrNull(sock) + " : BVLC size=" + bvlcSize + " exceeds dest max=" + maxBvlc);
			return;
		}

		watchSend(sock, buffer, packet);

		sentPacketsMeter.ifPresent(Meter::mark);
		sentBytesMeter.ifPresent(meter -> meter.mark(bvlcSize));

		if (packet.isBroadcast())
			txBroadcasts++;
		else
			txUnicasts++;

		try
		{
			// Refreshing the connection record on every send, in whichever list holds the socket,
			// ties the connection's activity state to outgoing traffic as well.
			refreshConnectionForSocket(sock);
			sock.write(buffer);
		}
		catch (Exception runtimeEx)
		{
			// already stale, give up and close connection
			sock.close(1006, "Unexpected condition");	// shuts down connection
		}
	}

	private void refreshConnectionForSocket(final BSWebSocket sock)
	{
		connectionList.findConnection(sock).ifPresent(SCConnection::refresh);
		directConnectionList.findConnection(sock).ifPresent(SCConnection::refresh);
	}

	/**
	 * A missing destination is captured as the null address and counted as unicast, since only an
	 * exact match with the broadcast address counts as broadcast. The counting happens even
	 * without a watcher.
	 */
	private void watchReceive(final BSWebSocket sock, final ByteBuffer buffer, final byte[] destinationMac, final byte[] sourceMac)
	{
		if (wiresharkWatcher.isPresent())
		{
			final WiresharkWebSocketWatcher ww = wiresharkWatcher.get();
			byte[] source = sourceMac;
			if (source == null)
				source = CAPTURE_SC_SOCK_AS_VMAC ? SCConnectionList.getVmacForSocket(sock).orElse(SCConstants.NULL_MAC).getBytes() : SCConstants.NULL_ADDRESS;
			byte[] dest = destinationMac;
			if (dest == null)
				dest = SCConstants.NULL_ADDRESS;

			// The watcher reads a separate rewound view, so the caller's buffer position is left
			// untouched for parsing.
			ByteBuffer duplicate = buffer.duplicate();	// note duplicate wastes another ByteBuffer
			duplicate.rewind();
			ww.watchPacket(source, dest, duplicate);
		}

		if (Arrays.equals(destinationMac, SCConstants.BROADCAST_ADDRESS))
			rxBroadcasts++;
		else
			rxUnicasts++;
	}

	private void watchReceive(final BSWebSocket sock, final ByteBuffer buffer, final SCPacket bvlc)
	{
		watchReceive(sock, buffer, bvlc.getDestMacAddress(), bvlc.getSourceMacAddress());
	}

	/**
	 * The mirror of watchReceive for outgoing packets, except that here a missing destination is
	 * the one filled from the socket's vmac. Nothing is counted, because sendPacketToSocket
	 * updates the send counters itself.
	 */
	private void watchSend(final BSWebSocket sock, final ByteBuffer buffer, final SCPacket bvlc)
	{
		if (wiresharkWatcher.isPresent())
		{
			final WiresharkWebSocketWatcher ww = wiresharkWatcher.get();
			byte[] source = bvlc.getSourceMacAddress();
			if (source == null)
				source = SCConstants.NULL_ADDRESS;
			byte[] dest = bvlc.getDestMacAddress();
			if (dest == null)
				dest = CAPTURE_SC_SOCK_AS_VMAC ? SCConnectionList.getVmacForSocket(sock).orElse(SCConstants.NULL_MAC).getBytes() : SCConstants.NULL_ADDRESS;

			ByteBuffer duplicate = buffer.duplicate();
			duplicate.rewind();
			ww.watchPacket(source, dest, duplicate);
		}
	}

	/**
	 * Uses the processor count with a floor of 4; for example, 2 processors give 4 workers. A
	 * numeric value in the system property replaces that result without the floor, and a
	 * non-numeric value is ignored.
	 */
	private int getNumWebsocketWorkers()
	{
		int numThreads = Runtime.getRuntime().availableProcessors();
		numThreads = Math.max(4, numThreads);

		String s = System.getProperty("schub.numthreads");
		if (s != null) {
			try {
				numThreads =  Integer.parseInt(s);
			} catch (NumberFormatException e) { } //ignore and use default
		}

		return numThreads;
	}

	public void setErrorObserver(final Consumer<String> errorObserver)
	{
		this.errorObserver = Optional.ofNullable(errorObserver);
	}

	/**
	 * A value of -1 removes the limit.
	 */
	public void setConnectionLimit(final int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	private static final EventType EVENT_LOCAL_START = new EventType("server_start");

	/**
	 * The websocket server as seen by SCServer; setSSLServerForTest can replace it.
	 */
	interface SSLServerInterface
	{
		void start();

		void stop() throws IOException, InterruptedException;

		void waitForStartup() throws Exception;

		void setupTLS() throws Exception;
		EventListener getEventListener();

		String getLibraryName();
	}

	/**
	 * Wraps the websocket server and receives its events. Startup success or failure is reported
	 * through startupSignal and startupException, which waitForStartup checks.
	 */
	private class Server implements SSLServerInterface, EventListener
	{
		Exception startupException;
		Signal startupSignal = new Signal();
		InetSocketAddress serverAddress;

		private final BSWebSocketServer bsWebSocketServer;
		private final String subProtocol;
		private final String name;
		private final String libraryName;

		Server(InetSocketAddress address)
		{
			name = "WS-Server";
			bsWebSocketServer = BSWebSocketServer.newInstance(name, this);
			serverAddress = address;
			subProtocol = "hub.bsc.bacnet.org";

			libraryName = bsWebSocketServer.getLibraryName();
		}


		@Override
		public EventListener getEventListener()
		{
			return this;
		}

		@Override
		public String getLibraryName()
		{
			return libraryName;
		}

		/**
		 * Waits up to 5 seconds. A recorded exception is rethrown; otherwise this returns normally
		 * even when the wait timed out.
		 */
		@Override
		public void waitForStartup() throws Exception
		{
			startupSignal.waitForSignal(5, TimeUnit.SECONDS);
			if (startupException != null)
				throw startupException;
		}

		@Override
		public void setupTLS() throws Exception
		{
			SSLContext sslContext = makeSSLContext(keyManagerFactory, trustManager);
			bsWebSocketServer.setSSLOptions(sslContext, true, BacnetSecureConstants.TLS_PROTOCOLS, BacnetSecureConstants.TLS_CIPHER_SUITES, timeouts.getWebsocketPingPong());
		}

		/**
		 * Builds a TLSv1.3 context from the configured key managers and the single trust manager,
		 * seeded with a fresh SecureRandom.
		 */
		private SSLContext makeSSLContext(final KeyManagerFactory keyManagerFactory, final TrustManager trustManager) throws NoSuchAlgorithmException, KeyManagementException
		{
			SSLContext sslcontext;
			sslcontext = SSLContext.getInstance("TLSv1.3");
			sslcontext.init(keyManagerFactory.getKeyManagers(),
							new TrustManager[]
			{
				trustManager}, new SecureRandom());

			SSLEngine engine = sslcontext.createSSLEngine();
			engine.setNeedClientAuth(true);
			return sslcontext;
		}

		/**
		 * Any exception from configuring or starting is stored rather than thrown. Waiters are
		 * released in every case, so a failure shows up as startupException instead of a timeout.
		 */
		public void start()
		{
			// Need to be able to capture socket and option exceptions
			try
			{
				bsWebSocketServer.setNumServerSocketWorkers(getNumWebsocketWorkers());
				bsWebSocketServer.start(serverAddress, subProtocol);
			}
			catch (Exception e)
			{
				startupException = e;
				String error = "Can't construct bind address from " + serverAddress + ": " + e;
				logError(error);
			}

			// Signal no matter what
			startupSignal.signalAll();
		}

		public void stop()
		{
			bsWebSocketServer.stop();
		}

		/**
		 * Handles server events by type. Start and stop update startupException. Socket open
		 * validates and records the connection, messages go to receive after a size check, and
		 * socket errors close the connection.
		 */
		@Override
		public void handleEvent(final Object source, final EventType eventType, final Object... args)
		{
			if (eventType == BSWebSocketServer.EVENT_SERVER_STARTED)
			{
				if (bsWebSocketServer.isStarted())
				{
					logInfo(name + " started, listening on " + serverAddress.toString());
					startupException = null;
					startupSignal.signalAll();
				}
				else
				{
					logError(name + " started event received but socket is not started. ");
				}
			}
			else if (eventType == BSWebSocketServer.EVENT_SERVER_SOCKET_OPEN)
			{
				// A socket opened without a path argument keeps an empty path and is rejected by
				// the check below.
				BSWebSocket socket = (BSWebSocket) args[0];
				String uriPath = "";
				if (args.length > 1)
					uriPath = (String) args[1]; // from websocket

				logInfo("onOpen new connection from " + socket.getRemoteAddress());
				// Dead connections are pruned before the new socket is added, which also keeps the
				// connection-limit count current.
				connectionList.closeDeadConnections();
				directConnectionList.closeDeadConnections();
				if (!"/".equals(uriPath))
				{
					String msg = "Incorrect URI path '" + uriPath + "' - closing socket";
					logError(msg);
					// 1008 is the websocket policy-violation close code, used for every rejection
					// here.
					socket.close(1008, msg);
				}
				else
				{
					String subProtocol = socket.getSubProtocol();
					// The subprotocol must be both in the configured list and one of the two names
					// handled below; a configured name that is not handled is rejected with its
					// own message.
					if (!protocols.contains(subProtocol))
					{
						String msg = "Sub protocol invalid - rejecting connection";
						logError(msg);
						socket.close(1008, msg); // shuts down connection
					}
					else if ("hub.bsc.bacnet.org".equals(subProtocol))
					{
						SCConnection conn = recordHubConnect(socket);
						// The connection record is attached to the socket and is already in its
						// list before any connect request arrives; its vmac is filled in later by
						// recordConnectionMac.
						socket.setAttachment(conn);
					}
					else if ("dc.bsc.bacnet.org".equals(subProtocol))
					{
						SCConnection conn = recordDirectConnect(socket);
						socket.setAttachment(conn);
					}
					else
					{
						String msg = "Sub protocol '" + subProtocol + "' support missing - rejecting connection";
						logError(msg);
						socket.close(1008, msg);
					}
				}
			}
			else if (eventType == BSWebSocketServer.EVENT_SERVER_SOCKET_CLOSE)
			{
				BSWebSocket socket = (BSWebSocket) args[0];
				logInfo("onClose lost connection from " + socket.getRemoteAddress() + " vmac " + getSockMacOrNull(socket));
			}
			else if (eventType == BSWebSocketServer.EVENT_SERVER_SOCKET_MESSAGE)
			{
				BSWebSocket socket = (BSWebSocket) args[0];
				ByteBuffer message = (ByteBuffer) args[1];

				int messageSize = message.remaining();
				// Oversized messages are dropped without a reply, before any parsing.
				if (messageSize > maxBVLClength)
				{
					logError("Discarding message of size " + messageSize + " exceeds max BVLC len " + maxBVLClength + " from " + getSockMacOrNull(socket));
				}
				else
					receive(socket, message);
			}
			else if (eventType == BSWebSocketServer.EVENT_SERVER_SOCKET_ERROR)
			{
				// A null socket marks a server-level error, and the error is stored so that
				// waitForStartup will throw it.
				if (args[0] == null)
				{
					logError("SCServer encountered error: " + ((Throwable) args[1]).getLocalizedMessage());
					startupException = (Exception)args[1];
				}
				else
				{
					BSWebSocket socket = (BSWebSocket) args[0];
					Exception ex = (Exception) args[1];
					String message = ex.getMessage();
					// Errors whose text says the remote side forcibly closed the connection are
					// logged as info; all others are logged as errors.
					if (message.contains("existing connection was forcibly closed"))
						logInfo("EVENT_SERVER_SOCKET_ERROR: " + message + " from " + getSockMacOrNull(socket));
					else
						logError("EVENT_SERVER_SOCKET_ERROR: " + message + " from " + getSockMacOrNull(socket));

					errorMeter.ifPresent(Meter::mark);

					// An error before the server reports started ends the startup wait with that
					// exception.
					if (!bsWebSocketServer.isStarted())
					{
						// didn't start
						startupException = ex;
						startupSignal.signalAll();
					}

					if (socket != null)
						CompletableFuture.runAsync(() -> closeSocket(socket));
				}
			}
			else if (eventType == BSWebSocketServer.EVENT_SERVER_STOPPED)
			{
				Exception ex = (Exception) args[0];
				logInfo("EVENT_SERVER_STOPPED: " + ex.getMessage());
				// Stores an exception so that any later call to waitForStartup reports the stop.
				startupException = new SCException("Server stopped unexpectedly " + ex.getMessage());
			}
			else if (bsWebSocketServer.isStopped())
			{
				startupException = new SCException("Server stopped unexpectedly");
			}
		}

		private void closeSocket(final BSWebSocket sock)
		{
			connectionList.findAndCloseConnection(sock);
			directConnectionList.findAndCloseConnection(sock);
		}
	}

	/**
	 * Creates a direct-connect record tied to its list and adds it before any connect request has
	 * been received.
	 */
	SCConnection recordDirectConnect(final BSWebSocket sock)
	{
		SCConnection conn = new SCConnection(sock, directConnectionList, SCConnectionInfo.Type.Direct);
		directConnectionList.add(conn);
		return conn;
	}

	/**
	 * Creates a hub record tied to its list and adds it before any connect request has been
	 * received.
	 */
	SCConnection recordHubConnect(BSWebSocket sock)
	{
		SCConnection conn = new SCConnection(sock, connectionList, SCConnectionInfo.Type.Hub);
		connectionList.add(conn);
		return conn;
	}
}
