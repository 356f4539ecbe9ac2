package com.callazo.green.addonsupport.access.impl;

/**
 * An exception for errors during commit. See {@link com.callazo.green.addonsupport.access.ActionException} for other runtime
 * problems.
 */
public class CommitException extends Exception {
    public CommitException(String msg) {
        super(msg);
    }

    /**
     * Keeps the original failure as cause so coalesced commit errors retain their stack.
     */
    public CommitException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
