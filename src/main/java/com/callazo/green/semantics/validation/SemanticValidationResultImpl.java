/*
 * Holds the outcome of one validation: a failure flag, a message key resolved per locale in the
 * semantics properties resource, and the values that caused the failure. Instances come only from
 * the two static factories because both constructors are private.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.common.PropertyResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

/** Implements a validation result
 *
 */
public class SemanticValidationResultImpl implements SemanticValidationResult {

    private final boolean isInvalid;
    final String messageKey;

    private final List invalidValues;

    /**
     * A valid result has an empty message key and an empty list of invalid values.
     */
    private SemanticValidationResultImpl() {
        this.isInvalid = false;
        this.messageKey = "";
        this.invalidValues = new ArrayList();
    }

    private SemanticValidationResultImpl(@NotNull final String messageKey, @NotNull final Collection invalidValues) {
        this.isInvalid = true;
        this.messageKey = messageKey;
        // Copies the caller's collection, so later changes to that collection do not alter this
        // result.
        this.invalidValues = new ArrayList(invalidValues);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInvalid() {
        return isInvalid;
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public String getMessage(@NotNull final Locale locale) {
        // A new resource is built on every call, so the same result can be rendered in different
        // locales.
        PropertyResource propertyResource = new PropertyResource(locale, "semantics");
        return propertyResource.lookup(messageKey);
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public List getInvalidValues() {
        return invalidValues;
    }

    @NotNull
    public static SemanticValidationResultImpl createValidResult() {
        return new SemanticValidationResultImpl();
    }

    @NotNull
    public static SemanticValidationResultImpl createInvalidResult(@NotNull final String messageKey,
                                                                   @NotNull final Collection invalidValues) {
        return new SemanticValidationResultImpl(messageKey, invalidValues);
    }

    @Override
    public boolean equals(final Object that) {
        // Equality, hash and text all work on every field by reflection: two invalid results with
        // the same key and equal invalid-value lists, in the same order, are equal.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @NotNull
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
