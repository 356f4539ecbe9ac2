package com.callazo.green.utility;

import com.callazo.green.common.CJIO;

import java.util.function.BiFunction;

import org.jetbrains.annotations.Nullable;

/**
 * Validator for reference names
 */
public class ReferenceNameValidator {

    public static final char GLOBAL_REFERENCE_NAME_CHARACTER = '#';
    protected static final String GLOBAL_REFERENCE_NAME_CHARACTER_STRING = new String(new char[] {GLOBAL_REFERENCE_NAME_CHARACTER});
    protected static final String VALID_CHARACTERS_REFERENCE_NAME = "_-#";
    protected static final int REFERENCE_NAME_MAXIMUM_LENGTH = 40;

    private static final String[] REF_NAME_RESERVED_NAMES = { "phantom" };

    private final String fieldName;

    /**
     * Create a reference name validator
     * @param fieldName The name of the reference name field, for use in error messages
     */
    public ReferenceNameValidator(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Validate the provided name
     * @param referenceName The reference name to validate
     * @param allowGlobalReferenceNames true iff the reference name is allowed to begin with a #
     * @param errorCapture a callback to create an error message in the correct format
     * @param <R> the error object type
     * @return null if the name is valid, otherwise it is an error object determined by the callback
     */
    public<R> R validateReferenceNameContent(String referenceName, boolean allowGlobalReferenceNames, BiFunction<String, String, R> errorCapture) {
        // The length check runs first and also rejects null or empty input, which keeps charAt(0)
        // below from failing on an empty string.
        R error = validateReferenceNameLength(referenceName, errorCapture);
        if (error == null) {
            // REFERENCE NAME RULE - LEAVE ENABLED
            if (Character.isDigit(referenceName.charAt(0))) {
                // Only the first character is tested, so digits later in the name are allowed.
                error = errorCapture.apply("The " + getFieldName() + " cannot start with digits.", "@lang_RefNameNoDigits");
            }
            // REFERENCE NAME RULE - LEAVE ENABLED
            if (isReservedWebCrtlWord(referenceName)) {
                // When the name also starts with a digit, this overwrites that error, so the
                // reserved word message is the one returned.
                error = errorCapture.apply("The " + getFieldName() + " cannot be a reserved word.", "@lang_RefNameReservedWord");
            }
            if (error == null) {
                //LEAVE ENABLED
                if(allowGlobalReferenceNames){
                    //check that global name character only occurs once
                    if (referenceName.indexOf(GLOBAL_REFERENCE_NAME_CHARACTER_STRING,1) != -1 ) {
                        error = errorCapture.apply("'" + GLOBAL_REFERENCE_NAME_CHARACTER_STRING + "' is only allowed as the first character to indicate global " + getFieldName() + ".", "@lang_RefNameGlobalChar");
                    }
                    //check that not only global name character
                    if(referenceName.equals(GLOBAL_REFERENCE_NAME_CHARACTER_STRING)){
                        error = errorCapture.apply("A reference name cannot be only '" + GLOBAL_REFERENCE_NAME_CHARACTER_STRING + "'", "@lang_RefNameNotOnlyGlobal");
                    }
                } else {
                    //check that no global name character
                    if(referenceName.contains(GLOBAL_REFERENCE_NAME_CHARACTER_STRING)){
                        // Reports the ordinary invalid-characters message, since '#' is not
                        // permitted when global names are off.
                        error = errorCapture.apply("Invalid characters. Only lower-case alphanumeric characters, underscores, and dashes are allowed.", "@lang_RefNameInvalidCharacters");
                    }
                }
                if (error == null) {
                    // Reached only after every earlier rule has passed, so character set and case
                    // errors are reported last.
                    error = performFinalReferenceNameChecks(referenceName, allowGlobalReferenceNames, errorCapture);
                }
            }
        }

        return error;
    }

    /**
     * Perform the final reference name checks to be sure there are no invalid characters
     * @param referenceName The reference name to validate
     * @param allowGlobalReferenceNames true iff the reference name is allowed to begin with a #
     * @param errorCapture a callback to create an error message in the correct format
     * @param <R> the error object type
     * @return null if the name is valid, otherwise it is an error object determined by the callback
     */
    @Nullable
    private <R> R performFinalReferenceNameChecks(String referenceName, boolean allowGlobalReferenceNames, BiFunction<String, String, R> errorCapture) {
        R error = null;

        // The valid symbol set always includes '#', even when global names are off; the contains
        // check in validateReferenceNameContent is what rejects '#' in that case.
        if (!CJIO.doOnlyLegalCharactersExistInString(referenceName, getValidSymbolCharacters(), true, true, true)) {
            // The message lists pound signs only when global names are allowed, matching what the
            // caller accepts.
            if(allowGlobalReferenceNames){
                error = errorCapture.apply("Invalid characters. Only lower-case alphanumeric characters, underscores, dashes, and pound signs are allowed.", "@lang_RefNameInvalidCharactersGlobal");
            } else {
                error = errorCapture.apply("Invalid characters. Only lower-case alphanumeric characters, underscores, and dashes are allowed.", "@lang_RefNameInvalidCharacters");
            }
        }

        // Case is checked only after the character set has passed, so a name is reported for one
        // of the two problems, never both.
        if (error == null && !areAllCharactersLowerCase(referenceName)) {
            error = errorCapture.apply("All characters must be lower-case.", "@lang_RefNameMustBeLowerCase");
        }

        return error;
    }

    /**
     * The characters that allowed in the reference name
     * @return the characters that allowed in the reference name
     */
    protected String getValidSymbolCharacters() {
        // Subclasses can override this to widen or narrow the allowed symbols.
        return VALID_CHARACTERS_REFERENCE_NAME;
    }

    /**
     * Returns true if all of the alphabetical characters in the supplied string are lowercase.
     */
    public boolean areAllCharactersLowerCase(String referenceName) {
        for (int index = 0; index < referenceName.length(); index++) {
            char character = referenceName.charAt(index);
            // Non-letters such as digits, '_', '-' and '#' are skipped; only letters that are not
            // lowercase fail.
            if (Character.isLetter(character) && !Character.isLowerCase(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validate the length of the reference name
     * @param referenceName The reference name to validate
     * @param errorCapture the callback for creating an error object
     * @return null if valid, an error object determined by the callback otherwise
     * @param <R> The type for the error object
     */
    protected <R> R validateReferenceNameLength(String referenceName, BiFunction<String, String, R> errorCapture) {
        // Null is treated the same as empty and reported as a missing required value.
        if (referenceName == null || referenceName.length() == 0) {
            return errorCapture.apply("The " + getFieldName() + " is a required field.", "@lang_ReqField");
        } else {
            // Read through the overridable getter, so a subclass can change the limit.
            int maximumAllowedCharacters = getMaximumAllowedCharacters();
            // The limit is inclusive: with 40 allowed, 40 characters pass and 42 give an overage
            // of 2.
            if (referenceName.length() > maximumAllowedCharacters) {
                int overage = referenceName.length() - maximumAllowedCharacters;
                if (overage == 1) {
                    return errorCapture.apply("The " + getFieldName() + " must be " + maximumAllowedCharacters + " characters or less. This is 1 character too long.", "@lang_RefNameTooLong");
                } else {
                    return errorCapture.apply("The " + getFieldName() + " must be " + maximumAllowedCharacters + " characters or less. This is " + overage + " characters too long.", "@lang_RefNameTooLong");
                }
            } else {
                return null;
            }
        }
    }

    private static boolean isReservedWebCrtlWord(String word) {
        for (String s : REF_NAME_RESERVED_NAMES) {
            if (word.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name of the reference name field, for use in error messages
     * @return The name of the reference name field
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * The maximum number of characters allowed in the reference name
     * @return the maximum number of characters allowed
     */
    public int getMaximumAllowedCharacters() {
        return REFERENCE_NAME_MAXIMUM_LENGTH;
    }

}
