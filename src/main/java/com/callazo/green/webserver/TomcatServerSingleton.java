package com.callazo.green.webserver;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the single {@link TomcatServer} instance, obtained from the application context.
 */
public class TomcatServerSingleton {
    private static final AtomicReference<TomcatServer> serverRef = new AtomicReference<>();

    private TomcatServerSingleton() {
    }

    /**
     * Create the TomcatServer instance and store it as the singleton.
     *
     * @param webserverSettings          Webserver settings
     * @param addOnsDir                  the add-ons directory
     * @param systemDirectory            the system directory
     * @param autoReloadInternalWebapps  whether internal webapps are reloaded automatically
     * @return a new TomcatServer instance.
     */
    @NotNull
    public static TomcatServer init(WebserverSettingsManager webserverSettings, File addOnsDir, File systemDirectory, boolean autoReloadInternalWebapps) {
        // Each call builds a new bean and replaces any earlier instance, so calling init twice
        // leaves get returning the newer server.
        serverRef.set(ApplicationContextFactory.getBean(TomcatServer.class, "tomcatServer", new Object[]{webserverSettings, addOnsDir, systemDirectory, autoReloadInternalWebapps}));
        // This reads the reference again rather than keeping the created bean, so a concurrent
        // init could make this return the other caller's server.
        return serverRef.get();
    }

    /**
     * Lookup and return the TomcatServer instance if it exists. 
     *
     * @return the desired {@link TomcatServer} instance or null if none exists.
     */
    @Nullable
    public static TomcatServer get() {
        // Returns null until init has run.
        return serverRef.get();
    }
}
