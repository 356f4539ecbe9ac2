package com.callazo.green.addonsupport.bacnet;

import org.jetbrains.annotations.NotNull;

/**
 * A common representation of a MAC address, without limitation on the protocol
 * type.
 */
public interface MACAddress {
    /**
     * Raw address bytes. Their length depends on the concrete address type.
     */
    @NotNull
    byte[] getBytes();

    @NotNull
    String asString();

    @Override
    String toString();
}
