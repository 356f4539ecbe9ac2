package com.callazo.green.addonsupport.web;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when a web login fails; tells why through its {@link LoginFailureType}.
 */
public class LoginFailedException extends Exception {
    @NotNull
    private final LoginFailureType failureType;

    public LoginFailedException(@NotNull LoginFailureType failureType, String message) {
        super(message);
        // Both constructors require a failure type. The message may be null.
        this.failureType = failureType;
    }

    public LoginFailedException(@NotNull LoginFailureType failureType, String message, Throwable cause) {
        super(message, cause);
        this.failureType = failureType;
    }

    /**
     * @return why the login failed.
     */
    @NotNull
    public LoginFailureType getFailureType() {
        return failureType;
    }
}
