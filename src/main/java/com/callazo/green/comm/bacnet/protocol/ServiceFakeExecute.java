/*
 * Answers a service request without doing any work: it throws the BACnet exception it holds, or
 * sends a plain confirmed response when that exception is null.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.commbase.api.CommException;

public class ServiceFakeExecute implements IBACnetServiceExecutor
{
	/**
	 * By default this is an unrecognized-service reject; the second constructor may replace it,
	 * even with null.
	 */
	BACnetException error_to_throw = new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE,null);

	public ServiceFakeExecute(BACnetServicesSupported service)
	{
		super();
		error_to_throw.addInfo("Service (" + service + ") error response. ");
	}

	public ServiceFakeExecute(int serviceNumber, BACnetException ex)
	{
		super();
		error_to_throw = ex;
		if ( error_to_throw != null )
			error_to_throw.addInfo("Service (" + serviceNumber + ") error response. ");
	}

	public void execute(BACnetServer server, BACnetPacket p ) throws CommException
	{
		// With no exception, a reply is sent only when the request expects one, so unconfirmed
		// requests are accepted silently.
		if ( error_to_throw == null && p.getDataExpectingReply() )
			server.confirmed_response(p, (byte) 32 );
		if ( error_to_throw != null )
			throw  error_to_throw;
	}
}
