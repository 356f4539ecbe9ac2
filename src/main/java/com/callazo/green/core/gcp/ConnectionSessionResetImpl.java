/*
 * Adapts a ConnectionSession to IConnectionSession by forwarding reset to the wrapped session.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.commbase.IConnectionSession;
import com.callazo.green.core.comm.connection.ConnectionSession;

public class ConnectionSessionResetImpl implements IConnectionSession {

    /**
     * Stored as given; a null session only fails when reset is called.
     */
    private ConnectionSession session;

    public ConnectionSessionResetImpl(ConnectionSession session)
    {
        this.session = session;
    }

    public void reset()
    {
        session.reset();
    }
}
