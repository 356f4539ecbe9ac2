package com.callazo.green.common.dluux.element.validation;

/**
 * Defines validation that can be used on the text of a Dluux field.
 */
public interface Validate
{
    /**
     * @return whether the text is valid
     */
    public boolean isValid(String text);

    /**
     * @return the message to show when the text is not valid
     */
    public String getErrorMessage();
}
