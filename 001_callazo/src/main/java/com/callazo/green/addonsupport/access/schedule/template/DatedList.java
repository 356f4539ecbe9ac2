package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import java.util.Date;

/**
 * A schedule template for a list of dates.
 */
public interface DatedList<T> extends ScheduleTemplate<T> {
}
