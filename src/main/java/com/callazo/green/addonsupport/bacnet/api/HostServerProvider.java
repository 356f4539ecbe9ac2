package com.callazo.green.addonsupport.bacnet.api;

import com.callazo.green.addonsupport.bacnet.ConnectionLookupException;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Provides the HostServer with a few details about the attached BACnet connections
 */
public interface HostServerProvider {
    /**
     * Registers a listener that is informed when a new bacnet server is created on a connection.
     * @param listener the listener to receive callback for events of a new bacnet server on the bacnet connection.
     */
    void addServerListener(BiConsumer<Connection, BACnetServer> listener);

    /**
     * Returns the default connection to be used for the HostServer
     *
     * @return the configured default connection
     * @throws ConnectionLookupException if the default connection cannot be found or doesn't exist
     */
    Connection getDefaultConnection() throws ConnectionLookupException;

    /**
     * Returns a list of this systems available connections
     *
     * @return a list of available connections for the host server to become their host server
     */
    List<Connection> getConnections();

    /**
     * Determines the intended host server user, creates a new HostServerUser for later requests
     *
     * @return A new host server user
     */
    HostServerUser determineHostServerUser();

    /**
     * Gets a ClassLoaderSwitcherAndCallbackLogger that switches out the thread classloader to the appropriate one.
     * <p>
     * The default implementation does nothing.
     *
     * @param  callback Object to be used for monitoring the success/failure of the Callable execution.
     * @return ClassLoaderSwitcherAndCallbackLogger to be used for throwable caught
     */
    default SwitcherAndLogger createClassLoaderSwitcherAndCallbackLogger(Object callback) {
        // Delegates with a five second callback limit; implementations that override only the
        // two-argument form still get this default.
        return createClassLoaderSwitcherAndCallbackLogger(callback, 5000L);
    }

    /**
     * Gets a ClassLoaderSwitcherAndCallbackLogger that switches out the thread classloader to the appropriate one.
     * <p>
     * The default implementation does nothing.
     *
     * @param  callback Object to be used for monitoring the success/failure of the Callable execution.
     * @param  maxCallbackTime maximum time in millisecond for callback.
     * @return ClassLoaderSwitcherAndCallbackLogger to be used for throwable caught
     */
    default SwitcherAndLogger createClassLoaderSwitcherAndCallbackLogger(Object callback, long maxCallbackTime) {
        // The default switcher does nothing, so try-with-resources around a callback works even
        // when no class loader needs switching.
        return new SwitcherAndLogger() {
            @Override
            public void onError(String message, Throwable t) {
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Narrows close() to throw no checked exception, so callers can use it in try-with-resources
     * without a catch.
     */
    interface SwitcherAndLogger extends AutoCloseable {
        void onError(String msg, Throwable t);
        @Override
        void close();
    }
}
