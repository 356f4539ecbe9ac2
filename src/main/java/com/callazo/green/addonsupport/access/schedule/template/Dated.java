/*
 * Template for the dates matched by one DateRule. Its bit 0x02 is bit 1, the date kind among the
 * template kinds a priority allows.
 */
package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import org.jetbrains.annotations.NotNull;

/**
 * A dated schedule template.
 */
@TemplateBit(0x02)
public interface Dated<T> extends ScheduleTemplate<T> {
    @NotNull
    DateRule getDateRule();

    void setDateRule(@NotNull DateRule date) throws WritePrivilegeException;
}
