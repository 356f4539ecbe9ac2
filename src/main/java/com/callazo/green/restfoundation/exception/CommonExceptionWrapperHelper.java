/*
 * Shared base for the exception mappers. It builds a JSON error response from a status and a
 * message, adding the request start time from RestContext, the FULL_VERSION application property
 * and the request URL.
 */
package com.callazo.green.restfoundation.exception;

import com.callazo.green.restfoundation.context.RestContext;
import com.callazo.green.restfoundation.jsonutil.JsonResponseUtil;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class CommonExceptionWrapperHelper
{
    @Context  
    Application application;

    @Context
    RestContext restContext;

    @Context
    HttpServletRequest servletRequest;

    @SuppressWarnings("unchecked")
	protected Response createResponse(final Response.Status status, final String message)
    {
        // Unboxing to long needs Payload-Request-Date to be present, which RestContextFactory sets
        // whenever it creates a context.
        final long payloadRequestDate = (Long) restContext.get("Payload-Request-Date");
        final String payloadFullVersion = (String) application.getProperties().get("FULL_VERSION");

        return Response.status(status).entity(JsonResponseUtil.createJsonErrorResponse(status, message, 
        		payloadFullVersion, new Date(payloadRequestDate), servletRequest.getRequestURL().toString())).type("application/json").build();
 
    }

}
