package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;

/**
 * A continuous schedule template (from a start to an end date and time).
 */
public interface Continuous<T> extends ScheduleTemplate<T> {
}
