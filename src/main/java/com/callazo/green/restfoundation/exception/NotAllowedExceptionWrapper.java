/*
 * Maps a JAX-RS NotAllowedException to a 405 JSON error response, built by the shared helper from
 * the exception's message.
 */
package com.callazo.green.restfoundation.exception;

import javax.ws.rs.NotAllowedException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotAllowedExceptionWrapper extends CommonExceptionWrapperHelper implements ExceptionMapper<NotAllowedException>
{
    @Override
    public Response toResponse(NotAllowedException e)
    {
        return createResponse(Response.Status.METHOD_NOT_ALLOWED, e.getMessage());
    }
}
