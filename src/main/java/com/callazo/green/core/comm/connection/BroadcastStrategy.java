package com.callazo.green.core.comm.connection;

import com.callazo.green.commbase.Address;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

/**
 * Decides how a BACnet IP connection reaches its broadcast domain, either locally or through
 * foreign device registration.
 */
public interface BroadcastStrategy
{
    /**
     * Set up this strategy with the given connection node.  This will allow the Broadcast Strategy to
     * hook into the foreign device registration settings.
     *
     * @param connectionNode The connection node.
     * @throws ConnectionException If setup fails
     */
    void setup(CoreNode connectionNode) throws ConnectionException;

    /**
     * Register the given connection with this strategy.
     *
     * @param connection The connection we're dealing with.
     * @throws CJException If registration fails.
     */
    void register(BACnetIPConnectionBase connection) throws CJException;

    /**
     * Allow the strategy developer to unregister from a BMS.
     *
     * @param connection The BACnet IP connection
     */
    void unregister(BACnetIPConnectionBase connection);

    /**
     * Return the address that this strategy uses.
     *
     * @return The current address.
     */
    Address getCurrentAddress();

    /**
     * Return the hostname from the currently-established address.
     *
     * @return A string naming the current host.
     */
    String getCurrentHostName();

    /**
     * Is the strategy capable of foreign registration?
     *
     * @return true if the strategy is capable of FDR, false otherwise.
     */
    default boolean supportsForeignRegistration()
    {
        // Strategies have to opt in to foreign registration explicitly.
        return false;
    }
}
