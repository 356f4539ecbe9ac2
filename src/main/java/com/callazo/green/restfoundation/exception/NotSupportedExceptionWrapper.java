/*
 * Maps a JAX-RS NotSupportedException to a 415 JSON error response, built by the shared helper
 * from the exception's message.
 */
package com.callazo.green.restfoundation.exception;

import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotSupportedExceptionWrapper extends CommonExceptionWrapperHelper implements ExceptionMapper<NotSupportedException>
{
    @Override
    public Response toResponse(NotSupportedException e)
    {
        return createResponse(Response.Status.UNSUPPORTED_MEDIA_TYPE, e.getMessage());
    }
}
