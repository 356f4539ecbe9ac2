package com.callazo.green.xeikon;

/**
 * Wrapper for an exception coming out of xeikon internals.
 *
 */
class XeikonException extends Exception {
    /**
     * Only a message is kept; the cause is folded into the text by callers.
     */
    XeikonException(String msg) {
        super(msg);
    }
}
