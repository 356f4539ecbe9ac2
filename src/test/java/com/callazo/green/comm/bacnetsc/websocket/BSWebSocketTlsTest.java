/*
 * Runs a BSWebSocketServer on a free loopback port with a TLS 1.3 context, then connects
 * BSWebSocket nodes to it. Both listeners turn each event into an array holding the event type
 * followed by its arguments, and queue it, so tests read events in order with timed polls. The
 * tests expect the server's start event first, followed by socket opens, messages and closes. They
 * cover a two-way exchange, a close from the hub side, a refused subprotocol and a refused client
 * certificate.
 */
package com.callazo.green.comm.bacnetsc.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.comm.bacnetsc.api.tools.KeyToolHelper;
import com.callazo.green.comm.bacnetsc.api.tools.KeystoreInfo;
import com.callazo.green.comm.bacnetsc.websocket.events.EventListener;
import com.callazo.green.comm.bacnetsc.websocket.events.EventType;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BACnet/SC transport (job 18): a hub WebSocket server and a node socket talk over TLS 1.3 with
 * client certificates on 127.0.0.1.
 */
class BSWebSocketTlsTest
{
	/**
	 * The subprotocol the server is started with; a node asking for any other is refused, as
	 * hubRefusesOtherSubprotocol checks.
	 */
	private static final String HUB = "hub.bsc.bacnet.org";
	private static final String[] TLS13 = { "TLSv1.3" };

	@TempDir
	Path dir;

	private SSLContext sslContext;
	private int port;
	private BSWebSocketServer server;
	/**
	 * Each entry is an array from event(): the type at index 0, then the listener arguments.
	 */
	private final BlockingQueue<Object[]> serverEvents = new LinkedBlockingQueue<>();
	private final BlockingQueue<Object[]> clientEvents = new LinkedBlockingQueue<>();

	/** Makes a key store with a new self-signed key, using the project's keytool helper. */
	private KeyStore newKeyStore(String file) throws Exception
	{
		Path store = dir.resolve(file);
		// The password, alias and type must match the load below and the getCertificate("sc") call
		// in context().
		KeyToolHelper.generateKeyStoreIfNecessary(new KeystoreInfo()
		{
			public String getFileWithPath() { return store.toString(); }
			public String getKsPassword() { return "changeit"; }
			public String getAlias() { return "sc"; }
			public String getValidDays() { return "2"; }
			public String getType() { return "pkcs12"; }
			public String getDname() { return "CN=BACnet SC test"; }
			public String getAlgorithmKey() { return "EC"; }
		});
		// Makes sure the helper wrote the file before it is read.
		assertTrue(Files.exists(store));
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		try (InputStream in = new FileInputStream(store.toFile()))
		{
			keyStore.load(in, "changeit".toCharArray());
		}
		return keyStore;
	}

	/** A TLS 1.3 context with the key of keyStore that trusts only the certificate of trusted. */
	private static SSLContext context(KeyStore keyStore, KeyStore trusted) throws Exception
	{
		KeyStore trustStore = KeyStore.getInstance("pkcs12");
		trustStore.load(null, null);
		// Only the certificate under alias sc of trusted is added, so a peer presenting any other
		// certificate fails the PKIX check.
		trustStore.setCertificateEntry("trusted", trusted.getCertificate("sc"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trustStore);
		// The setSSLOptions calls also name only TLSv1.3 in their protocol list.
		SSLContext context = SSLContext.getInstance("TLSv1.3");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
		return context;
	}

	private KeyStore hubKeys;

	@BeforeEach
	void setUp() throws Exception
	{
		hubKeys = newKeyStore("hub.p12");
		// The hub trusts its own certificate, and connect(String) gives nodes the same context, so
		// by default both ends present and trust one certificate.
		sslContext = context(hubKeys, hubKeys);

		// Port 0 lets the system choose a free port, which is closed again before the server binds
		// it.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = probe.getLocalPort();
		}
		// The server's listener queues into serverEvents; the nodes' listeners queue into
		// clientEvents.
		server = BSWebSocketServer.newInstance("hub", (sender, type, args) -> serverEvents.add(event(type, args)));
		server.setSSLOptions(sslContext, true, TLS13, null, 0);
		server.start(new InetSocketAddress("127.0.0.1", port), HUB);
		assertTrue(server.isStarted());
	}

	@AfterEach
	void tearDown()
	{
		server.stop();
	}

	private static Object[] event(EventType type, Object[] args)
	{
		// For example, an open event with arguments {socket, "/"} becomes {open, socket, "/"},
		// which is why tests read the socket at index 1 and the path at index 2.
		Object[] e = new Object[args.length + 1];
		e[0] = type;
		System.arraycopy(args, 0, e, 1, args.length);
		return e;
	}

	private BSWebSocket connect(String subprotocol)
	{
		return connect(subprotocol, sslContext);
	}

	private BSWebSocket connect(String subprotocol, SSLContext nodeContext)
	{
		EventListener listener = (sender, type, args) -> clientEvents.add(event(type, args));
		BSWebSocket node = BSWebSocket.newInstance("node", listener);
		node.setSSLOptions(nodeContext, true, TLS13, null, 0);
		// Connects to the root path with the given subprotocol and 3000 as the timeout argument;
		// the outcome arrives only through the listener.
		node.connect(URI.create("wss://127.0.0.1:" + port + "/"), subprotocol, 3000);
		return node;
	}

	@Test
	void nodeConnectsToHubAndMessagesFlowBothWays() throws Exception
	{
		BSWebSocket node = connect(HUB);

		assertEquals(BSWebSocketServer.EVENT_SERVER_STARTED, serverEvents.poll(5, TimeUnit.SECONDS)[0]);
		Object[] opened = serverEvents.poll(5, TimeUnit.SECONDS);
		assertEquals(BSWebSocketServer.EVENT_SERVER_SOCKET_OPEN, opened[0]);
		// The server-side socket for this node is the open event's first argument, and the request
		// path its second.
		BSWebSocket accepted = (BSWebSocket) opened[1];
		assertEquals("/", opened[2]);
		assertEquals(HUB, accepted.getSubProtocol());
		assertEquals(BSWebSocket.EVENT_SOCKET_OPEN, clientEvents.poll(5, TimeUnit.SECONDS)[0]);
		assertEquals("TLSv1.3", node.getSSLSession().getProtocol());

		byte[] request = new byte[300];   // longer than 125, so the 16-bit length form is used
		for (int i = 0; i < request.length; i++)
			request[i] = (byte) i;
		node.write(request);
		Object[] received = serverEvents.poll(5, TimeUnit.SECONDS);
		assertEquals(BSWebSocketServer.EVENT_SERVER_SOCKET_MESSAGE, received[0]);
		// On the server the message follows the socket, hence index 2; ByteBuffer.equals compares
		// the remaining contents.
		assertEquals(ByteBuffer.wrap(request), received[2]);

		accepted.write(ByteBuffer.wrap(new byte[] { 0x0a, 0x0b }));
		Object[] reply = clientEvents.poll(5, TimeUnit.SECONDS);
		assertEquals(BSWebSocket.EVENT_SOCKET_MESSAGE, reply[0]);
		// On the node the buffer is at index 1, right after the type.
		assertEquals(ByteBuffer.wrap(new byte[] { 0x0a, 0x0b }), reply[1]);

		// Status 1000 is the normal WebSocket closure; the hub must report the close.
		node.close(1000, "bye");
		assertEquals(BSWebSocketServer.EVENT_SERVER_SOCKET_CLOSE, serverEvents.poll(5, TimeUnit.SECONDS)[0]);
	}

	@Test
	void nodeClosedByTheHubIsNoLongerOpen() throws Exception
	{
		BSWebSocket node = connect(HUB);
		assertEquals(BSWebSocketServer.EVENT_SERVER_STARTED, serverEvents.poll(5, TimeUnit.SECONDS)[0]);
		BSWebSocket accepted = (BSWebSocket) serverEvents.poll(5, TimeUnit.SECONDS)[1];
		assertEquals(BSWebSocket.EVENT_SOCKET_OPEN, clientEvents.poll(5, TimeUnit.SECONDS)[0]);

		// A close started by the hub must reach the node as a close event, leaving it closed and
		// not open.
		accepted.close(1000, "bye");
		assertEquals(BSWebSocket.EVENT_SOCKET_CLOSE, clientEvents.poll(5, TimeUnit.SECONDS)[0]);
		assertTrue(node.isClosed());
		assertFalse(node.isOpen());
	}

	@Test
	void hubRefusesOtherSubprotocol() throws Exception
	{
		connect("dc.bsc.bacnet.org");

		Object[] closed = clientEvents.poll(5, TimeUnit.SECONDS);
		assertEquals(BSWebSocket.EVENT_SOCKET_CLOSE, closed[0]);
		// 4000 is the close code the node reports; it lies in the range RFC 6455 sets aside for
		// private use.
		assertEquals(4000, closed[1]);
		assertEquals(BSWebSocketServer.EVENT_SERVER_STARTED, serverEvents.poll(5, TimeUnit.SECONDS)[0]);
		// Only the start event appears; the refused connection produces no open on the server
		// within half a second.
		assertEquals(null, serverEvents.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void hubRefusesNodeWithUntrustedCertificate() throws Exception
	{
		// the node trusts the hub, but the hub does not trust the node's own certificate
		KeyStore nodeKeys = newKeyStore("node.p12");
		connect(HUB, context(nodeKeys, hubKeys));

		// The failed handshake shows up on the node only as a close event, and the server reports
		// nothing after its start.
		assertEquals(BSWebSocket.EVENT_SOCKET_CLOSE, clientEvents.poll(5, TimeUnit.SECONDS)[0]);
		assertEquals(BSWebSocketServer.EVENT_SERVER_STARTED, serverEvents.poll(5, TimeUnit.SECONDS)[0]);
		assertEquals(null, serverEvents.poll(500, TimeUnit.MILLISECONDS));
	}
}
