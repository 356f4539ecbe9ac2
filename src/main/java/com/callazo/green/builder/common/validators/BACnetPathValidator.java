/*
 * Validates BACnet path expressions by passing the whole string to the shared expression parser.
 * Spring creates this validator lazily, on first request. The constructor reads the localized
 * error text once, and every result carries it whether or not the value passed.
 */
package com.callazo.green.builder.common.validators;

import com.callazo.green.common.ExpressionParser;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Validator for BACnet expressions.
 * @see com.callazo.green.common.ExpressionParser#isValidBACnetExpression(String)
 */
@Component
@Lazy
public class BACnetPathValidator implements Validator
{
    private static final String ERROR_RESOURCE_KEY = "validation.bacnet_path";

    private String errorMessage;

    @Autowired
    public BACnetPathValidator(LanguageInfo languageInfo)
    {
        this.errorMessage = languageInfo.getText(ERROR_RESOURCE_KEY);
    }

    @Override
    public ValidationResult validate(String value)
    {
        return new ValidationResult(ExpressionParser.isValidBACnetExpression(value), errorMessage);
    }
}
