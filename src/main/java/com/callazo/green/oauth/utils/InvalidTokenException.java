package com.callazo.green.oauth.utils;

/**
 * Thrown when a bearer token is missing, malformed, expired or refused by the authorization
 * server. Carries the HTTP status code the filter answers with.
 */
public class InvalidTokenException extends Exception
{
    private final int responseCode;

    /**
     * TokenChecker throws this only with 401, or with 403 passed on from the authorization server.
     */
    public InvalidTokenException(int responseCode, String message)
    {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
