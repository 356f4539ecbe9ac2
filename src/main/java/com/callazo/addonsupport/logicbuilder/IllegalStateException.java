package com.callazo.addonsupport.logicbuilder;

/**
 * The execution of the requested method is invalid in the current state of the application.
 */
public class IllegalStateException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it; it shadows java.lang.IllegalStateException when
     * both packages are imported.
     */
    public IllegalStateException(String s) {
        super(s);
    }
}
