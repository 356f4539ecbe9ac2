/*
 * Default polling state. It asks the listener's connection for the Rnet host and moves to location
 * lookup once a configured host is reported, storing that host on the listener. Local access
 * denial moves to the disabled state. A missing connection or client service, an absent or
 * unconfigured host, or any other CJException keeps the not-connected state. The denied and
 * disabled states reuse this logic unchanged.
 */
package com.callazo.green.fieldassistant.rnetlistener;

import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.commbase.api.CommRnetLocalAccessDeniedException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;

public class RnetNotConnectedState implements RnetState
{
    private final static CJTrace trace = new CJTrace(RnetNotConnectedState.class);
    private RnetListener listener;

    public RnetNotConnectedState(RnetListener listener)
    {
        this.listener = listener;
    }

    @Override
    public RnetState getNextState()
    {
        BACnetRnetConnection connection = listener.getRnetConnection();

        if (connection != null)
        {
            // Without a client service no host query is attempted.
            if (connection.getClientService() != null)
            {
                try
                {
                    RnetHost host = RnetUtility.rnetHost(connection);
                    if (host != null && !host.isUnconfigured())
                    {
                        // We have a host, no longer not connected
                        if (trace.detail)
                            trace.info("Found host " + host + ", Changing state to RnetLocationLookupState");
                        // Location lookup reads this host, so it must be stored before that state
                        // runs.
                        listener.setCurrentHost(host);
                        return listener.locationLookupState;
                    }
                    else 
                    {
                        if (trace.verbose)
                            trace.info("Still in RnetNotConnectedState");
                    }
                } catch (CommRnetLocalAccessDeniedException e)
                {
                    if (trace.verbose)
                        trace.info("Rnet access denied: changing state to RnetDisabledState. " + e.getMessage());
                    return listener.disabledState;
                } catch (CJException e)
                {
                    // connection lost, stay not connected
                    if (trace.verbose)
                        trace.info("Failed to establish connection. Still in RnetNotConnectedState " + e.getMessage());
                }
            }
        }
        // Returns the shared not-connected object even when called from a subclass, so the denied
        // and disabled states give way to not-connected on any tick that finds no configured host.
        return listener.notConnectedState;
    }

    @Override
    public States toState()
    {
        return States.NOT_CONNECTED;
    }
}
