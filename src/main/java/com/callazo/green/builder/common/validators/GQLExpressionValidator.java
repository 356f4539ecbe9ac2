/*
 * Validates GQL expressions through the shared expression parser, and Spring creates this
 * validator lazily. The error text is read once in the constructor and kept in a protected field,
 * so subclasses build results with the same message.
 */
package com.callazo.green.builder.common.validators;

import com.callazo.green.common.ExpressionParser;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Validator for GQL expressions
 */
@Component
@Lazy
public class GQLExpressionValidator implements Validator
{
    private static final String ERROR_RESOURCE_KEY = "validation.gql_expression";
    protected String error = "";

    @Autowired
    public GQLExpressionValidator(LanguageInfo languageInfo)
    {
        error = languageInfo.getText(ERROR_RESOURCE_KEY);
    }

    @Override
    public ValidationResult validate(String value)
    {
        return new ValidationResult(ExpressionParser.isValidGQLExpression(value), error);
    }
}
