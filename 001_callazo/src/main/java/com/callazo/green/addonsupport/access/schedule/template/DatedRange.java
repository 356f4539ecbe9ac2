package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import java.util.Date;

/**
 * A schedule template for a range of dates.
 */
public interface DatedRange<T> extends ScheduleTemplate<T> {
}
