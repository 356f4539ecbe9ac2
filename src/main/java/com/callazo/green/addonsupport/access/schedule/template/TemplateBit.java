package com.callazo.green.addonsupport.access.schedule.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a schedule template interface with its bit in the set of template kinds a schedule
 * priority allows (bit i stands for schedule type i: weekly, date, range, calendar, list,
 * wildcard, continuous, dated weekly).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TemplateBit {
    /**
     * @return the bit of the template kind
     */
    int value();
}
