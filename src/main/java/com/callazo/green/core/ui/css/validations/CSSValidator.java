package com.callazo.green.core.ui.css.validations;

/**
 * Checks style values and suggests replacements for a small set of CSS properties.
 */
public interface CSSValidator {

    /**
     * Validates a given value against the style provided
     * If no style is defined for the stylname as an attribute the valudation fails
     *
     * @param styleName valid CSS stylename
     * @param value entered value to compare
     * @return true if valid false otherwise
     */
    public boolean validate(String styleName, String value);


    /**
     * Provides and inteligent correction for the given value
     * @param styleName valid CSS stylename
     * @param value entered value to compare
     * @return best guess for value based on style selected
     */
    public String getBestMatchForValue(String styleName, String value);
}
