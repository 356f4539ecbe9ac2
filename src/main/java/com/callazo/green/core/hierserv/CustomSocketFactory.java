/*
 * Axis secure socket factory that ignores its configuration attributes and hands every socket
 * request to one shared, static NoAuthSSLSocketFactory.
 */
package com.callazo.green.core.hierserv;

import java.net.Socket;
import java.util.Hashtable;

import org.apache.axis.components.net.BooleanHolder;
import org.apache.axis.components.net.SecureSocketFactory;

public class CustomSocketFactory implements SecureSocketFactory {

    private static final NoAuthSSLSocketFactory myFactory = new NoAuthSSLSocketFactory();

    public CustomSocketFactory(Hashtable attributes) {
    }

    public Socket create(String host, int port, StringBuffer buf, BooleanHolder useFullURL) throws Exception {
        // A port of zero or below falls back to 443; the buffer and full-URL holder are not used.
        return myFactory.createSocket(host, (port > 0) ? port : 443);
    }
}
