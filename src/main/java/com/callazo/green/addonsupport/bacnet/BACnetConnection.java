package com.callazo.green.addonsupport.bacnet;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a known BACnet connection.
 * It can then be used to retrieve a {@link BACnetAccess} instance.
 * Instances can be retrieved from {@link BACnet#getConnections()}
 *
 */
public interface BACnetConnection {

    /**
     * Returns the name of this connection.
     *
     * @return The Solo connection name, never {@code null}
     */
    @NotNull
    String getName();

    /**
     * Indicates if this connection is currently connected.
     *
     * @return <code>true</code> if this connection is connected, <code>false</code> otherwise
     */
    boolean isConnected();

    /**
     * Returns the lookupString of this connection.
     *
     * @return The connection lookup string, never {@code null}
     */
    @NotNull
    String getLookupString();

    /**
     * Retrieves an instance with BACnet access for this connection.
     * <p>
     * Please refer to the {@link BACnetAccess} for possible operations in the instance.
     *
     * @return The {@link BACnetAccess} instance, never {@code null}
     */
    @NotNull
    BACnetAccess getAccess();
}
