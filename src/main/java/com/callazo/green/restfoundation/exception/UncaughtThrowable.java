/*
 * Catch-all mapper for any Throwable that has no more specific mapper. A throwable that is both a
 * CodedException and an ExceptionMapper builds its own response. Anything else becomes a 500 JSON
 * error whose messages are the exception text and a retry hint. That error also carries the
 * request time, FULL_VERSION and request URL, as CommonExceptionWrapperHelper does.
 */
package com.callazo.green.restfoundation.exception;

import com.callazo.green.restfoundation.context.RestContext;
import com.callazo.green.restfoundation.jsonutil.JsonResponseUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class UncaughtThrowable extends java.lang.Throwable implements CodedException, ExceptionMapper<Throwable> {

    @Context
    Application application;
    
    @Context
    RestContext restContext;

    @Context
    HttpServletRequest servletRequest;

    private static final long serialVersionUID = 1L;
    private final List<String> messages = new ArrayList<String>();
    public static final String SUFFIX = " Please try again !!";


    @SuppressWarnings("unchecked")
	@Override
    public Response toResponse(final Throwable exception)
    {
        // Both checks must hold, because the cast to ExceptionMapper would fail for a
        // CodedException that cannot map itself.
        if(exception instanceof CodedException&& exception instanceof ExceptionMapper)
        {
            return ((ExceptionMapper<Throwable>) exception).toResponse(exception);
        }

        final long payloadRequestDate = (Long) restContext.get("Payload-Request-Date");
        final String payloadFullVersion = (String) application.getProperties().get("FULL_VERSION");
        final List<String> responseMessages;
        // The messages field lives on the mapper instance, which can serve concurrent requests, so
        // it is rebuilt under a lock and the response uses a copy. For a message "boom" the copy
        // is ["boom", " Please try again !!"], and a null message is added as null.
        synchronized (messages) {
            messages.clear();
            messages.add(exception.getMessage());
            messages.add(SUFFIX);
            responseMessages = new ArrayList<String>(messages);
        }

		return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        		.entity(JsonResponseUtil.createJsonErrorResponse(getStatus(), responseMessages, 
        				payloadFullVersion, new Date(payloadRequestDate), servletRequest.getRequestURL().toString()))
        		.type("application/json").build();
    }

    @Override
    public Response.Status getStatus() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

    @Override
    public List<String> getMessages() {
        return messages;
    }

}
