/*
 * Maps a JAX-RS NotFoundException to a 404 JSON error response, built by the shared helper from
 * the exception's message.
 */
package com.callazo.green.restfoundation.exception;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class NotFoundExceptionWrapper extends CommonExceptionWrapperHelper implements ExceptionMapper<NotFoundException>
{
    @Override
    public Response toResponse(NotFoundException e)
    {
        return createResponse(Response.Status.NOT_FOUND, e.getMessage());
    }
}
