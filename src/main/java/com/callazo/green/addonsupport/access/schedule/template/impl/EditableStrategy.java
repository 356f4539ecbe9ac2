package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.SchedulePriority;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandler;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandlerResult;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleCategoryImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePeriodImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePriorityImpl;
import com.callazo.green.addonsupport.access.schedule.period.PeriodStart;
import com.callazo.green.addonsupport.access.schedule.period.impl.PeriodFactoryImpl;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Provides operations needed before a template can be added to a priority.
 */
public class EditableStrategy<T> extends TemplateStrategyAbstractBase<T> {
    SchedulePriorityImpl<T> priority;
    Map<Locale, String> descriptions = new HashMap<Locale, String>();
    SortedSet<SchedulePeriod<T>> periods = new TreeSet<SchedulePeriod<T>>();

    /**
     * Instantiate an editable (i.e. not yet added) template
     * @param priority     The priority this will be added to
     */
    public EditableStrategy(@NotNull SchedulePriorityImpl<T> priority) {
        // No schedule exists until the template is added, so the base gets null and getSchedule
        // returns null here.
        super(priority.getContext(), null);
        this.priority = priority;
    }

    /**
     * Returns the description for the locale of the current user
     */
    @NotNull
    @Override
    public String getDescription() {
        // Uses the current operator's locale, so two users with different locales can see
        // different descriptions.
        return getDescription(context.getUserSession().getOperator().getUserLocale());
    }

    /**
     * Returns the description for the given locale (empty if none was set)
     */
    @NotNull
    @Override
    public String getDescription(@NotNull Locale locale)
    {
        context.ensureRead();
        String desc = descriptions.get(locale);
        // A locale with no description gives an empty string, never null.
        return desc == null ? "" : desc;
    }

    /**
     * This sets the description for the particular locale associated with the current user
     */
    @Override
    public void setDescription(String desc) {
        setDescription(desc, context.getUserSession().getOperator().getUserLocale());
    }

    /**
     * Sets the description for the given locale
     */
    public void setDescription(String desc, @NotNull Locale locale)
    {
        context.ensureWrite();
        // A second call for the same locale replaces the earlier text.
        descriptions.put(locale, desc);
    }

    /**
     * Internal method to add a new period
     * @throws IllegalArgumentException if the start or end time overlaps with other periods on this priority
     */
    @Override
    public void addPeriod(@NotNull SchedulePeriod<T> newPeriod) {
        context.ensureWrite();
        // The cast assumes periods come from the period factory; insertion may merge the period
        // with adjacent equal-valued ones.
        insertNewPeriod(periods, (SchedulePeriodImpl<T>)newPeriod);
    }    

    @Override
    public void clearPeriods() {
        context.ensureWrite();
        periods.clear();
    }

    /**
     * Removes the matching period (if any)
     *
     * @param period   period to remove (equals used to find match)
     * @throws IllegalArgumentException if the period is not found
     */
    @Override
    public void removePeriod(@NotNull SchedulePeriod<T> period) {
        context.ensureWrite();
        removePeriod(periods, period);
    }

    /**
     * Not applicable for a schedule not attached to a node
     */
    public void setPeriodsToDefault() throws WritePrivilegeException
    {
        // Resetting to defaults needs an attached node, which an editable template does not have
        // yet.
        throw new UnsupportedOperationException("This should not happen");
    }

    /**
     * Returns a copy of the periods
     */
    @NotNull
    @Override
    public SortedSet<SchedulePeriod<T>> getPeriods() {
        context.ensureRead();
        // The copy keeps callers from changing the stored periods without the write check.
        return new TreeSet<SchedulePeriod<T>>(periods);
    }

    @NotNull
    @Override
    public PeriodStart<T> makePeriod() {
        return new PeriodFactoryImpl<T>(getCategory());
    }

    @NotNull
    @Override
    public ScheduleCategoryImpl<T> getCategory() {
        return priority.getCategory();
    }

    @NotNull
    @Override
    public SchedulePriority<T> getPriority() {
        return priority;
    }

    /**
     * This is applicable for schedules attached to a node; this one is not
     */
    public void dispatch(@NotNull ScheduleTemplateHandler handler, Object... args) throws AbstractMethodError {
        // Dispatch goes through the owning template class, not through this strategy.
        throw new InternalError("This method should not be reached.");
    }

    /**
     * This is applicable for schedules attached to a node; this one is not
     */
    public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> handler, Object... args) throws AbstractMethodError {
        throw new InternalError("This method should not be reached.");
    }

}
