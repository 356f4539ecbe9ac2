/*
 * Runtime exception that is also its own exception mapper, so UncaughtThrowable hands it to this
 * toResponse instead of building a 500. The response is always 404 and its entity is the exception
 * object itself, serialized as JSON.
 */
package com.callazo.green.restfoundation.exception;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class CommandUnsupportedException extends RuntimeException implements CodedException, ExceptionMapper<CommandUnsupportedException>
{
    @Context
    HttpServletRequest request;
    
    final List<String> messages = new ArrayList<String>();

    final static String DEFAULT_MSG = "Unsupported API operation";

    private final String command;
    private static final long serialVersionUID = 1L;

    public CommandUnsupportedException(String cmd)
    {
        this(cmd, DEFAULT_MSG);
    }

    public CommandUnsupportedException(String cmd, String msg)
    {
        super(msg);
        command = cmd;
    }

    @Override
    public Response.Status getStatus()
    {
        return Response.Status.NOT_FOUND;
    }

    @Override
    public List<String> getMessages()
    {
        return messages;
    }

	@SuppressWarnings("unchecked")
	@Override
	public Response toResponse(CommandUnsupportedException e) 
	{
    	// The message used is this instance's, not e's, and when UncaughtThrowable delegates, e is
    	// this same object; with the default message and command "list" and no request, the entry
    	// is "Unsupported API operation - list".
    	messages.add(getMessage() + " - " + ((request != null) ? request.getRequestURL().toString() : command));
		return Response.status(Response.Status.NOT_FOUND).entity(this).type("application/json").build();
	}
}
