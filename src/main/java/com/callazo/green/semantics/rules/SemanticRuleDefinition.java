/*
 * Defines a kind of rule: its localized name and description, the parameter keys it accepts, and
 * the test for whether a given rule applies at a location.
 */
package com.callazo.green.semantics.rules;

import com.callazo.green.addonsupport.access.Location;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface SemanticRuleDefinition
{
    String getDisplayName(@NotNull Locale locale);

    String getDescription(@NotNull Locale locale);

    @NotNull
    Set<String> getParameterKeys();

    boolean doesApply(@NotNull SemanticRule rule, @NotNull Location location);
}
