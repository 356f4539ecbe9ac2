package com.callazo.green.comm.bacnetsc.api;

import com.callazo.green.addonsupport.bacnet.api.connection.DataLink;
import com.callazo.green.comm.bacnetsc.datalink.SCDatalink;
import com.callazo.green.comm.bacnetsc.impl.SCDatalinkBuilderImpl;
import com.callazo.green.comm.bacnetsc.impl.SCManagerImpl;

/**
 * Factory for handling BACnet Secure Connect.
 */
public final class SCFactory {
    /**
     * Get a DataLink Builder that is used to configure and connect to a BACnet/SC hub
     *
     * @return an {@link SCDatalinkBuilder}
     */
    public static SCDatalinkBuilder datalinkBuilder() {
        // Each call returns a new builder, so settings are never shared between builders.
        return new SCDatalinkBuilderImpl();
    }

    /**
     * Get an SC manager to manage active SC connections
     *
     * @param dataLink the existing connection created from the {@link SCDatalinkBuilder}
     * @return an {@link SCManager} that can be used to manage the SC connections
     */
    public static SCManager getSCManager(DataLink dataLink) {
        // The cast requires a DataLink that was built by SCDatalinkBuilder. Any other DataLink
        // implementation throws ClassCastException. Each call makes a new manager that wraps the
        // same link.
        return new SCManagerImpl((SCDatalink)dataLink);
    }
}
