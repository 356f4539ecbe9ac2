/*
 * Finds an HTTP proxy for a WebSocket server URI and opens a TLS socket tunnelled through it.
 * getProxyForServer asks the default ProxySelector about the https form of the URI, returning null
 * for the configured no-proxy host or when there is no selector or no HTTP proxy.
 * createSocketWithProxy connects a plain Socket through the chosen proxy, then layers an SSL
 * socket from the given context on it with that context's default parameters.
 */
package com.callazo.green.comm.bacnetsc.websocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;

public class ProxyHelper
{
	private final String noProxyHostName;
	private final SSLContext sslContext;
	private final SSLParameters defaultSSLParameters;

	public ProxyHelper(String noProxyHostName, SSLContext sslContext)
	{
		this.noProxyHostName = noProxyHostName;
		this.sslContext = sslContext;
		this.defaultSSLParameters = sslContext.getDefaultSSLParameters();
	}

	public Proxy getProxyForServer(URI serverUri)
	{
		// the proxy is looked up for the "https" equivalent of the websocket URI
		URI proxyPath = URI.create("https" + serverUri.toString().substring(3));

		return getSelectedProxy(proxyPath);
	}

	public Socket createSocketWithProxy(URI serverUri, Proxy selectedProxy, int timeout) throws IOException
	{
		SSLSocketFactory factoryDelegate = this.sslContext.getSocketFactory();

		Socket proxySocket = new Socket(selectedProxy);

		if (serverUri == null)
		{
			throw new IllegalStateException("serverUri not set");
		}

		String host = serverUri.getHost();
		int port = getProxyPort(serverUri);

		try
		{
			// connect through the proxy before layering TLS on top of the socket
			proxySocket.connect(new InetSocketAddress(host, port), timeout);
		}
		catch (InternalError e)
		{
			// An IOException that arrives inside InternalError through InvocationTargetException
			// is rethrown as is; any other cause is wrapped in a new IOException.
			Throwable cause = e.getCause();
			if (cause instanceof InvocationTargetException)
			{
				cause = ((InvocationTargetException) cause).getTargetException();
				if (cause instanceof IOException)
					throw (IOException) cause;
			}
			throw new IOException("expected internal error", e);
		}


		// autoClose is true, so closing the SSL socket also closes the proxy socket beneath it.
		Socket socket = factoryDelegate.createSocket(proxySocket, host, port, true);
		return configSocket(socket);
	}

	private int getProxyPort(URI serverUri)
	{
		int port = serverUri.getPort();

		// A URI without an explicit port falls back to 443.
		if (port == -1)
		{
			port = 443;
		}
		return port;
	}

	private Socket configSocket(Socket socket)
	{
		((SSLSocket) socket).setSSLParameters(defaultSSLParameters);
		return socket;
	}


	private Proxy getSelectedProxy(URI proxyPath)
	{
		// the configured no-proxy host bypasses the proxy
		if (removeEnclosingBrackets(proxyPath).equals(noProxyHostName)) return null;

		java.net.ProxySelector proxySelector = ProxySelector.getDefault();

		if (proxySelector == null) return null;

		List<Proxy> selectedProxies = proxySelector.select(proxyPath);

		Proxy selectedProxy = null;

		// The first HTTP-type proxy in selector order wins; other types are skipped, and null
		// results when none is HTTP.
		for (Proxy proxy : selectedProxies)
		{
			if (proxy.type().equals(Proxy.Type.HTTP))
			{
				selectedProxy = proxy;
				break;
			}
		}

		return selectedProxy;
	}

	private String removeEnclosingBrackets(URI proxyPath)
	{
		return StringUtils.removeEnd(StringUtils.removeStart(proxyPath.getHost(), "["), "]");
	}
}
