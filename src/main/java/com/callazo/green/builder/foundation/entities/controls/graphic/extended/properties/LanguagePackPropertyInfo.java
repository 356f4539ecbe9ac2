/*
 * A property variant whose description is resolved through the resource lookup's language-pack
 * method instead of the add-on lookup that PropertyInfo uses. All other property data and behavior
 * come from the base class. The short constructor leaves the remaining fields at the base class
 * defaults.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.addonsupport.viewbuilder.control.properties.Validator;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeListener;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LanguagePackPropertyInfo extends PropertyInfo {
    public LanguagePackPropertyInfo(@NotNull final String propertyID,
                                    @NotNull final String description) {
        super(propertyID, description);
    }

    public LanguagePackPropertyInfo(@NotNull final String propertyID,
                                    @Nullable final String initialValue,
                                    final boolean isSearchable,
                                    @NotNull final String description,
                                    final boolean affectsPreview,
                                    final boolean affectsSize,
                                    final PropertyType type,
                                    @Nullable final ValueChangeListener valueChangeListener,
                                    @Nullable final Validator validator,
                                    @Nullable CharacterValidator characterValidator,
                                    @NotNull List<String> propertiesToValidateOnChange) {
        super(propertyID, initialValue, isSearchable, description, affectsPreview, affectsSize, type, valueChangeListener, validator, characterValidator, propertiesToValidateOnChange);
    }

    @Override
    @NotNull
    String getDescription(ResourceLookupInternal resourceLookup) {
        final String description = resourceLookup.lookupTextFromWebCTRLLanguagePack(this.description);
        return  description;
    }

    /**
     * This class declares no fields, so reflective equality and hashing compare the fields
     * inherited from PropertyInfo.
     */
    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Simple style prints the field values on one line without field names, unlike the base
     * class's multi-line style.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
