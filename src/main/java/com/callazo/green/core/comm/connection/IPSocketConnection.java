package com.callazo.green.core.comm.connection;

/**
 * A connection that talks over an IP socket, on the local UDP/TCP port given by getPort (e.g. for
 * packet capture filters).
 */
public interface IPSocketConnection
{
    /**
     * The local port, not the remote peer's.
     */
    int getPort();
}
