package com.callazo.green.builder.common.validators;

import com.callazo.green.common.ExpressionParser;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import org.apache.commons.lang.StringUtils;

public class OptionalGQLExpressionValidator extends GQLExpressionValidator
{
    public OptionalGQLExpressionValidator(LanguageInfo languageInfo)
    {
        super(languageInfo);
    }

    @Override
    public ValidationResult validate(String value)
    {
        // A null or empty value passes at once, while anything else, including whitespace-only
        // input, goes to the GQL parser. The error text comes from the parent.
        return new ValidationResult(StringUtils.isEmpty(value) || ExpressionParser.isValidGQLExpression(value), error);
    }
}
