package com.callazo.green.addonsupport.viewbuilder.control.specification;

/**
 * Unchecked, so configuration calls can throw it without a throws clause on each method.
 */
public class InvalidConfigurationException extends RuntimeException {
    /**
     * Creates a new instance of <code>InvalidConfigurationException</code> with the
     * given detail message.
     *
     * @param message the detail message.
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }
}
