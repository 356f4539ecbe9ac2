package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.schedule.template.Continuous;
import com.callazo.green.addonsupport.access.schedule.template.Dated;
import com.callazo.green.addonsupport.access.schedule.template.DatedList;
import com.callazo.green.addonsupport.access.schedule.template.DatedRange;
import com.callazo.green.addonsupport.access.schedule.template.DatedWeekly;
import com.callazo.green.addonsupport.access.schedule.template.Weekly;
import com.callazo.green.addonsupport.access.schedule.template.Wildcard;

/**
 * Creates schedule templates.
 */
public interface ScheduleTemplateFactory {
    <T> Continuous<T> createContinuous(SchedulePriority<T> priority) throws IllegalArgumentException;

    <T> Dated<T> createDated(SchedulePriority<T> priority) throws IllegalArgumentException;

    <T> DatedWeekly<T> createDatedWeekly(SchedulePriority<T> priority) throws IllegalArgumentException;

    <T> DatedList<T> createDatedList(SchedulePriority<T> priority) throws IllegalArgumentException;

    <T> DatedRange<T> createDatedRange(SchedulePriority<T> priority) throws IllegalArgumentException;

    <T> Weekly<T> createWeekly(SchedulePriority<T> priority) throws IllegalArgumentException;

    <T> Wildcard<T> createWildcard(SchedulePriority<T> priority) throws IllegalArgumentException;
}
