package com.callazo.green.utility;

import java.util.function.BiFunction;

/**
 * Validator class for verify that a DisplayName is valid
 */
public class DisplayNameValidator {
    /**
     * Matched case-insensitively, so "Phantom" and "PHANTOM" are rejected too.
     */
    private static final String[] DISPLAY_NAME_RESERVED_NAMES = {"phantom"};
    /**
     * A name of exactly 40 characters passes; 41 is rejected as 1 character too long.
     */
    private static final int DISPLAY_NAME_MAXIMUM_LENGTH = 40;

    String fieldName;
    private boolean isRequired;

    /**
     * Create a validator for a displayName
     * @param fieldName The name of the displayname field, for use in error messages
     * @param isRequired True iff it is illegal for the displayName to be missing/blank
     */
    public DisplayNameValidator(String fieldName, boolean isRequired) {

        this.fieldName = fieldName;
        this.isRequired = isRequired;
    }

    /**
     * Validate the provided name
     * @param displayName The display name to validate
     * @param errorCapture a callback to create an error message in the correct format
     * @return null if the name is valid, otherwise it is an error object determined by the callback
     * @param <R> the error object type
     */
    public <R> R validateDisplayNameContent(String displayName, BiFunction<String,String,R> errorCapture){
        // Validate the Display Name characters
        if (isRequired && displayName.length() == 0) {
            // Only reached when isRequired is set; an empty optional name still goes through the
            // reserved word check, which an empty string never matches.
            return errorCapture.apply("The "+fieldName+" is a required field.", "@lang_DisplayNameIsRequired");
        } else if (displayName.length() > DISPLAY_NAME_MAXIMUM_LENGTH) {
            // Example: a 43 character name gives an overage of 3.
            int overage = displayName.length() - DISPLAY_NAME_MAXIMUM_LENGTH;
            // A single overage gets its own message so the text reads "1 character" rather than "1
            // characters".
            if (overage == 1) {
                return errorCapture.apply("The "+fieldName+" must be less than "+ DISPLAY_NAME_MAXIMUM_LENGTH +" characters long." +
                        " This is 1 character too long.", "@lang_DisplayNameTooLong");
            } else {
                return errorCapture.apply("The "+fieldName+" must be less than "+ DISPLAY_NAME_MAXIMUM_LENGTH +" characters long." +
                        " This is "+overage+" characters too long.", "@lang_DisplayNameTooLong");
            }
            // RESERVED WORD CHECK - LEAVE ENABLED
        } else if (isReservedWebCrtlWord(displayName, DISPLAY_NAME_RESERVED_NAMES)) {
            // The checks run in order and only the first failure is reported, so an overlong name
            // is never tested against the reserved words.
            return errorCapture.apply("The "+fieldName+ displayName + " is a reserved word.", "@lang_DisplayNameReservedWord");
        }
        return null;
    }

    /**
     * Checks whether the supplied case insensitive word matches one of the provided reserved words
     *
     * @param reserved list of strings that are reserved words
     * @return true if the displayName is a reserved word
     */
    private static boolean isReservedWebCrtlWord(String word, String[] reserved) {
        // Returns on the first match; an empty reserved list means no word is ever reserved.
        for (String s : reserved) {
            if (word.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }
}
