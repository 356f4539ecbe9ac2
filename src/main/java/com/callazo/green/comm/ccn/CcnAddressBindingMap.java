package com.callazo.green.comm.ccn;

import java.util.List;

/**
 * The address bindings of a CCN/IP connection, keyed by element number: this server's own
 * binding, the gateway's, and those of the other stations learned from the gateway.
 */
public interface CcnAddressBindingMap
{
    /**
     * Returns the binding for the element number, or null if there is none.
     */
    CcnAddressBinding getBinding(byte element);

    /**
     * Adds or replaces the binding for its element number.
     */
    void addBinding(CcnAddressBinding binding);

    /**
     * Returns a copy of all bindings.
     */
    List<CcnAddressBinding> getBindings();

    /**
     * Sets this server's own binding; it is also kept under its element number.
     */
    void setServer(CcnAddressBinding binding);

    /**
     * Returns the binding last given to setServer.
     */
    CcnAddressBinding getServer();

    /**
     * Sets the gateway's binding; it is also kept under its element number.
     */
    void setGateway(CcnAddressBinding binding);

    /**
     * Returns the binding last given to setGateway.
     */
    CcnAddressBinding getGateway();

    /**
     * Returns this server's own element number.
     */
    byte getServerElement();
}
