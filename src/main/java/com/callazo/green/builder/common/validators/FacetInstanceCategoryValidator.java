package com.callazo.green.builder.common.validators;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacetInstanceCategoryValidator implements Validator
{
    private String ERROR_RESOURCE_KEY = "validation.facet_instance_category";

    private String error = "";

    // valid instance category must:
    //      begin with an alpha or special char
    //      then contain a series of alphanumerics and special chars
    //
    // valid special chars are: underscore, '#', '$', '-', '~'
    //
    // the instance category can be an empty string
    //
    // category must be 38 characters or less
    private Pattern pattern = null;

    public FacetInstanceCategoryValidator(LanguageInfo languageInfo)
    {
        error = languageInfo.getText(ERROR_RESOURCE_KEY);
        // The whole group is optional, so the empty string matches; the first character may not be
        // a digit, and {0,37} caps length at 38.
        pattern = Pattern.compile("([a-zA-Z_#\\-$~][0-9a-zA-Z_#\\-$~]{0,37})?");
    }

    @Override
    public ValidationResult validate(String value)
    {
        // Unlike the path validator, the value is not trimmed, and a null value throws.
        Matcher matcher = pattern.matcher(value);
        boolean valid = matcher.matches();

        return new ValidationResult(valid, error);
    }
}
