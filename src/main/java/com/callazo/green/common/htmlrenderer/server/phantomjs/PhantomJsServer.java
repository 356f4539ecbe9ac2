/*
 * Holds the shared settings for launching a renderer server process: the executable base name, the
 * folder under the working directory, the host and the chosen port. It also picks a free port.
 * Subclasses implement startPhantom to build and start the actual command.
 */
package com.callazo.green.common.htmlrenderer.server.phantomjs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.jetbrains.annotations.NotNull;

/**
 *
 * An abstract super class for a running instance of a phantomJS server (OS specific)
 */

public abstract class PhantomJsServer {

    static final String EXECUTABLE_FILENAME = "ViewBuilder-renderer";
    /**
     * Resolved from the working directory when each instance is created, for example
     * "<cwd>/resources/viewbuilder/renderer".
     */
    final String PHANTOM_JS_FOLDER_PATH =
            System.getProperty("user.dir") + File.separator
                    + "resources" + File.separator
                    + "viewbuilder" + File.separator + "renderer";

    static final String SERVER_HOST = "127.0.0.1";
    static final String LOG_MESSAGE = "Starting Preview Server on port: ";
    final String scriptPath;
    /**
     * Stays 0 until a subclass's startPhantom assigns it.
     */
    int port = 0;

    public PhantomJsServer(@NotNull String scriptPath) {
        this.scriptPath = scriptPath;
    }

    public int getPort(){
        return port;
    }

    public void startWebServer(){
        // This entry point always requests a non-detached process.
        boolean detachedProcess = false;
        startPhantom(detachedProcess);
    }

    Integer getAvailablePort() throws IOException {
        // Binding to port 0 makes the OS pick a free port. The socket closes on return, so the
        // port is free but not held when it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    abstract void startPhantom(boolean detachedProcess);

}
