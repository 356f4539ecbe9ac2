package com.callazo.green.core.ccn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The envelope of the answers of the container management tool's API (JSON): the body holds the
 * data asked for (any JSON value); status and message describe the outcome. Other fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseServerResponse
{
    /**
     * Jackson fills these fields through the setters; the ignoreUnknown setting above lets
     * unlisted server fields pass without failing.
     */
    private String status;
    private String message;
    /**
     * Untyped, so Jackson gives a Map, List, String, number, Boolean or null.
     */
    private Object body;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public Object getBody()
    {
        return body;
    }

    public void setBody(Object body)
    {
        this.body = body;
    }
}
