package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;
import java.util.Date;

/**
 * A dated schedule template.
 */
public interface Dated<T> extends ScheduleTemplate<T> {
}
