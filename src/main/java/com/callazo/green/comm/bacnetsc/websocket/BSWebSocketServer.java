package com.callazo.green.comm.bacnetsc.websocket;

import com.callazo.green.comm.bacnetsc.websocket.events.EventListener;
import com.callazo.green.comm.bacnetsc.websocket.events.EventType;
import com.callazo.green.comm.bacnetsc.websocket.providers.bscs.BSCS_BSWebSocketServer;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

/**
 * {@code BSWebSocketServer} is the base of a server that accepts BACnet/SC WebSocket connections.
 * It reports to its {@link EventListener} with the EVENT_SERVER_* event types:
 * <ul>
 * <li>{@link #EVENT_SERVER_STARTED}: no arguments</li>
 * <li>{@link #EVENT_SERVER_STOPPED}: the Exception that stopped it</li>
 * <li>{@link #EVENT_SERVER_SOCKET_OPEN}: the accepted {@link BSWebSocket} and the request path</li>
 * <li>{@link #EVENT_SERVER_SOCKET_MESSAGE}: the socket and the message as a ByteBuffer</li>
 * <li>{@link #EVENT_SERVER_SOCKET_CLOSE}: the socket</li>
 * <li>{@link #EVENT_SERVER_SOCKET_ERROR}: the socket (null for the server itself) and the Exception</li>
 * </ul>
 */
public abstract class BSWebSocketServer
{
	public static final EventType EVENT_SERVER_STARTED = new EventType("server started");
	public static final EventType EVENT_SERVER_STOPPED = new EventType("server stopped");
	public static final EventType EVENT_SERVER_SOCKET_OPEN = new EventType("server socket open");
	public static final EventType EVENT_SERVER_SOCKET_CLOSE = new EventType("server socket close");
	public static final EventType EVENT_SERVER_SOCKET_MESSAGE = new EventType("server socket message");
	public static final EventType EVENT_SERVER_SOCKET_ERROR = new EventType("server socket error");

	protected String name = "";
	protected EventListener listener;
	/**
	 * Volatile, like stopped, so a state change made on one thread is seen by callers of isStarted
	 * and isStopped on others.
	 */
	protected volatile boolean started = false;
	protected volatile boolean stopped = false;

	protected SSLContext sslContext;
	protected boolean clientValidation = true;
	protected String[] enabledProtocols;
	protected String[] enabledCipherSuites;
	/** Time allowed for a WebSocket ping to be answered, in seconds; 0 for no pings. */
	protected int pingPongTimeout;
	/**
	 * Never below 1, because setNumServerSocketWorkers raises smaller values.
	 */
	protected int numServerSocketWorkers = 1;

	/**
	 * Creates a server of the WebSocket provider in use. Server events and the events of the
	 * sockets it accepts go to the listener.
	 */
	public static BSWebSocketServer newInstance(String name, EventListener listener)
	{
		// The listener is also assigned here, so it is set whatever the provider's constructor
		// keeps.
		BSWebSocketServer server = new BSCS_BSWebSocketServer(name, listener);
		server.listener = listener;
		return server;
	}

	/**
	 * Returns the name of the WebSocket provider.
	 */
	public String getLibraryName()
	{
		// Must name the provider that newInstance creates; change both together.
		return "BSCS";
	}

	/**
	 * Sets the TLS options used by the next {@link #start}.
	 * @param sslContext the TLS context with the server's key
	 * @param clientValidation true to require and validate a client certificate
	 * @param enabledProtocols the TLS versions to allow
	 * @param enabledCipherSuites the cipher suites to allow
	 * @param pingPongTimeout time allowed for a ping to be answered, in seconds
	 */
	public void setSSLOptions(SSLContext sslContext, boolean clientValidation, String[] enabledProtocols, String[] enabledCipherSuites, int pingPongTimeout)
	{
		// The arrays are kept as given, not copied, so later changes to them by the caller are
		// seen here.
		this.sslContext = sslContext;
		this.clientValidation = clientValidation;
		this.enabledProtocols = enabledProtocols;
		this.enabledCipherSuites = enabledCipherSuites;
		this.pingPongTimeout = pingPongTimeout;
	}

	/**
	 * Sets how many worker threads the provider may use for the accepted sockets.
	 */
	public void setNumServerSocketWorkers(int numServerSocketWorkers)
	{
		// A count of 0 or below becomes 1, e.g. 0 gives 1 and 4 stays 4.
		this.numServerSocketWorkers = Math.max(1, numServerSocketWorkers);
	}

	public boolean isStarted()
	{
		return started;
	}

	public boolean isStopped()
	{
		return stopped;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Starts listening at the address for connections with the subprotocol on the root path.
	 */
	public abstract void start(InetSocketAddress bindAddress, String subprotocol);

	/**
	 * Starts listening at the address for connections with the subprotocol on the path.
	 */
	public abstract void start(InetSocketAddress bindAddress, String subprotocol, String path);

	public abstract void stop();
}
