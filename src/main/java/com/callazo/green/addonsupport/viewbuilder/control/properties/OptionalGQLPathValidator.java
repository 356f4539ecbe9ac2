/*
 * Treats a null or empty path as valid, making the path optional, and otherwise defers to the
 * expression parser's GQL check. A rejected path is quoted in the error message.
 */
package com.callazo.green.addonsupport.viewbuilder.control.properties;

import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.ResourceLookup;
import com.callazo.green.common.ExpressionParser;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptionalGQLPathValidator implements Validator<ImmutableControlInstance<?>>
{
    @NotNull
    @Override
    public ValidationResult validate(@Nullable String path, @NotNull ImmutableControlInstance<?> controlInstance, @NotNull ResourceLookup resourceLookup)
    {
        // StringUtils.isEmpty is true for both null and the empty string, so neither reaches the
        // parser.
        if (StringUtils.isEmpty(path))
        {
            return allOk;
        }
        if (ExpressionParser.isValidGQLExpression(path))
        {
            return allOk;
        }

        return new ValidationResult(path + " is not a valid path");

    }

    private static final ValidationResult allOk = new ValidationResult();
}
