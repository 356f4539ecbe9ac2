/*
 * Wraps a priority-level core node of a schedule category and exposes its display name, sort
 * index, default periods and the template forms it allows. Each read goes through getNode, which
 * refreshes the stored node via the Context before use. Template support is read from an integer
 * bitmask in the node's bits child.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.SchedulePriority;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.schedule.template.TemplateBitHelper;
import com.callazo.green.addonsupport.access.schedule.template.impl.PeriodUtil;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.sched.DailyScheduleEntry;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;

public class SchedulePriorityImpl<T> implements SchedulePriority<T> {
    private Context context;
    private ScheduleCategoryImpl<T> category;
    private CoreNode node;

    public SchedulePriorityImpl(Context context, ScheduleCategoryImpl<T> category, CoreNode node) {
        this.context = context;
        this.category = category;
        this.node = node;
    }

    private CoreNode getNode() {
        // The refreshed node replaces the field, so later calls start from the converted node.
        node = context.ensureReadAndConvert(node);
        return node;
    }

    @NotNull
    public String getDescription() {
        return getNode().getDisplayName();
    }

    @NotNull
    public String getDescription(@NotNull Locale locale) {
        return getNode().getDisplayName(locale);
    }

    public int getIndex() {
        return getNode().getSort();
    }

    public ScheduleCategoryImpl<T> getCategory() {
        return category;
    }

    @NotNull
    public SortedSet<SchedulePeriod<T>> getDefaultPeriods() {
        // The category's core object supplies this level's default transitions. DailyScheduleEntry
        // and PeriodUtil turn them into a sorted period set, which is returned read-only.
        List transitions = getCategory().getCoreCategoryObject().getDefaultScheduleForLevel(getNode());
        DailyScheduleEntry entry = new DailyScheduleEntry(transitions);
        return Collections.unmodifiableSortedSet(new PeriodUtil<T>(category).getPeriods(entry));
    }

    public boolean supportsTemplate(@NotNull Class<? extends ScheduleTemplate> schedClass) {
        // Tests one template bit against the mask. With a mask of 5, a template bit of 4 gives 5 &
        // 4 = 4, so the template is supported; a bit of 2 gives 0, so it is not.
        return (getBits().getIntegerValue() & TemplateBitHelper.getBitForTemplateClass(schedClass)) != 0;
    }

    private CoreBitStringNode getBits() {
        try {
            return (CoreBitStringNode) getNode().getChild("bits");
        } catch (CoreNotFoundException e) {
            // A missing bits child is reported as an integrity failure rather than as an
            // unsupported template.
            throw new CoreIntegrityException("Cannot find bits child of schedule priority", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Equality compares the database ids of the stored node fields without refreshing them.
        return node.getDbid() == ((SchedulePriorityImpl) o).node.getDbid();
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }

    public Context getContext() {
        return context;
    }
}
