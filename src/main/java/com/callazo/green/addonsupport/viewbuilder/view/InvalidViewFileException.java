package com.callazo.green.addonsupport.viewbuilder.view;

/**
 * Checked exception, so callers of a view read must handle a file that parses as no view.
 */
public class InvalidViewFileException extends Exception {
    /**
     * Constructs an instance of
     * <code>InvalidViewFileException</code> with a fixed detail message.
     */
    public InvalidViewFileException() {
        super("Not a valid view.");
    }
}
