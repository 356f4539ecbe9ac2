/*
 * Maps a JAX-RS NotAcceptableException to a 406 JSON error response, built by the shared helper
 * from the exception's message.
 */
package com.callazo.green.restfoundation.exception;

import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotAcceptableExceptionWrapper extends CommonExceptionWrapperHelper implements ExceptionMapper<NotAcceptableException>
{
    @Override
    public Response toResponse(NotAcceptableException e)
    {
        return createResponse(Response.Status.NOT_ACCEPTABLE, e.getMessage());
    }
}
