/*
 * Polls, once per listener tick, whether the Rnet host seen through the listener's connection is
 * still the same one and still has access, and picks the next state from that. It keeps the
 * previous host in lastHost. A changed host only updates lastHost and falls through to the
 * not-connected state, so this state keeps itself only when the same host is reported on
 * consecutive checks. While a host is known and any network activity is busy, it returns itself
 * without querying. Local access denial leads to the disabled state; other CJException failures
 * lead to not-connected.
 */
package com.callazo.green.fieldassistant.rnetlistener;

import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.commbase.api.CommRnetLocalAccessDeniedException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.discovery.bacnet.InvalidDeviceAddressException;

public class RnetConnectedState implements RnetState
{
    private final static CJTrace trace = new CJTrace(RnetConnectedState.class);
    private RnetListener listener;
    /**
     * Host from the previous check. It is null until the first check, or after a check that found
     * no host, and while null the busy shortcut below is skipped.
     */
    private RnetHost lastHost;

    public RnetConnectedState(RnetListener listener)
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
	                // Asks the connection for its current host; this may throw the access-denied
	                // exception or the general exception caught below.
	                RnetHost host = RnetUtility.rnetHost(connection);
	                // equals against a null lastHost is false, so the first check, and any check
	                // after a host change, takes the else branch.
	                if (host != null && host.equals(lastHost))
	                {
	                    // Same host: make sure the device still has Rnet access
	               	    try {
		                	// Looks the host up as a device through the listener's session; a null
		                	// result is treated the same as a device that still has access.
		                	CoreHWDevice device = DiscoveryUtility.findDevice(host, connection, listener.getSession());
		                	if (device != null && device.isRnetAccessDenied())
		                	{
		                		if(trace.verbose)
		                			trace.info("Device no longer has Rnet access for " + host);
		                		// Losing access on an unchanged host sends the machine back to
		                		// location lookup, which runs the device search again.
		                		return listener.locationLookupState;
		                	}
		                	else
		                	{
		                		if (trace.verbose)
		                			trace.info("Connection has not changed from " + host);
		                		return this;
		                	}
		                } catch (InvalidDeviceAddressException e)
	                    {
	                    	// No valid device details
		                	return listener.deniedState;         
	                    }		                	
	                } else {
	                    // A new or missing host is remembered here, but the method still ends by
	                    // returning not-connected, from which a configured host goes through
	                    // location lookup again.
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
                // Any other failure is only traced; control drops to the not-connected return at
                // the end.
                if (trace.detail)
                    trace.info("Failed to find a connection to " + lastHost, e);
            }
        }
        // Reached when there is no connection, when the host changed or went missing, or after a
        // CJException other than access denial.
        return listener.notConnectedState;
    }

    @Override
    public States toState()
    {
        return States.CONNECTED;
    }
}
