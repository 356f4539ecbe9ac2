package com.callazo.green.core.comm.connection;

/**
 * A connection that waits for calls on a modem: its serial port can be borrowed by a dial-out
 * connection ({@link #stealPort}) and is given back afterwards ({@link #listenForDialIn}).
 */
public interface IDialInConnection
{
    /** Gives up the modem port to a dial-out connection. */
    void stealPort();

    /** Takes the modem port again and waits for calls. */
    void listenForDialIn();
}
