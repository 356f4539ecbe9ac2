/*
 * Starts the renderer on Linux. It picks a free port and runs the 32- or 64-bit executable from
 * the renderer folder with the script path, host and port. A shutdown hook destroys the child
 * process when the JVM exits.
 */
package com.callazo.green.common.htmlrenderer.server.phantomjs;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Implementation of PhantomJsServer for Linux OS
 */

public class PhantomJsServerLinux extends PhantomJsServer {

    public PhantomJsServerLinux(@NotNull String scriptPath) {
        super(scriptPath);
    }

    public String getExecutableFilename() {
        // The suffix follows os.arch, for example "amd64" gives "ViewBuilder-renderer64" and "x86"
        // gives "ViewBuilder-renderer32".
        String extension = isOS64bit() ? "64" : "32";
        return EXECUTABLE_FILENAME + extension;
    }

    private static String getArchitectureType() {
        return System.getProperty("os.arch");
    }

    private static boolean isOS64bit(){
        String architectureType = getArchitectureType();
        // Any os.arch value containing "64" counts as 64-bit.
        return architectureType.indexOf("64") != -1;
    }

    @Override
    public void startPhantom(boolean detachedProcess){ // param detachedProcess unused
        // Locking on the instance keeps concurrent calls on one server from interleaving the port
        // assignment and the launch.
        synchronized(this) {
            try {
                // The port is assigned before launch, so getPort reports it even if starting the
                // process then fails.
                port = getAvailablePort();
                ProcessBuilder processBuilder =
                        new ProcessBuilder(PHANTOM_JS_FOLDER_PATH
                                + File.separator
                                + getExecutableFilename(),
                                scriptPath,
                                "-host", SERVER_HOST,
                                "-port", String.valueOf(port));
                // If the executable cannot be started, the IOException is printed and no shutdown
                // hook is registered.
                final Process phantomJsProcess = processBuilder.start();

                System.out.println(LOG_MESSAGE + port);

                // Start shut down hook to close the child process when we shutdown
                Thread closeChildThread = new Thread() {
                    @Override
                    public void run() {
                        phantomJsProcess.destroy();
                    }
                };
                // The hook runs only on JVM shutdown and stops the child so it does not outlive
                // the application.
                Runtime.getRuntime().addShutdownHook(closeChildThread);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
