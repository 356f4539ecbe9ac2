package com.callazo.green.common.htmlrenderer.server.phantomjs;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;

/**
 *
 * A factory class to retrieve the operating system specific implementation of PhantomJsServer
 */

public class PhantomJsServerFactory {

    /**
     * Factory method for creating OS specific server
     * @param scriptPath The path to the script that launches the server
     * @return The server implementation for the current OS
     * @throws RuntimeException if OS is not supported
     */
    public PhantomJsServer createWebServer(@NotNull String scriptPath) {
        // Only Windows and Linux are handled; other systems throw, which aborts the server launch.
        if (SystemUtils.IS_OS_WINDOWS) {
            return new PhantomJsServerWindows(scriptPath);
        } else if (SystemUtils.IS_OS_LINUX) {
            return new PhantomJsServerLinux(scriptPath);
        } else {
            throw new RuntimeException("Unsupported OS. Preview Server could not be started");
        }
    }

}
