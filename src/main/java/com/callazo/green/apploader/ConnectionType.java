/*
 * Lists four connection kinds, each paired with a display label that getDisplay returns.
 */
package com.callazo.green.apploader;

public enum ConnectionType
{
    RNET("Rnet"),
    IP("IP"),
    IPV6("IPv6"),
    SERVICE_PORT("Service Port");

    private String display;

    private ConnectionType(String display)
    {
        this.display = display;
    }

    public String getDisplay()
    {
        return display;
    }
}
