package com.callazo.green.common.htmlrenderer.extensionserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class HttpServerFactory {
    public HttpServer create(int port) throws IOException {
        // Binds only to loopback, so the server is reachable only from this machine.
        InetSocketAddress addrLocal = new InetSocketAddress("127.0.0.1", port);
        // Backlog of 1 limits the number of pending connections queued.
        return HttpServer.create(addrLocal, 1);
    }
}
