/*
 * Looks up schedule categories, either all of them or one by reference name, optionally narrowed
 * to boolean or multistate (integer-valued) categories, and returns the factory that creates
 * schedule templates. A name that resolves to nothing gives UnresolvableException, and the typed
 * lookups also give ScheduleTypeMismatchException when the category holds the other value type.
 */
package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.UnresolvableException;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * Finds and edits schedules.
 */
public interface ScheduleManager {
    Collection<ScheduleCategory> getAllScheduleCategories();

    ScheduleCategory getScheduleCategoryByReferenceName(@NotNull String referenceName) throws UnresolvableException;

    Collection<ScheduleCategory<Boolean>> getBooleanScheduleCategories();

    @NotNull
    ScheduleCategory<Boolean> getBooleanScheduleCategoryByReferenceName(@NotNull String referenceName) throws UnresolvableException, ScheduleTypeMismatchException;

    Collection<ScheduleCategory<Integer>> getMultistateScheduleCategories();

    ScheduleCategory<Integer> getMultistateScheduleCategoryByReferenceName(@NotNull String referenceName) throws UnresolvableException, ScheduleTypeMismatchException;

    @NotNull
    ScheduleTemplateFactory getScheduleTemplateFactory();
}
