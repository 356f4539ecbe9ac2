package com.callazo.green.update.wrapper;

import java.io.IOException;

/**
 * Launching and logging services the update code borrows from the monitored launcher.
 */
public interface MonitoredLauncherWrapper
{
    /**
     * Runs "java -jar programName" in a child JVM and waits for it.
     * @return the exit code of the child
     */
    int execVMForJar(String programName, String vmArgs, String programArgs, StringBuffer errorMessage, StringBuffer standardError) throws IOException, InterruptedException;

    /**
     * UpdateInfoFile uses the variant with a Throwable when a read fails.
     */
    void logError(String message);

    void logError(String message, Throwable throwable);

    /**
     * Informational messages go to standard output unless an implementation routes them elsewhere.
     */
    default void logInfo(String message)
    {
        System.out.println(message);
    }
}
