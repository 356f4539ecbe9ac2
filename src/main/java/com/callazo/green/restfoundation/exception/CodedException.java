/*
 * Contract for exceptions that carry their own HTTP status and list of error messages.
 */
package com.callazo.green.restfoundation.exception;

import java.util.List;

import javax.ws.rs.core.Response;

public interface CodedException
{
    Response.Status getStatus();
    List<String> getMessages();
}
