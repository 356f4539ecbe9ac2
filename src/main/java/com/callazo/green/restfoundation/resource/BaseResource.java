/*
 * Supplies fallback handlers for GET, PUT, POST and DELETE that resources can expose where a verb
 * is not offered. Each handler throws CommandUnsupportedException built from the given command
 * arguments, and none of them ever returns.
 */
package com.callazo.green.restfoundation.resource;

import com.callazo.green.restfoundation.exception.CommandUnsupportedException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class BaseResource {


    /**
     * The request parameter is never read; only commandArgs reaches the exception.
     */
    public Response getUnsupported(@Context HttpServletRequest mockRequest, String commandArgs) {
        throw new CommandUnsupportedException(commandArgs);
    }

    public Response putUnsupported(@Context HttpServletRequest mockRequest, String commandArgs) {
        throw new CommandUnsupportedException(commandArgs);
    }

    public Response postUnsupported(@Context HttpServletRequest mockRequest, String commandArgs) {
        throw new CommandUnsupportedException(commandArgs);
    }

    public Response deleteUnsupported(@Context HttpServletRequest mockRequest, String commandArgs) {
        throw new CommandUnsupportedException(commandArgs);
    }
}
