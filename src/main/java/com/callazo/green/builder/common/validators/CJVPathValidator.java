/*
 * Trims a CJV path and matches it against a fixed regular expression. Null, empty or blank input
 * is invalid without matching. Unlike the annotated validators, it is built directly with a
 * LanguageInfo.
 */
package com.callazo.green.builder.common.validators;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CJVPathValidator implements Validator
{
    private String ERROR_RESOURCE_KEY = "validation.cjv_path";

    private String error = "";

    private Pattern pattern = null;

    public CJVPathValidator(LanguageInfo languageInfo)
    {
        error = languageInfo.getText(ERROR_RESOURCE_KEY);
        // Each segment starts with a letter or one of _@#-$~. and is at most 38 characters long.
        // An optional #( )# block, holding an optional ~~ path, may follow. For example, "a/b"
        // passes and "9x" fails.
        pattern = Pattern.compile("(([a-zA-Z_@#\\-$~.][0-9a-zA-Z_@#\\-$~.]{0,37})?(/[a-zA-Z_@#\\-$~.][0-9a-zA-Z_@#\\-$~.]{0,37})*)?[/]?(#[(][0-9a-zA-Z_@#\\-$ .]*(~~[ ]*([a-zA-Z_@#\\-$~.][0-9a-zA-Z_@#\\-$~.]{0,37})?(/[a-zA-Z_@#\\-$~.][0-9a-zA-Z_@#\\-$~.]{0,37})*)?[)]#)?((/[a-zA-Z_@#\\-$~.][0-9a-zA-Z_@#\\-$~.]{0,37})*)?");
    }

    @Override
    public ValidationResult validate(String value)
    {
        boolean valid = false;

        if(value != null && value.trim().length() > 0)
        {
            value = value.trim();

            Matcher matcher = pattern.matcher(value);

            valid = matcher.matches();
        }

        return new ValidationResult(valid, error);
    }
}
