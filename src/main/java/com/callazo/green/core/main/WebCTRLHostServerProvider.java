/*
 * Provides the host system's BACnet connections to add-ons through one shared instance. It wraps
 * each core connection that supports direct access and picks a default connection from those
 * wrappers. It sends connect and disconnect events to registered listeners. For add-on callbacks
 * it sets up a class loader switch and slow-callback logging, and it identifies the calling add-on
 * by the thread's context class loader.
 */
package com.callazo.green.core.main;

import com.callazo.green.addonsupport.bacnet.ConnectionLookupException;
import com.callazo.green.addonsupport.bacnet.api.BACnetServer;
import com.callazo.green.addonsupport.bacnet.api.HostServerProvider;
import com.callazo.green.addonsupport.bacnet.api.HostServerUser;
import com.callazo.green.addonsupport.bacnet.api.connection.Connection;
import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.common.CallbackLogger;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.impl.loader.ClassLoaderContextSwitcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public class WebCTRLHostServerProvider implements HostServerProvider
{
    /**
     * A copy-on-write list lets listeners be added while a notification is going through the list,
     * without a ConcurrentModificationException.
     */
    private final List<BiConsumer<com.callazo.green.addonsupport.bacnet.api.connection.Connection, BACnetServer>> listeners
            = new CopyOnWriteArrayList<>();

    /**
     * The private constructor makes this the only instance; callers get it through getProvider().
     */
    private final static WebCTRLHostServerProvider instance = new WebCTRLHostServerProvider();

    public static WebCTRLHostServerProvider getProvider()
    {
        return instance;
    }

    private WebCTRLHostServerProvider()
    {
    }

    public void notifyConnected(WebCTRLAddOnConnection connection, BACnetServer server)
    {
        listeners.forEach(listener -> listener.accept(connection, server));
    }

    public void notifyDisconnected(WebCTRLAddOnConnection connection)
    {
        // A null server tells listeners the connection went down; a null connection sends no
        // event.
        if (connection != null)
            listeners.forEach(listener -> listener.accept(connection, null));
    }

    @Override
    public void addServerListener(BiConsumer<Connection, BACnetServer> listener)
    {
        listeners.add(listener);
    }

    @Override
    public Connection getDefaultConnection() throws ConnectionLookupException
    {
        // The cast holds because getConnections builds only WebCTRLAddOnConnection objects.
        for (Connection conn : getConnections())
        {
            WebCTRLAddOnConnection wcConn = (WebCTRLAddOnConnection) conn;
            // The first default-type connection that is not STOPPED wins, even if it is only
            // CONNECTING or NOT_CONNECTED. Rnet connections are never chosen.
            if (wcConn.isDefaultType() && wcConn.getState() != ConnectionBase.State.STOPPED)
                return conn;
        }
        throw new ConnectionLookupException("No connections/Servers available.");
    }

    @Override
    public List<Connection> getConnections()
    {
        // Each call builds new wrappers, so callers rely on path-based equality rather than object
        // identity to match connections across calls.
        return ConnectionManager.getConnections().stream()
                .filter(this::isValidApiConnectionType)
                .map(WebCTRLAddOnConnection::new)
                .collect(Collectors.toList());
    }

    private boolean isValidApiConnectionType(com.callazo.green.core.comm.connection.Connection connection)
    {
        return connection.getType().supportsDirectAccess();
    }

    @Override
    public HostServerProvider.SwitcherAndLogger createClassLoaderSwitcherAndCallbackLogger
            (Object callback, long maxCallbackTime)
    {
        // The logger gets the allowed callback time, and close() checks the callback against it.
        final CallbackLogger callbackLogger = new CallbackLogger(maxCallbackTime);
        final ClassLoaderContextSwitcher contextSwitcher = new ClassLoaderContextSwitcher(callback);

        return new HostServerProvider.SwitcherAndLogger()
        {
            @Override
            public void onError(String message, Throwable exception)
            {
                callbackLogger.logFault(message, exception);
            }

            @Override
            public void close()
            {
                // The slow-execution check runs before the class loader switch is undone.
                callbackLogger.testAndLogSlowExecution(callback);
                contextSwitcher.close();
            }
        };
    }

    @Override
    public HostServerUser determineHostServerUser()
    {
        return new WebCTRLHostServerUser();
    }

    private static class WebCTRLHostServerUser implements HostServerUser
    {
        /**
         * The extension is found from the thread that creates this user, so
         * determineHostServerUser must be called on the add-on's own context class loader.
         */
        final Extension extension = ExtensionManager.determineExtension(Thread.currentThread().getContextClassLoader());

        @Override
        public void register(AutoCloseable autoCloseable)
        {
            extension.registerAutoClosable(autoCloseable);
        }

        @Override
        public int hashCode()
        {
            // Equality and hashing follow the extension, so two users created for the same
            // extension compare equal.
            return extension.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            WebCTRLHostServerUser that = (WebCTRLHostServerUser) obj;
            return extension.equals(that.extension);
        }
    }
}
