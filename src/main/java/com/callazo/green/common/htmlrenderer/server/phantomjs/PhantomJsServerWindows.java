/*
 * Starts the renderer on Windows from the ".exe" in the renderer folder on a freshly chosen port.
 * It can run as a child process tied to JVM shutdown, or as a detached process launched through
 * cmd.
 */
package com.callazo.green.common.htmlrenderer.server.phantomjs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Implementation of PhantomJsServer for Windows OS
 */

public class PhantomJsServerWindows extends PhantomJsServer {

    public PhantomJsServerWindows(@NotNull String scriptPath) {
        super(scriptPath);
    }

    public String getExecutableFilename() {
        // Unlike Linux, no architecture suffix is added.
        return EXECUTABLE_FILENAME + ".exe";
    }

    public String getPhantomJsAbsolutePath() {
        return PHANTOM_JS_FOLDER_PATH + File.separator + getExecutableFilename();
    }

    @Override
    public void startPhantom(boolean detachedProcess) {
        synchronized(this) {
            try {
                port = getAvailablePort();
                String phantomJsExecutablePath = getPhantomJsAbsolutePath();
                // The detached branch passes only -port, without -host, and keeps no Process
                // handle or shutdown hook.
                if (detachedProcess)
                {
                    // This callout will return immediately. Server process will run in background
                    // and continue after JVM shutdown
                    Runtime.getRuntime().exec("cmd /c start " +
                            phantomJsExecutablePath + " " +
                            scriptPath + " -port " + port);
                }
                else
                {
                    // Passing arguments as a list keeps each one a separate token, so paths
                    // containing spaces are not split.
                    List<String> command = new ArrayList<String>();
                    command.add(phantomJsExecutablePath);
                    command.add(scriptPath);
                    command.add("-host");
                    command.add(SERVER_HOST);
                    command.add("-port");
                    command.add(String.valueOf(port));

                    // Only this branch keeps the Process, so only here can the shutdown hook
                    // destroy it.
                    ProcessBuilder processBuilder = new ProcessBuilder(command);
                    final Process phantomJsProcess = processBuilder.start();

                    // Start shut down hook to close the child process when we shutdown
                    Thread closeChildThread = new Thread() {
                        @Override
                        public void run() {
                            phantomJsProcess.destroy();
                        }
                    };
                    Runtime.getRuntime().addShutdownHook(closeChildThread);
                }

                // Logged after either branch launches. It is skipped if launching throws.
                System.out.println(LOG_MESSAGE + port);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
