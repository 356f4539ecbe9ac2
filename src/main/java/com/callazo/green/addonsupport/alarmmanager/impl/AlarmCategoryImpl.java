/*
 * Read-only view of one alarm category backed by two core nodes: the category node supplies the
 * reference name and display names, and its icon child supplies the image URL. Attributes are read
 * from the nodes on every call rather than copied. Equality, hash code and ordering use only the
 * reference name, so any AlarmCategory with the same name counts as equal to this one.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.alarmmanager.AlarmCategory;
import com.callazo.green.core.data.CoreNode;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class AlarmCategoryImpl implements AlarmCategory {
    @NotNull
    private final CoreNode catNode;
    @NotNull
    private final CoreNode iconNode;

    /**
     * No null checks are made; a null node would only surface when a getter is first called.
     */
    public AlarmCategoryImpl(CoreNode catNode, CoreNode iconNode) {
        this.catNode = catNode;
        this.iconNode = iconNode;
    }

    @Override
    @NotNull
    public String getCategoryName() {
        return catNode.getAttribute(CoreNode.DISPLAY_NAME);
    }

    @Override
    @NotNull
    public String getCategoryName(@NotNull Locale locale) {
        return catNode.getAttribute(CoreNode.DISPLAY_NAME, locale);
    }

    @Override
    @NotNull
    public String getReferenceName() {
        return catNode.getReferenceName();
    }

    @Override
    @NotNull
    public String getIconImagePath() {
        return iconNode.getAttribute(CoreNode.URL);
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Accepts any AlarmCategory implementation, not just this class, as long as the reference
        // names match.
        if (!(o instanceof AlarmCategory that)) return false;

        return getReferenceName().equals(that.getReferenceName());
    }

    @Override
    public int hashCode() {
        return getReferenceName().hashCode();
    }

    @Override
    public int compareTo(AlarmCategory o) {
        // Plain String ordering of reference names, consistent with equals; for example "alpha"
        // sorts before "beta".
        return getReferenceName().compareTo(o.getReferenceName());
    }

    @Override
    public String toString() {
        return "AlarmCategoryImpl{refName=" + getReferenceName() +
                '}';
    }
}
