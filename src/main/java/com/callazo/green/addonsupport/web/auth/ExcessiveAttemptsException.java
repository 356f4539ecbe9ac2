package com.callazo.green.addonsupport.web.auth;

/**
 * Thrown when an account is locked out after too many failed login attempts.
 */
public class ExcessiveAttemptsException extends ValidationException {
    private final int attemptLimit;
    private final long lockoutStartTime;
    /**
     * The duration is in minutes, while the start time is in milliseconds.
     */
    private final int lockoutDuration;

    /**
     * @param attemptLimit     the number of failed attempts allowed per lockout window
     * @param lockoutStartTime the time (milliseconds) the lockout started
     * @param lockoutDuration  the length of the lockout in minutes
     */
    public ExcessiveAttemptsException(int attemptLimit, long lockoutStartTime, int lockoutDuration) {
        // For example, a limit of 5 and a duration of 15 give "Login attempts exceeded the limit
        // of 5; locked out for 15 minute(s)".
        super("Login attempts exceeded the limit of " + attemptLimit + "; locked out for " + lockoutDuration + " minute(s)");
        this.attemptLimit = attemptLimit;
        this.lockoutStartTime = lockoutStartTime;
        this.lockoutDuration = lockoutDuration;
    }

    public int getAttemptLimit() {
        return attemptLimit;
    }

    public long getLockoutStartTime() {
        return lockoutStartTime;
    }

    public int getLockoutDuration() {
        return lockoutDuration;
    }
}
