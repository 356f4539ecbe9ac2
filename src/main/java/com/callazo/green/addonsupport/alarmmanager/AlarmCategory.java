package com.callazo.green.addonsupport.alarmmanager;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Describes an alarm category. Alarm categories have an opaque reference name associated
 * with each category. This opaque name is used to identify the category on the system.
 * A categories name may bot be unique.
 */
public interface AlarmCategory extends Comparable<AlarmCategory>
{
    /**
     * Gets the display name of the alarm category using the system locale.
     * The display name presentable to the user.
     */
    @NotNull
    String getCategoryName();

    /**
     * Gets the display name of the alarm category using the supplied locale.
     * The display name presentable to the user. If translations are used and the
     * supplied locale is not present, the display name in the system default
     * locale will be returned.
     */
    @NotNull
    String getCategoryName(@NotNull Locale locale);

    /**
     * Gets the reference name associated with the alarm category. The reference name
     * uniquely identifies an alarm category and is used by the system:
     * <ol><li>The reference name of an alarm category is the value that is
     * used to persist they alarm category. Alarm categories are persisted
     * when a wizard is created, modified, saved and reopened later.
     * </li><li>The reference name is used to determine if
     * this alarm category represents another alarm category instance.
     * Alarm categories can be collected and their duplicates removed.
     * </li></ol>
     * Reference names are case sensitive and should always start with
     * a letter.
     */
    @NotNull
    String getReferenceName();

    /**
     * Gets the path of a image to use as the icon in the GUI for the alarm category.
     *
     * @return the path of an image to use in the GUI for the alarm category.
     */
    @NotNull
    String getIconImagePath();
}
