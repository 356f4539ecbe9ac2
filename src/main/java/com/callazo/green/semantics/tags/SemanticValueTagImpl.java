/*
 * Pairs an existing tag with a fixed string value. The id, name, display name, description, type
 * and creator are read from the wrapped tag on each call, so later edits to that tag show up here.
 * The tag and value are final, and equals, hashCode and toString are computed by reflection over
 * these two fields.
 */
package com.callazo.green.semantics.tags;

import com.callazo.green.semantics.SemanticCreatorType;

import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

public class SemanticValueTagImpl implements SemanticValueTag {
    private final String value;
    private final SemanticTag tag;

    public SemanticValueTagImpl(@NotNull SemanticTag tag, @NotNull String value) {
        this.tag = tag;
        this.value = value;
    }

    @NotNull
    public String getTagName() {
        return tag.getTagName();
    }

    @NotNull
    @Override
    public String getValue() {
        return value;
    }

    @Override
    @NotNull
    public String getId() {
        return tag.getId();
    }

    public String getDisplayName(@NotNull Locale locale) {
        return tag.getDisplayName(locale);
    }

    public String getDescription(@NotNull Locale locale) {
        return tag.getDescription(locale);
    }

    @NotNull
    public SemanticTagType getTagType() {
        return tag.getTagType();
    }

    @NotNull
    public SemanticCreatorType getCreator() {
        return tag.getCreator();
    }

    @Override
    public boolean equals(Object that) {
        // Each field is compared with equals, so two value tags are equal when their values match
        // and their wrapped tags have equal ids under SemanticTagImpl's equals.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        // Combines the value's hash with the wrapped tag's own hashCode.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    @NotNull
    public String toString() {
        // The output includes the wrapped tag's own toString next to the value.
        return ToStringBuilder.reflectionToString(this);
    }
}
