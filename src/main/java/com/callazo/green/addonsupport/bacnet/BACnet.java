package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.addonsupport.bacnet.impl.BACnetImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point of the add-on BACnet API. Callers obtain an instance through getBACnet and work with
 * connections from there.
 */
public abstract class BACnet {

    /**
     * Returns a BACnet instance.
     *
     * @return A new BACnet instance of the site remote implementation
     */
    @NotNull
    public static BACnet getBACnet() {
        // Each call builds a fresh BACnetImpl. Nothing is cached or shared here, so two calls
        // return two distinct instances.
        return new BACnetImpl();
    }

    /**
     * Returns a list of all connections for which a {@link BACnetAccess} instance can be retrieved.
     *
     * Incorrectly configured connections are not included in the returned list.
     * See Solo Help "BACnet AddOn component configuration" section "Adding a site profile or device name for BACnet access".
     *
     * @return List of {@link BACnetConnection}s. Can be empty, but never {@code null}.
     * @see #lookup(String)
     */
    @NotNull
    public abstract List<BACnetConnection> getConnections();

    /**
     * Returns the default {@link BACnetConnection}.
     *
     * See Solo Help "BACnet AddOn component configuration" section "Adding a site profile or device name for BACnet access".
     *
     * @return The default connection, never {@code null}.
     * @throws ConnectionLookupException  If no default connection can be determined.
     * @see #lookup(String)
     */
    @NotNull
    public abstract BACnetConnection getDefaultConnection() throws ConnectionLookupException;

    /**
     * Retrieve the {@link BACnetConnection} indicated by the <code>lookupString</code>.
     * The following <code>lookupStrings</code> are valid:
     * <ul>
     *     <li>{@code "default"} The default connection</li>
     *     <li>A connection name as it appears in the component configuration</li>
     *     <li>A device config name. This means only devices for which a {@link BACnetAccess} instance can be retrieved, can be looked up.</li>
     * </ul>
     *
     * @param lookupString The <code>lookupString</code> to look up the connection. Must be a <code>default</code>,
     * connection, or device. Must not be <code>null</code>.
     * @return The {@link BACnetConnection} instance.
     * @throws ConnectionLookupException if the connection indicated by the <code>lookupString</code> is missing or could not be found.
     * @see BACnetConnection#getLookupString()
     */
    @NotNull
    public abstract BACnetConnection lookup(@NotNull String lookupString) throws ConnectionLookupException;
}
