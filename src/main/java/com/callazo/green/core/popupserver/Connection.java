/*
 * Exposes a connected popup client's user id and host address.
 */
package com.callazo.green.core.popupserver;

public interface Connection
{
    public String getUserId();
    
    public String getHostAddress();

    public String toString();
}
