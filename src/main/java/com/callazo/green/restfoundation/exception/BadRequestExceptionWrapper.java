/*
 * Maps a JAX-RS BadRequestException to a 400 JSON error response, built by the shared helper from
 * the exception's message.
 */
package com.callazo.green.restfoundation.exception;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class BadRequestExceptionWrapper extends CommonExceptionWrapperHelper implements ExceptionMapper<BadRequestException>
{
    @Override
    public Response toResponse(BadRequestException e)
    {
        return createResponse(Response.Status.BAD_REQUEST, e.getMessage());
    }
}
