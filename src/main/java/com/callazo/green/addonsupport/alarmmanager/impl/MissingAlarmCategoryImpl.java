package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.alarmmanager.AlarmCategory;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an alarm category known only by its reference name. It keeps that name and takes the
 * display name, localized name and icon path from a supplied unknown category.
 */
public class MissingAlarmCategoryImpl implements AlarmCategory
{
    private final String referenceName;
    private final AlarmCategory unknownCategory;

    public MissingAlarmCategoryImpl(String referenceName, AlarmCategory unknownCategory)
    {
        // Both arguments are stored as given. A null referenceName makes equals, hashCode and
        // compareTo throw NullPointerException.
        this.referenceName = referenceName;
        this.unknownCategory = unknownCategory;
    }

    @Override
    @NotNull
    public String getCategoryName()
    {
        return unknownCategory.getCategoryName();
    }

    @Override
    @NotNull
    public String getCategoryName(@NotNull Locale locale)
    {
        return unknownCategory.getCategoryName(locale);
    }

    @Override
    @NotNull
    public String getReferenceName()
    {
        return referenceName;
    }

    @Override
    @NotNull
    public String getIconImagePath()
    {
        return unknownCategory.getIconImagePath();
    }

    /**
     * Equality, hash and ordering use the reference name alone, so this object equals any
     * AlarmCategory with the same reference name, whatever its other values.
     */
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof AlarmCategory))
            return false;

        AlarmCategory that = (AlarmCategory) o;

        return referenceName.equals(that.getReferenceName());
    }

    public int hashCode()
    {
        return referenceName.hashCode();
    }

    public int compareTo(AlarmCategory o)
    {
        return referenceName.compareTo(o.getReferenceName());
    }

    public String toString()
    {
        return "MissingAlarmCategoryImpl{refName=" + referenceName + ", delegate=" + unknownCategory + "}";
    }
}
