package com.callazo.green.addonsupport.access.schedule;

/**
 * Creates schedule templates.
 */
public interface ScheduleTemplateFactory {
}
