/*
 * Builds TLS sockets through one delegate factory taken from a TLS context whose only trust
 * manager accepts any certificate chain; every cipher-suite and socket-creating method passes
 * straight to that delegate. A shared instance is made lazily by getDefault and reused.
 */
package com.callazo.green.core.hierserv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory for connections to other servers of the hierarchy (and similar server to
 * server calls), whose certificates are usually self-signed: the peer's certificate is not
 * checked ("no authentication"); the connection is still encrypted.
 */
public class NoAuthSSLSocketFactory extends SSLSocketFactory
{
    /**
     * Made on the first getDefault call and reused afterwards; the synchronized getDefault guards
     * it.
     */
    private static NoAuthSSLSocketFactory defaultFactory;

    private final SSLSocketFactory delegate;

    public NoAuthSSLSocketFactory()
    {
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the platform pick its default source.
            context.init(null, new TrustManager[] {new AcceptAllTrustManager()}, null);
            delegate = context.getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            // GeneralSecurityException is checked; wrapping it unchecked lets the constructor, and
            // so getDefault, be called without a throws clause.
            throw new IllegalStateException("Cannot set up TLS: " + e.getMessage(), e);
        }
    }

    /**
     * Declared to return the SocketFactory base type, the same form as SocketFactory.getDefault.
     */
    public static synchronized SocketFactory getDefault()
    {
        if (defaultFactory == null)
            defaultFactory = new NoAuthSSLSocketFactory();
        return defaultFactory;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    /**
     * Returns an unconnected socket that the caller connects later.
     */
    @Override
    public Socket createSocket() throws IOException
    {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * Both check methods return without throwing, so every chain passes.
     */
    private static class AcceptAllTrustManager implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            // The X509TrustManager contract asks for a non-null array, so an empty one is returned
            // rather than null.
            return new X509Certificate[0];
        }
    }
}
