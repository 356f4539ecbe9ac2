package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Descriptive structure containing system-defined alarm categories. System-defined alarm
 * categories are categories that the Alarm Manager understands and can be translated. To locate
 * system-defined alarm categories, the Alarm Manager uses symbolic constants, not the underlying
 * alarm category name. For example, alarm categories with a category that matches
 * {@link #SYSTEM_INFO AlarmCategories.SYSTEM_INFO's} alarm category will present using
 * {@code AlarmCategories.SYSTEM_INFO} regardless of its display name. If the underlying
 * alarm category system's text is changed by the customer or the application/language is changed,
 * then these alarms continue to match {@link #SYSTEM_INFO AlarmCategories.SYSTEM_INFO}.</p>
 * <p>The Alarm Manager can only locate system-defined alarm categories using its {@link #get(String)}
 * method or using the {@link #getAvailable(String[])} method. The standard system categories
 * are also listed in {@link #SYSTEM_CATEGORIES}.
 * </p>
 *
 */
public interface AlarmCategories
{
    /**
     * An alarm category for system information. This alarm category is used to
     * send a message from the system with no particular associated with its.
     * A user should respond with a simple acknowledgement.
     */
    @NotNull
    AlarmCategory SYSTEM_INFO = new ConstantAlarmCategoryImpl("system_info");

    /**
     * An alarm category for a system error. This alarm category is used to
     * indicate that the system generated an error that requires
     * user attention.
     */
    @NotNull
    AlarmCategory SYSTEM_ERROR = new ConstantAlarmCategoryImpl("system_error");

    /**
     * An alarm category for a critical system error. This alarm category is used to
     * indicate a critical system error. Critical errors typically
     * require immediately attention.
     */
    @NotNull
    AlarmCategory SYSTEM_CRITICAL_ERROR = new ConstantAlarmCategoryImpl("system_critical_error");

    /**
     * An alarm category that is used in the unknown case. If this category is encounter,
     * then a system-defined category was encountered but the Alarm Manager does not
     * recognize it.
     */
    @NotNull
    AlarmCategory UNKNOWN = new ConstantAlarmCategoryImpl("unknown");

    /**
     * The alarm category that applications should use when creating local alarm
     * categories. An local alarm is an alarm that starts and stops from
     * the polling (generally by a module). All alarms created by the
     * module {@code com.callazo.modulesupport.alarmmanager} will use this
     * alarm category.
     */
    @NotNull
    AlarmCategory MODULE_ALARM = new ConstantAlarmCategoryImpl("module_alarm");

    /**
     * A collection of the standard system defined categories. This can be used for the filter
     * to switch the subscription between standard system categories and other alarm categories.
     *
     * @see AlarmFilter
     * @see AlarmFilterFactory#exclude(Collection)
     */
    @NotNull
    List<AlarmCategory> SYSTEM_CATEGORIES =
            Collections.unmodifiableList(Arrays.asList(SYSTEM_INFO, SYSTEM_ERROR, SYSTEM_CRITICAL_ERROR));

    /**
     * A static method to get a collection of standard system defined categories. This can be used for the filter
     * to switch the subscription between standard system categories and other alarm categories.
     *
     * @see AlarmFilter
     * @see AlarmFilterFactory#exclude(Collection)
     */
    public static AlarmCategory[] getSystemCategories()
    {
        // The array is built fresh on every call and holds the same three constants, in the same
        // order, as SYSTEM_CATEGORIES.
        AlarmCategory[] cats =  new AlarmCategory[]{SYSTEM_INFO, SYSTEM_ERROR, SYSTEM_CRITICAL_ERROR};
        // Returns a copy, so a caller that writes into the returned array does not change
        // SYSTEM_CATEGORIES or the result of any other call.
        return cats.clone();
    }

    /**
     * Gets all of the available alarm categories.
     */
    @NotNull
    Collection<AlarmCategory> getAll();

    /**
     * Gets all of the alarm categories at and above the supplied location. If a category exists
     * both above and at the location in question, the category at the location will be used
     * and then one above will be omitted.
     *
     * @param location location to look above and at; this opject must reference a "model" or "system" location.
     */
    @NotNull
    Collection<AlarmCategory> getViewable(@NotNull Location location);

    /**
     * Gets the alarm category with the desired reference name. If the
     * reference is not known, an exception will be thrown.
     *
     * @throws UnknownAlarmCategoryException if the reference name
     * is not known.
     */
    @NotNull
    AlarmCategory get(@NotNull String referenceName) throws UnknownAlarmCategoryException;

    /**
     * Gets a list of the available alarm categories for the supplied reference
     * name. Unknown reference names are simply omitted from the returned
     * alarm category list.
     * <p>Notes:<ol>
     * <li>The array may have length 0.</li>
     * <li>The returned array may not have the same length as the supplied array.</li>
     * <li>The supplied reference names need not have the same ordering
     * of the returned alarm categories.</ol>
     *
     * @param referenceNames all of the known reference names.
     */
    @NotNull
    AlarmCategory[] getAvailable(@NotNull String... referenceNames);
}
