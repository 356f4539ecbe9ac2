package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;

/**
 * A weekly schedule template.
 */
public interface Weekly<T> extends ScheduleTemplate<T> {
}
