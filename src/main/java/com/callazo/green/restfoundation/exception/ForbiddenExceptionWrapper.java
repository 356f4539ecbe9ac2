/*
 * Maps a JAX-RS ForbiddenException to a 403 JSON error response, built by the shared helper from
 * the exception's message.
 */
package com.callazo.green.restfoundation.exception;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ForbiddenExceptionWrapper extends CommonExceptionWrapperHelper implements ExceptionMapper<ForbiddenException>
{
    @Override
    public Response toResponse(ForbiddenException e)
    {
        return createResponse(Response.Status.FORBIDDEN, e.getMessage());
    }
}
