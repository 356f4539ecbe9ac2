/*
 * Holding state for a host whose discovery reported an error. It stays put while the connection
 * keeps reporting the same host, and once a host is known it skips the query while network
 * activity is busy. A changed or missing host is recorded in lastHost and sends the machine to
 * not-connected, from where a configured host is looked up again. Access denial leads to disabled,
 * and other CJException failures lead to not-connected.
 */
package com.callazo.green.fieldassistant.rnetlistener;

import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.commbase.api.CommRnetLocalAccessDeniedException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.download.impl.NetworkStatus;

public class RnetUnsupportedState implements RnetState
{
    private final static CJTrace trace = new CJTrace(RnetUnsupportedState.class);
    private RnetListener listener;
    /**
     * Kept apart from the connected state's lastHost. It is null at first, so the first tick in
     * this state records the host and leaves for not-connected; only a later return with the same
     * host makes it stay.
     */
    private RnetHost lastHost;

    public RnetUnsupportedState(RnetListener listener)
    {
        this.listener = listener;
    }

    @Override
    public RnetState getNextState()
    {
        BACnetRnetConnection connection = listener.getRnetConnection();

        if (connection != null)
        {
            try
            {
                // Skip the check while the network is busy
                if( (lastHost != null) && (new NetworkStatus().isAnythingBusy()) ){
                	if (trace.detail)
                        trace.info("Not checking connection, Rnet Host is busy");
                	return this;
                } else {
	                RnetHost host = RnetUtility.rnetHost(connection);
	                // Unlike the connected state, an unchanged host gets no device or access
	                // re-check here.
	                if (host != null && host.equals(lastHost))
	                {
	                	if (trace.verbose)
	                		trace.info("Connection has not changed from " + host);
	                	return this;
	                	
	                } else {
	                    if (trace.detail)
	                    	trace.info("Connection has changed to " + host);
		                // Update the current host
		                lastHost = host;
	                }
                }
            } catch (CommRnetLocalAccessDeniedException e)
            {
                if (trace.verbose)
                    trace.info("Rnet access denied: changing state to RnetDisabledState. " + e.getMessage());
                return listener.disabledState;
            } catch (CJException e)
            {
                if (trace.detail)
                    trace.info("Failed to find a connection to " + lastHost, e);
            }
        }
        // Reached when there is no connection, when the host changed or is missing, or after a
        // CJException other than access denial.
        return listener.notConnectedState;
    }

    @Override
    public States toState()
    {
    	// Traces on every call while verbose tracing is on.
    	if (trace.verbose)
    		trace.info("returning unsupported state");
        return States.UNSUPPORTED;
    }
}
