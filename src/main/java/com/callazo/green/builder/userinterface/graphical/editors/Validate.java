package com.callazo.green.builder.userinterface.graphical.editors;

/**
 * Defines validation that can be used.
 */
public interface Validate {
    /**
     * Get either true or false after a validation has taken place.
     * @return true or false
     */
    public boolean isValid(String text);

    /**
     * Exposes the message used by this instance.
     * @return the error message
     */
    public String getErrorMessage();

    /**
     * Hides the text tool tip.
     */
    public void hideValidationTip();
}
