/*
 * Maps a JAX-RS InternalServerErrorException to a 500 JSON error response, built by the shared
 * helper from the exception's message.
 */
package com.callazo.green.restfoundation.exception;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class InternalServerErrorExceptionWrapper extends CommonExceptionWrapperHelper implements ExceptionMapper<InternalServerErrorException>
{
    @Override
    public Response toResponse(InternalServerErrorException e)
    {
        return createResponse(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }
}
