/*
 * Template for a list of date rules. Its bit 0x10 is bit 4, the list kind. The list is rebuilt by
 * calling clearDateRuleList and then addDateRule once for each rule.
 */
package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * A schedule template for a list of dates.
 */
@TemplateBit(0x10)
public interface DatedList<T> extends ScheduleTemplate<T> {
    List<DateRule> getDateRuleList();

    void clearDateRuleList() throws WritePrivilegeException;

    void addDateRule(@NotNull DateRule date) throws WritePrivilegeException;
}
