package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import java.util.Date;

/**
 * A weekly schedule template within a range of dates.
 */
public interface DatedWeekly<T> extends ScheduleTemplate<T> {
}
