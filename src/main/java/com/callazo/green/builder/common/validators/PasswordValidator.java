package com.callazo.green.builder.common.validators;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 *  Validates a CJV Password
 *
 *  parameters:
 *
 *  min password length (default is 6)
 *  max password length (default is 20)
 *  requireSpecialCharacter (default false) --> if true, one of '@', '#', '$', '%' is required
 *  emptyPasswordAllowed (default false) --> if true, passwords of zero length are acceptable
 *
 *  The complex validators also require a digit, a lowercase and an uppercase letter.
 *  No password may contain whitespace.
 */
public class PasswordValidator implements Validator
{
    private static final String ERROR_RESOURCE_KEY = "validation.password";

    // OPTIONAL PARAMETERS
    // if true, at least one special character is required to be present in the password
    private static final boolean REQUIRE_SPECIAL_CHARACTER = true;

    // if true, a zero-length password is allowed
    private static final boolean ALLOW_EMPTY_PASSWORD = true;


    // DEFAULT VALUES
    private static final int DEFAULT_MIN_LENGTH = 6;
    private static final int DEFAULT_MAX_LENGTH = 20;

    // the basic requirement is that the password content cannot contain whitespace
    private static final String BASIC_PATTERN = "(?!.*\\s)";
    /**
     * Lookaheads need a digit, a lowercase and an uppercase letter, and forbid whitespace, all
     * without consuming input.
     */
    private static final String COMPLEX_PATTERN = "(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?!.*\\s)";
    
    private static final String SPECIAL_CHARACTER_PATTERN = "(?=.*[@#$%])";
    
    private Pattern validPasswordPattern;
    private String error;
    private boolean emptyPasswordAllowed;

    public static final PasswordValidator createBasicValidator(int minLength, int maxLength, LanguageInfo languageInfo)
    {
        return new PasswordValidator(minLength, maxLength, BASIC_PATTERN, languageInfo);
    }

    private PasswordValidator(int minLength, int maxLength, String pattern, LanguageInfo languageInfo)
    {
        // Basic validators always reject the empty password. Example: min 6, max 20 gives
        // "((?!.*\s).{6,20})".
        validPasswordPattern = Pattern.compile("(" + pattern + "." + passwordLength(minLength, maxLength) + ")");
        emptyPasswordAllowed = false;
        error = languageInfo.getText(ERROR_RESOURCE_KEY);
    }

    public PasswordValidator(LanguageInfo languageInfo)
    {
        // Defaults give no special character and no empty password, unlike the true constants
        // above.
        this(DEFAULT_MIN_LENGTH, DEFAULT_MAX_LENGTH, false, false, languageInfo);
    }
    
    public PasswordValidator(int minLength, int maxLength, LanguageInfo languageInfo)
    {
        this(minLength, maxLength, false, false, languageInfo);
    }

    public PasswordValidator(boolean requireSpecialCharacter, LanguageInfo languageInfo)
    {
        this(DEFAULT_MIN_LENGTH, DEFAULT_MAX_LENGTH, requireSpecialCharacter, false, languageInfo);
    }

    public PasswordValidator(int minLength, int maxLength, boolean requireSpecialCharacter, boolean emptyPasswordAllowed, LanguageInfo languageInfo)
    {
        String pattern = "("
                + COMPLEX_PATTERN
                + (requireSpecialCharacter ? SPECIAL_CHARACTER_PATTERN : "")
                + "." + passwordLength(minLength, maxLength)
                + ")";

        validPasswordPattern = Pattern.compile(pattern);
        this.emptyPasswordAllowed = emptyPasswordAllowed;
        error = languageInfo.getText(ERROR_RESOURCE_KEY);
    }

    private String passwordLength(int minLength, int maxLength)
    {
        // Minimum above maximum makes an invalid quantifier and Pattern.compile throws.
        return "{" + minLength + "," + maxLength + "}";
    }

    @Override
    public ValidationResult validate(String value)
    {
        return new ValidationResult(validatePassword(value), error);
    }

    private boolean validatePassword(String value)
    {
        // The matcher is built before the empty check, so null throws even when empty passwords
        // are allowed.
        Matcher matcher = validPasswordPattern.matcher(value);

        boolean validEmptyPassword = emptyPasswordAllowed && StringUtils.isEmpty(value);

        return validEmptyPassword || matcher.matches();
    }
}
