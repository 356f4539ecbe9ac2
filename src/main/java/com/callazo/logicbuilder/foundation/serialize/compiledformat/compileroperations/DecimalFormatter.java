/*
 * Formats a numeric string so it has at least a set number of decimal places and at most 16,
 * working on the text alone rather than on a parsed number. format first calls validate, which
 * trims the string and accepts only digits, at most one dot and one leading minus sign. It then
 * either appends a dot and padding, or cuts the fraction to 16 places and pads it up to the
 * minimum. Invalid input throws NumberFormatException, which the decimal operations rely on.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations;

public class DecimalFormatter {

    /**
     * Set once at construction and never changed, so one formatter can be shared.
     */
    private final int minimumNumberOfDecimalPlaces;

    public DecimalFormatter(int minimumNumberOfDecimalPlaces) {
        this.minimumNumberOfDecimalPlaces = minimumNumberOfDecimalPlaces;
    }

    public String format(final String originalValue) {
        String value = validate(originalValue);
        // validate allows at most one dot, so the first dot found is the only one.
        int lastDecimalIndex = value.indexOf('.');
        if(lastDecimalIndex == -1) {
            // A whole number gets a dot and the full padding. With a minimum of 4, "-12" becomes
            // "-12.0000".
            return value + "." + createPadding(minimumNumberOfDecimalPlaces);
        }
        // keep at most 16 decimal places
        int lastIndex = Math.min(value.length(), lastDecimalIndex + 16 + 1);
        value = value.substring(0, lastIndex);

        // For example, with "2.5" the dot is at index 1 and lastIndex is 3, so there is 1 decimal
        // place. With a minimum of 4, three zeros are added to give "2.5000".
        int numberOfDecimalPlaces = lastIndex - lastDecimalIndex - 1;
        if(numberOfDecimalPlaces < minimumNumberOfDecimalPlaces) {
            return value + createPadding(minimumNumberOfDecimalPlaces - numberOfDecimalPlaces);
        }
        return value;
    }

    private String validate(final String valueP) {
        if(valueP == null) {
            throw new NumberFormatException("[null] value is not a number");
        }
        // The trimmed string is returned and used by format, so leading and trailing spaces never
        // reach the output.
        final String value = valueP.trim();

        if(value.length() == 0) {
            throw new NumberFormatException("Blank is not a number");
        }
        int numberOfDots = 0;
        int numberOfDashes = 0; // valid if first character is dash
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if(Character.isDigit(c)) {
                continue;
            } else if(c == '.') {
                numberOfDots++;
            }else if ( c == '-') {
                numberOfDashes++;
                // A dash anywhere but index 0 throws, so a value such as "1-2" or "--1" is
                // rejected.
                if(i != 0) {
                    throw new NumberFormatException("'-' can only be first character.");
                }
            } else {
                throw new NumberFormatException("Illegal character '" + c + "'.");
            }
        }
        if(numberOfDots > 1) {
            throw new NumberFormatException("Too many decimals.");
        }
        // Rejects strings made only of a dot and a dash, such as ".", "-" or "-.". A value such as
        // "-.5" has a digit and passes.
        if(value.length() - numberOfDots - numberOfDashes <= 0) {
            throw new NumberFormatException("Invalid number.");
        }
        return value;
    }


    /**
     * Returns that many '0' characters, or an empty string when the count is 0.
     */
    private String createPadding(int minimumNumberOfDecimalPlaces) {
        StringBuilder s = new StringBuilder(minimumNumberOfDecimalPlaces);
        for(int i = 0; i < minimumNumberOfDecimalPlaces; i++) {
            s.append('0');
        }
        return s.toString();
    }

}
