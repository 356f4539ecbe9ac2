package com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http;

import com.callazo.green.comm.bacnetsc.websocket.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * {@code HttpServer} is a minimal HTTP/1.1 server, over TLS when SSL options are set, whose only
 * purpose is to accept connections that ask for a protocol upgrade and hand them to the
 * registered {@link IHttpUpgradeHandler}s (e.g. {@link WebSocketUpgradeHandler}). Other requests
 * are answered with an error status. Servers are registered by their bind address so that several
 * users of one port share one server ({@link #getInstanceServing}).
 * The static helpers read and write HTTP headers on a socket for both the server and the client
 * side of a WebSocket handshake.
 */
public class HttpServer
{
	private static final Log log = new Log(HttpServer.class);

	/** Longest request or header line accepted. */
	private static final int MAX_LINE = 8192;
	/** Most header lines accepted in one request or response. */
	private static final int MAX_HEADERS = 100;

	/**
	 * One server per bind address; start adds it, and stop removes it only while it is still the
	 * one registered.
	 */
	private static final Map<InetSocketAddress, HttpServer> servers = new ConcurrentHashMap<>();

	private final String name;
	private final List<IHttpUpgradeHandler> upgradeHandlers = new CopyOnWriteArrayList<>();

	private SSLContext sslContext;
	private boolean clientValidation;
	private String[] enabledProtocols;
	private String[] enabledCipherSuites;

	private volatile ServerSocket serverSocket;
	private volatile boolean started;
	private InetSocketAddress bindAddress;
	/**
	 * Only the accept thread increments it, so it needs no lock; it only numbers worker thread
	 * names.
	 */
	private int connectionNumber = 0;

	public HttpServer(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the started server that listens on the given address, or null if there is none.
	 */
	public static HttpServer getInstanceServing(InetSocketAddress bindAddress)
	{
		HttpServer server = servers.get(bindAddress);
		// Also checks started, so a server that is being stopped is not handed out for sharing.
		return (server != null && server.isStarted()) ? server : null;
	}

	/**
	 * Sets the TLS options; they apply to the connections accepted from now on, also when the
	 * server is already running (a shared server takes the options of its latest user).
	 * @param sslContext the TLS context, or null for plain HTTP
	 * @param clientValidation true to require a client certificate
	 * @param enabledProtocols the TLS versions to allow, or null for the context's defaults
	 * @param enabledCipherSuites the cipher suites to allow, or null for the context's defaults
	 */
	public synchronized void setSSLOptions(SSLContext sslContext, boolean clientValidation, String[] enabledProtocols, String[] enabledCipherSuites)
	{
		this.sslContext = sslContext;
		this.clientValidation = clientValidation;
		this.enabledProtocols = enabledProtocols;
		this.enabledCipherSuites = enabledCipherSuites;
	}

	public void addUpgradeHandler(IHttpUpgradeHandler handler)
	{
		if (handler != null && !upgradeHandlers.contains(handler))
			upgradeHandlers.add(handler);
	}

	public void removeUpgradeHandler(IHttpUpgradeHandler handler)
	{
		upgradeHandlers.remove(handler);
	}

	public boolean isStarted()
	{
		return started;
	}

	/**
	 * Binds to the address and starts accepting connections on a thread of its own.
	 * @throws UncheckedIOException if the address cannot be bound
	 */
	public synchronized void start(InetSocketAddress bindAddress)
	{
		// A second start, even with another address, does nothing; the first binding stays.
		if (started)
			return;
		try
		{
			// TLS is added per connection (see secure), so SSL options set later still apply.
			ServerSocket socket = new ServerSocket();
			// Set before bind, where it takes effect, so a restarted server can bind the port
			// again while old connections linger.
			socket.setReuseAddress(true);
			socket.bind(bindAddress);
			serverSocket = socket;
		}
		catch (IOException e)
		{
			log.error(name + " cannot listen on " + bindAddress + ": " + e.getMessage());
			throw new UncheckedIOException("Cannot listen on " + bindAddress + ": " + e.getMessage(), e);
		}
		this.bindAddress = bindAddress;
		// Must be true before the accept thread runs, or its loop would end at once.
		started = true;
		// Replaces any other server registered for the same address.
		servers.put(bindAddress, this);

		Thread acceptThread = new Thread(this::acceptLoop, name + "-http-accept");
		// Daemon, so the accept thread does not keep the JVM alive.
		acceptThread.setDaemon(true);
		acceptThread.start();
		log.info(name + " HTTP server listening on " + bindAddress);
	}

	/**
	 * Stops accepting connections and frees the port. Connections already upgraded stay open.
	 */
	public synchronized void stop()
	{
		// Cleared first, so the accept loop takes the exception from the closing socket as a stop
		// and does not log it as an error.
		started = false;
		if (bindAddress != null)
			servers.remove(bindAddress, this);
		ServerSocket socket = serverSocket;
		serverSocket = null;
		if (socket != null)
		{
			try
			{
				// Closing makes a blocked accept throw, which ends the accept loop.
				socket.close();
			}
			catch (IOException e)
			{
				log.debug(name + " error closing server socket: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the port the server listens on, or -1 if it is not started.
	 */
	public int getLocalPort()
	{
		ServerSocket socket = serverSocket;
		return socket != null ? socket.getLocalPort() : -1;
	}

	private void acceptLoop()
	{
		// The socket is read once, so after stop clears the field the loop still checks the closed
		// socket it holds.
		ServerSocket socket = serverSocket;
		while (started && socket != null && !socket.isClosed())
		{
			try
			{
				Socket connection = socket.accept();
				// One thread per connection; for a taken upgrade that thread goes on serving the
				// connection.
				Thread worker = new Thread(() -> serve(connection), name + "-http#" + (connectionNumber++));
				worker.setDaemon(true);
				worker.start();
			}
			catch (IOException e)
			{
				if (started)
					log.error(name + " accept failed: " + e.getMessage());
			}
		}
		log.debug(name + " HTTP accept loop ended");
	}

	/**
	 * Handles one connection: reads the request and hands it to the first upgrade handler that
	 * takes it. A taken connection belongs to the handler (a WebSocket keeps reading it on this thread).
	 */
	private void serve(Socket raw)
	{
		// Replaced by the TLS socket once secure succeeds, so the catch blocks and finally act on
		// the current one; after a failed handshake that is the raw socket.
		Socket connection = raw;
		boolean handled = false;
		try
		{
			connection = secure(connection);

			HttpHeaders headers = readHeaders(connection);
			if (!"GET".equalsIgnoreCase(headers.getMethod()))
				throw new HttpException("405 Method Not Allowed", "Only GET with an upgrade is served");
			if (!headers.containsToken("Connection", "upgrade") || !headers.has("Upgrade"))
				throw new HttpException("426 Upgrade Required", "Only protocol upgrades are served");

			String verb = headers.get("Upgrade");
			// Iterates a snapshot of the copy-on-write list, so handlers added or removed
			// meanwhile do not disturb the loop; the first to return true owns the connection.
			for (IHttpUpgradeHandler handler : upgradeHandlers)
			{
				if (handler.handleUpgrade(connection, headers, verb))
				{
					handled = true;
					break;
				}
			}
			if (!handled)
				throw new HttpException("404 Not Found", "No handler for " + verb + " at " + headers.getPath());
		}
		catch (HttpException e)
		{
			log.info(name + " refused request from " + connection.getRemoteSocketAddress() + ": " + e.getStatusLine() + " " + e.getMessage());
			// Written on the current connection, so over TLS when the handshake has completed.
			writeResponse(connection, e.getStatusLine(), e.getMessage(), new String[] { "Connection: close" });
		}
		catch (IOException e)
		{
			log.info(name + " connection from " + connection.getRemoteSocketAddress() + " failed: " + e.getMessage());
		}
		catch (RuntimeException e)
		{
			log.error(name + " error serving " + connection.getRemoteSocketAddress(), e);
		}
		finally
		{
			// A connection taken by a handler is left open because the handler owns it; on every
			// other path it is closed here.
			if (!handled)
			{
				try
				{
					connection.close();
				}
				catch (IOException e)
				{
					// nothing more to do with a connection that does not close
				}
			}
		}
	}

	/**
	 * Wraps an accepted connection in TLS (server side) with the current SSL options and completes
	 * the handshake, or returns it unchanged when no SSL context is set.
	 */
	private Socket secure(Socket raw) throws IOException
	{
		SSLContext context;
		boolean needClientAuth;
		String[] protocols;
		String[] cipherSuites;
		// The options are copied under the lock, so one connection sees one consistent set even
		// while setSSLOptions runs.
		synchronized (this)
		{
			context = sslContext;
			needClientAuth = clientValidation;
			protocols = enabledProtocols;
			cipherSuites = enabledCipherSuites;
		}
		if (context == null)
			return raw;
		// autoClose true means closing the TLS socket also closes the accepted one.
		SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(raw, raw.getInetAddress().getHostAddress(), raw.getPort(), true);
		ssl.setUseClientMode(false);
		if (protocols != null)
			ssl.setEnabledProtocols(protocols);
		if (cipherSuites != null)
			ssl.setEnabledCipherSuites(cipherSuites);
		// With true, a client that presents no certificate fails the handshake.
		ssl.setNeedClientAuth(needClientAuth);
		// Handshakes now, on the worker thread, so a failure is an IOException caught in serve and
		// the connection is closed.
		ssl.startHandshake();
		return ssl;
	}

	//******************************************************************************************************************

	/**
	 * Writes an HTTP/1.1 response: status line, headers, and an optional text body.
	 * @param socket the connection
	 * @param status the status code and reason, e.g. "101 Switching Protocols"
	 * @param body the body text, or null for none
	 * @param headers complete header lines ("Name: value"), or null
	 */
	public static void writeResponse(Socket socket, String status, String body, String[] headers)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(status).append("\r\n");
		if (headers != null)
		{
			for (String header : headers)
				sb.append(header).append("\r\n");
		}
		// Content-Length counts UTF-8 bytes, not characters, e.g. "é" counts 2.
		byte[] bodyBytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
		if (bodyBytes != null)
		{
			sb.append("Content-Type: text/plain; charset=utf-8\r\n");
			sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
		}
		sb.append("\r\n");
		try
		{
			OutputStream out = socket.getOutputStream();
			// Status and headers go out as ISO-8859-1, one byte per character; the body is written
			// separately in UTF-8.
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (bodyBytes != null)
				out.write(bodyBytes);
			out.flush();
		}
		catch (IOException e)
		{
			// A failed write is only logged; callers get no exception.
			log.debug("cannot write response to " + socket.getRemoteSocketAddress() + ": " + e.getMessage());
		}
	}

	/**
	 * Writes an HTTP/1.1 request without a body.
	 * @param socket the connection
	 * @param host the value of the Host header
	 * @param request the method and path, e.g. "GET /"; the protocol version is appended
	 * @param headers complete header lines ("Name: value")
	 * @throws IOException if the request cannot be written
	 */
	public static void writeRequest(Socket socket, String host, String request, String... headers) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(request).append(" HTTP/1.1\r\n");
		sb.append("Host: ").append(host).append("\r\n");
		for (String header : headers)
			sb.append(header).append("\r\n");
		sb.append("\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/**
	 * Reads a request or response line and the headers that follow, up to the empty line. It
	 * reads byte by byte so nothing after the headers is consumed from the socket.
	 * For a request, method and path are set; for a response, status and reason.
	 * @throws IOException if the stream ends or a line or the header count is too long
	 */
	public static HttpHeaders readHeaders(Socket socket) throws IOException
	{
		InputStream in = socket.getInputStream();
		HttpHeaders headers = new HttpHeaders();

		String first = readLine(in);
		// Limit 3 keeps the spaces of the reason phrase, e.g. "HTTP/1.1 404 Not Found" gives
		// status "404" and reason "Not Found".
		String[] parts = first.split(" ", 3);
		// A first line starting with "HTTP/" is taken as a response, any other as a request.
		if (parts[0].startsWith("HTTP/"))
		{
			if (parts.length < 2)
				throw new IOException("Bad status line '" + first + "'");
			headers.setStatus(parts[1]);
			headers.setReason(parts.length > 2 ? parts[2] : "");
		}
		else
		{
			if (parts.length < 3 || !parts[2].startsWith("HTTP/"))
				throw new IOException("Bad request line '" + first + "'");
			headers.setMethod(parts[0]);
			String path = parts[1];
			int query = path.indexOf('?');
			// The query string is dropped, e.g. "/hub?x=1" gives path "/hub".
			headers.setPath(query >= 0 ? path.substring(0, query) : path);
		}

		for (int count = 0;; count++)
		{
			String line = readLine(in);
			// The empty line is checked before the count, so exactly MAX_HEADERS header lines are
			// allowed and one more fails.
			if (line.isEmpty())
				break;
			if (count >= MAX_HEADERS)
				throw new IOException("Too many header lines");
			int colon = line.indexOf(':');
			// A colon at index 0 means an empty name, also refused.
			if (colon <= 0)
				throw new IOException("Bad header line '" + line + "'");
			// The name is trimmed; the value is passed with any space that follows the colon.
			headers.add(line.substring(0, colon).trim(), line.substring(colon + 1));
		}
		return headers;
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (;;)
		{
			int b = in.read();
			// End of stream before a full line is a SocketException, an IOException that callers
			// already handle.
			if (b == -1)
				throw new SocketException("Connection closed while reading HTTP headers");
			if (b == '\n')
				break;
			// CR is dropped wherever it appears, so lines ending in LF alone are accepted too.
			if (b != '\r')
				line.write(b);
			// Checked after each stored byte, so a line of 8192 characters passes and one of 8193
			// fails.
			if (line.size() > MAX_LINE)
				throw new IOException("HTTP line too long");
		}
		// ISO-8859-1 maps each byte to one character, so no byte sequence fails to decode.
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
