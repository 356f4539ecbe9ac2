/*
 * Reads the integer held by the TemplateBit annotation on a schedule template class; an
 * unannotated class makes getAnnotation return null, so value() throws NullPointerException.
 */
package com.callazo.green.addonsupport.access.schedule.template;

import com.callazo.green.addonsupport.access.schedule.ScheduleTemplate;

import org.jetbrains.annotations.NotNull;

public class TemplateBitHelper {
    public static int getBitForTemplateClass(@NotNull Class<? extends ScheduleTemplate> schedClass) {
        TemplateBit templateBit = schedClass.getAnnotation(TemplateBit.class);
        return templateBit.value();
    }
}
