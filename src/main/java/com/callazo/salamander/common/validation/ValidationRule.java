/*
 * Contract for a named input rule: whole-value and per-character checks, a localized failure
 * message, a warning flag and a failure color.
 */
package com.callazo.salamander.common.validation;

import com.callazo.salamander.api.service.SalamanderResources;

import java.awt.Color;

public interface ValidationRule
{
    public boolean isValid(String value);

    public boolean isValid(char c);

    public String getValidationRuleText(SalamanderResources languageInfo);

    public String getName();

    public boolean isWarning();

    public Color getValidationFailColor();
}
