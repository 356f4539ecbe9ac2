/*
 * DiscoveryException subtype declared by the Discovery methods that take device addresses; it
 * takes a message only.
 */
package com.callazo.green.discovery.bacnet;

public class InvalidDeviceAddressException extends DiscoveryException
{
    public InvalidDeviceAddressException(String msg)
    {
        super(msg);
    }
}
