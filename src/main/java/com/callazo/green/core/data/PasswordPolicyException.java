package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * The exception thrown when a password violates some configuration.
 */
public class PasswordPolicyException extends CJException{

    public PasswordPolicyException(String msg){
        super(msg);
    }

    public PasswordPolicyException(int errorNum, String msg){
        super(errorNum, msg);
    }

    /**
     * The Exception thrown when a user attempts to login but has exceeded the maximum number of allowable
     * login attempts which results in their account being locked out.
     */
    public static class LockedOut extends PasswordPolicyException{
        /**
         * Duration is in minutes; startTime is in milliseconds, compared against
         * System.currentTimeMillis.
         */
        private final int failedAttemptLimit, duration;
        private final long startTime;

        public LockedOut(String username, int failedAttemptLimit, long startTime, int duration){
            // Minutes left use integer division, rounding elapsed time down: duration 30 with
            // 61,000 ms elapsed gives 30 - 1 = 29. The value can go negative once the window has
            // passed.
            super(1021, buildMessage(username, duration - ((System.currentTimeMillis() - startTime)/60000)));
            this.failedAttemptLimit = failedAttemptLimit;
            this.startTime = startTime;
            this.duration = duration;
        }

        private static String buildMessage(String username, long timeLeft){
            return "User "+username+" attempted to login but has exceeded the allowable number of failed login " +
                    "attempts for the system. Login attempts will not be allowed for "+(timeLeft)+" more minute(s).";
        }

        /**
         * Get the number of allowable login attempts allowed per lockout window
         * @return the number of allowable login attempts
         */
        public int getAttemptLimit() {
            return failedAttemptLimit;
        }

        /**
         * Get the time the lockout window started
         * @return  the time the lockout window started
         */
        public long getLockoutStartTime() {
            // Milliseconds as passed to the constructor, not the lockout end time.
            return startTime;
        }

        /**
         * Get the duration of the lockout interval in minutes
         * @return the duration of the lockout interval in minutes
         */
        public int getLockoutDuration() {
            return duration;
        }
    }
}
