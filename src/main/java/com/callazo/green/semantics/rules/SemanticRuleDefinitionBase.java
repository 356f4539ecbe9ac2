/*
 * Base for rule definitions, holding the resource keys for the name and the description plus the
 * set of parameter keys a definition reads. The display name and description are looked up in the
 * semantics resource bundle for the requested locale on every call, and Jackson ignores all three
 * fields.
 */
package com.callazo.green.semantics.rules;

import com.callazo.green.common.PropertyResource;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class SemanticRuleDefinitionBase implements SemanticRuleDefinition {

    @JsonIgnore
    private final String displayNameKey;
    @JsonIgnore
    private final String descriptionKey;
    @JsonIgnore
    private final Set<String> parameterKeys;

    protected SemanticRuleDefinitionBase(@NotNull String displayNameKey, @NotNull String descriptionKey, @NotNull Set<String> parameterKeys) {
        this.displayNameKey = displayNameKey;
        this.descriptionKey = descriptionKey;
        this.parameterKeys = parameterKeys;
    }

    public String getDisplayName(@NotNull Locale locale)
    {
        return new PropertyResource(locale, "semantics").lookup(displayNameKey);
    }

    public String getDescription(@NotNull Locale locale)
    {
        return new PropertyResource(locale, "semantics").lookup(descriptionKey);
    }

    @NotNull
    @Override
    public Set<String> getParameterKeys() {
        // Returns the stored set itself, not a copy.
        return parameterKeys;
    }

}
