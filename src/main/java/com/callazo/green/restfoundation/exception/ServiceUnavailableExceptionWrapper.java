/*
 * Maps a JAX-RS ServiceUnavailableException to a 503 JSON error response, built by the shared
 * helper from the exception's message.
 */
package com.callazo.green.restfoundation.exception;

import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ServiceUnavailableExceptionWrapper extends CommonExceptionWrapperHelper implements ExceptionMapper<ServiceUnavailableException>
{
    @Override
    public Response toResponse(ServiceUnavailableException e)
    {
        return createResponse(Response.Status.SERVICE_UNAVAILABLE, e.getMessage());
    }
}
