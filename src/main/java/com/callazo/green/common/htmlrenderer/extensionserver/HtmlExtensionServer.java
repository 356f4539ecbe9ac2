/*
 * Holds a single static HttpServer, created on the first createServer call and bound to loopback.
 * Binding starts at 8090 and moves up one port per failure, up to ten attempts. Three contexts are
 * registered, each served by an ExtensionBasedHttpHandler rooted in the matching subdirectory of
 * the root. getExtensionServerPort reports the bound port, or -1 when no server exists. If binding
 * fails, the instance stays null, so a later createServer call tries again.
 */
package com.callazo.green.common.htmlrenderer.extensionserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;

/**
 * Singleton class. Creates the http webserver for extensions(like builtin, addon and webapp).
 */
public class HtmlExtensionServer {

    private static final int MAX_ATTEMPTS = 10;
    private static final int SERVER_PORT = 8090;

    private static final String builtinsDirPath = "/bin/builtins";
    private static final String addonsDirPath = "/addons";
    private static final String webappsDirPath = "/webserver/webapps";

    private static HttpServerFactory httpServerFactory = new HttpServerFactory();
    private static HttpHandlerFactory httpHandlerFactory = new HttpHandlerFactory();
    private static HttpServer httpServerInstance = null;

    private HtmlExtensionServer() {
    }

    public static HttpServer createServer(File rootDirectory) {

        if (httpServerInstance == null) {
            createServerInstance(rootDirectory);
        }

        return httpServerInstance;
    }

    private static void createServerInstance(File rootDirectory) {
        // If 8090 is busy and 8091 is free, the server binds to 8091.
        httpServerInstance = startServerOnValidPort(SERVER_PORT);
        if (httpServerInstance == null) {
            return;
        }

        // new File(parent, child) resolves the leading-slash paths under rootDirectory, so
        // "/addons" becomes rootDirectory/addons.
        File builtinsDirectory = new File(rootDirectory,builtinsDirPath);
        File addonsDirectory = new File(rootDirectory,addonsDirPath);
        File webappsDirectory = new File(rootDirectory,webappsDirPath);

        httpServerInstance.createContext(builtinsDirPath, httpHandlerFactory.createExtensionHttpHandler(builtinsDirectory,ExtensionType.BUILTIN));
        httpServerInstance.createContext(addonsDirPath, httpHandlerFactory.createExtensionHttpHandler(addonsDirectory,ExtensionType.ADDON));
        httpServerInstance.createContext(webappsDirPath, httpHandlerFactory.createExtensionHttpHandler(webappsDirectory,ExtensionType.WEBAPP));

        // Contexts are registered before start, so no request arrives while no handler is mapped.
        httpServerInstance.start();

    }

    private static HttpServer startServerOnValidPort(int port) {
        int numberOfAttempts = 0;

        // try successive ports until one is free or the attempts run out
        while (true) {
            try {
                return httpServerFactory.create(port);
            } catch (IOException e) {
                port++;
                numberOfAttempts++;
                // After ten failures, on ports 8090 through 8099, no server is created.
                if (numberOfAttempts >= MAX_ATTEMPTS)
                    return null;
            }
        }
    }

    public static int getExtensionServerPort() {
        return (httpServerInstance != null ? httpServerInstance.getAddress().getPort() : -1);
    }


}
