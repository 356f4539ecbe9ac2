/*
 * Accepts a BACnet device id only if it is one or more ASCII digits. The localized error text is
 * read once, when the validator is built, and every result carries it.
 */
package com.callazo.green.builder.common.validators;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Validator for BACnet Device Ids.
 */
@Component
@Lazy
public class BACnetDeviceIdValidator implements Validator
{
    private static final String ERROR_RESOURCE_KEY = "validation.bacnet_device_id";
    private static final Pattern PATTERN = Pattern.compile("\\d+");

    private String errorMessage;

    @Autowired
    public BACnetDeviceIdValidator(LanguageInfo languageInfo)
    {
        this.errorMessage = languageInfo.getText(ERROR_RESOURCE_KEY);
    }

    @Override
    public ValidationResult validate(String value)
    {
        return new ValidationResult(isValid(value), errorMessage);
    }

    public static boolean isValid(String value)
    {
        // matches() needs the whole string to be digits, so "123" passes while "12a", "-1" and ""
        // fail. No limit is placed on length or value.
        return PATTERN.matcher(value).matches();
    }
}
