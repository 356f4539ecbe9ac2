package com.callazo.green.common.htmlrenderer.server;

import com.callazo.green.common.htmlrenderer.io.FileOperator;
import com.callazo.green.common.htmlrenderer.server.phantomjs.PhantomJsServer;
import com.callazo.green.common.htmlrenderer.server.phantomjs.PhantomJsServerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Class manages a server:
 *
 * - server launch
 * - re-launch server if not available
 * - send request to launched server
 *
 */
public class ServerManager {

    private static final String serverUrl = "http://localhost";

    // A string containing the path to the launch script relative to the jar
    private final String SERVER_SCRIPT_PATH_RELATIVE_TO_JAR = "server/phantomjs/webserver.js";

    private ServerConnection serverConnection;
    private boolean isServerAvailable = false;
    private boolean isServerStartInProgress = false;
    /**
     * Reset to true after each successful start, so one relaunch is allowed per outage.
     */
    private boolean shouldRetryServerLaunch = true; // server launch is retried once
    private String pathToExtractedScriptFile = null;

    public ServerManager()
    {
        launchServer();
    }

    /**
     * Launches the server.
     */
    private void launchServer() {
        // The guard blocks overlapping starts; relaunchServer clears it before calling again.
        if (!isServerStartInProgress) {
            isServerStartInProgress = true;
            int serverPort = startServerAndGetPort();
            updateServerConnectionManager(serverPort);
            checkIfServerIsAvailable();
        }
    }

    /**
     * Re-launches server once if the first server launch attempt has failed.
     */
    private void relaunchServer() {
        if (shouldRetryServerLaunch) {
            log("Could not connect to preview server. Trying to relaunch the preview server...");
            shouldRetryServerLaunch = false;
            isServerStartInProgress = false;
            launchServer();
        }
    }

    /**
     * Starts the server and returns server port number.
     */
    private int startServerAndGetPort() {
        // pathToExtractedScriptFile stays as it was if extraction fails, so the server may get a
        // stale or null path.
        extractServerScript();
        PhantomJsServerFactory phantomJsFactory = new PhantomJsServerFactory();
        PhantomJsServer phantomJsServer = phantomJsFactory.createWebServer(pathToExtractedScriptFile);
        phantomJsServer.startWebServer();
        return phantomJsServer.getPort();
    }

    /**
     * Updates server connection with current port. Creates server connection if no connection was established previously.
     * @param serverPort Current server port as integer.
     */
    private void updateServerConnectionManager(int serverPort){
        if (serverConnection == null) {
            serverConnection = new ServerConnection(serverUrl, serverPort);
        }else {
            serverConnection.updateServerPort(serverPort);
        }
    }

    /**
     * Periodically tests the connection and relaunches the server if it is no longer reachable.
     */
    private void keepServerAlive() {
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        // Runs on its own scheduler thread, so the flags it writes are shared with the caller
        // threads without synchronization.
        Runnable periodicTask = new Runnable() {
            @Override
            public void run() {
                isServerAvailable = serverConnection.testConnection();
                if (!isServerAvailable) {
                    // The health check stops after the first failure; a successful relaunch starts
                    // a new one via checkIfServerIsAvailable.
                    scheduler.shutdown();
                    relaunchServer();
                }
            }
        };

        long initialDelayInSeconds = 60L;
        long pingIntervalInSeconds = 300L;
        scheduler.scheduleWithFixedDelay(periodicTask, initialDelayInSeconds, pingIntervalInSeconds, TimeUnit.SECONDS);
    }

    /**
     * Checks if a connection to the server adress could be established.
     */
    private void checkIfServerIsAvailable() {
        // Polls every 2 s from 2 s and gives up at 16 s, so about eight checks before the timeout
        // task decides.
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

        Runnable periodicTask = new Runnable() {
            @Override
            public void run() {
                isServerAvailable = serverConnection.testConnection();
                if (isServerAvailable) {
                    log("Preview server started");
                    shouldRetryServerLaunch = true;
                    keepServerAlive();
                    scheduler.shutdown();
                    // The script is deleted only after the server answers, because the process
                    // reads it at startup.
                    deleteServerScript();
                }
            }
        };

        long initialDelayInSeconds = 2L;
        long pingIntervalInSeconds = 2L;
        scheduler.scheduleWithFixedDelay(periodicTask, initialDelayInSeconds, pingIntervalInSeconds, TimeUnit.SECONDS);

        // schedule a task that will run after MAX_WAIT_DURATION_IN_SECONDS seconds to re-launch the server if necessary
        long MAX_WAIT_DURATION_IN_SECONDS = 16;
        // Shares the polling scheduler, so shutdown here also ends the polling; with no relaunch
        // left, the script is removed.
        scheduler.schedule(new Runnable(){
            @Override
            public void run() {
                scheduler.shutdown();
                if (!isServerAvailable) {
                    if (shouldRetryServerLaunch) {
                        relaunchServer();
                    } else {
                        log("Preview Server could not be started after relaunch attempt");
                        deleteServerScript();
                    }
                }
            }
        }, MAX_WAIT_DURATION_IN_SECONDS, TimeUnit.SECONDS);
    }


    public boolean isServerAvailable(){
        return isServerAvailable;
    }

    /**
     * Sends request to the server.
     * @param request The request in string format.
     * @return The result of the request in string format.
     * @throws ServerNotAvailableException If the server is not available.
     */
    public String sendRequest(@NotNull String request) throws ServerNotAvailableException{
        String response = "";
        try {
            response = serverConnection.sendRequest(request);
        } catch (IOException e) {
            // Any I/O failure, including a dropped connection on a live server, triggers the
            // one-time relaunch.
            relaunchServer();
            throw new ServerNotAvailableException();
        }
        return response;
    }

    /**
     * Extracts the server script from the jar into the temp folder.
     */
    private void extractServerScript() {
        String tempScriptPath = null;
        boolean extractedFile = false;
        try {
            // Assumes the class is loaded from a jar file; otherwise JarFile fails and extraction
            // is skipped.
            String jarPath = new File(ServerManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            final JarFile jar = new JarFile(jarPath);
            final JarEntry jarredScript = jar.getJarEntry(SERVER_SCRIPT_PATH_RELATIVE_TO_JAR);

            // The temp file is created before copying so its path can be deleted if the copy
            // fails.
            final File tempScriptFile = File.createTempFile("webserver", null);
            tempScriptPath = tempScriptFile.getAbsolutePath();

            extractedFile = FileOperator.copyJarEntryToFile(jar, jarredScript, tempScriptFile);
        } catch (RuntimeException|IOException|URISyntaxException e){
            e.printStackTrace();
        }

        if (extractedFile){
            pathToExtractedScriptFile = tempScriptPath;
        } else {
            FileOperator.deleteFile(tempScriptPath);
        }
    }

    /**
     * Deletes the extracted server script and sets the path to the file to null.
     */
    private void deleteServerScript(){
        FileOperator.deleteFile(pathToExtractedScriptFile);
        pathToExtractedScriptFile = null;
    }

    private void log(String message)
    {
        System.out.println(message);
    }
}
