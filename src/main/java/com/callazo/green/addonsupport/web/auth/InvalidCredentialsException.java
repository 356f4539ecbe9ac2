package com.callazo.green.addonsupport.web.auth;

/**
 * Thrown when the user name or password is wrong.
 */
public class InvalidCredentialsException extends ValidationException {
    /**
     * The exception carries no message and no cause.
     */
    public InvalidCredentialsException() {
    }
}
