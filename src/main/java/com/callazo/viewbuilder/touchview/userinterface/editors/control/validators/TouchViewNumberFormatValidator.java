/*
 * Checks the full structure of a number format mask: an optional leading sign, then exactly one of
 * five layouts made of zeros with thousands and decimal separators.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control.validators;

import com.callazo.green.builder.userinterface.graphical.editors.Validate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TouchViewNumberFormatValidator implements Validate {
    private static final String OR = "|";
    private static final String SIGN_REGEX = "^[+|-]?";
    /**
     * Plain zeros with an optional period decimal part, such as "000" or "0.00".
     */
    private static final String NO_THOUSANDS_SEPARATOR_REGEX = "(0+)([.]0+)?";
    /**
     * Groups of three zeros split by commas, with a period for decimals, such as "0,000.00". The
     * next two lines follow the same shape with space groups and comma decimals ("0 000,00") or
     * period groups and comma decimals ("0.000,00").
     */
    private static final String COMMA_THOUSANDS_SEPARATOR_REGEX = "(0{1,3})([,](0{3}))+([.]0+)?";
    private static final String SPACE_THOUSANDS_SEPARATOR_REGEX = "(0{1,3})([ ](0{3}))+([,]0+)?";
    private static final String PERIOD_THOUSANDS_SEPARATOR_REGEX = "(0{1,3})([.](0{3}))+([,]0+)?";
    /**
     * Space-separated groups followed by exactly one period group and optional comma decimals,
     * such as "0 000.000,00".
     */
    private static final String GERMAN_REGEX = "(0{1,3})([ ](0{3}))+([.](0{3}))([,]0+)?";

    private Pattern pattern;

    public TouchViewNumberFormatValidator() {
        // The alternatives are wrapped in one group so the optional sign applies to every layout,
        // as in "-0,000".
        String internationalNumberFormatRegex = SIGN_REGEX + "(" + NO_THOUSANDS_SEPARATOR_REGEX + OR +
                COMMA_THOUSANDS_SEPARATOR_REGEX + OR +
                SPACE_THOUSANDS_SEPARATOR_REGEX + OR +
                PERIOD_THOUSANDS_SEPARATOR_REGEX + OR +
                GERMAN_REGEX + ")";
        pattern = Pattern.compile(internationalNumberFormatRegex);
    }

    @Override
    public boolean isValid(String value) {
        Matcher matcher = pattern.matcher(value);
        // The whole input must match; the empty string fails because every layout needs at least
        // one zero.
        return matcher.matches();
    }

    @Override
    public String getErrorMessage() {
        return "";
    }

    @Override
    public void hideValidationTip() {
    }
}
