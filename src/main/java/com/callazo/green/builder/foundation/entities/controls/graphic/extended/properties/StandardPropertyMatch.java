/*
 * Represents one property of a control's storage that a search has found. It exposes the
 * property's stored value and a fixed display name, and can replace text within the value in
 * place. Values are read from ControlStorage on each call rather than cached, so they reflect
 * later edits made elsewhere.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.viewbuilder.control.ResourceLookup;
import com.callazo.green.addonsupport.viewbuilder.control.properties.PropertyMatch;
import com.callazo.green.builder.foundation.search.SearchUtils;

import java.util.Objects;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class StandardPropertyMatch implements PropertyMatch {
    private final String propertyId;
    private final String displayNameForCurrentLocale;
    private final ControlStorage controlStorage;

    public StandardPropertyMatch(String propertyId, String displayNameForCurrentLocale, ControlStorage controlStorage) {
        this.propertyId = propertyId;
        this.displayNameForCurrentLocale = displayNameForCurrentLocale;
        this.controlStorage = controlStorage;
    }

    @Override
    public boolean replace(String replaceWhat, String replaceWith, boolean caseSensitive) {
        final String value = controlStorage.getProperty(propertyId);

        // SearchUtils.replace produces the candidate value. It is written back only when it
        // differs from the stored value, so the boolean result tells the caller whether the
        // storage changed.
        final String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);

        // Objects.equals also treats two nulls as equal, so if both the stored value and the
        // result are null, nothing is written and false is returned.
        if (Objects.equals(newValue, value)) {
            return false;
        }

        controlStorage.setProperty(propertyId, newValue);

        return true;
    }

    @NotNull
    @Override
    public String getDescription(@NotNull ResourceLookup resourceLookup) {
        return displayNameForCurrentLocale;
    }

    @NotNull
    @Override
    public String getValue() {
        return controlStorage.getProperty(propertyId);
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
