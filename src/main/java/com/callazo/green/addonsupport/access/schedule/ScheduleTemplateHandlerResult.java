/*
 * Offers the same seven per-kind methods as ScheduleTemplateHandler, but each returns a V that the
 * generic dispatch on ScheduleTemplate passes back to its caller. One V is fixed for the whole
 * handler, so every kind must yield the same result type. For example, a handler with V of String
 * can return a label for whichever kind it gets.
 */
package com.callazo.green.addonsupport.access.schedule;

import com.callazo.green.addonsupport.access.schedule.template.Continuous;
import com.callazo.green.addonsupport.access.schedule.template.Dated;
import com.callazo.green.addonsupport.access.schedule.template.DatedList;
import com.callazo.green.addonsupport.access.schedule.template.DatedRange;
import com.callazo.green.addonsupport.access.schedule.template.DatedWeekly;
import com.callazo.green.addonsupport.access.schedule.template.Weekly;
import com.callazo.green.addonsupport.access.schedule.template.Wildcard;
import org.jetbrains.annotations.NotNull;

/**
 * Like {@link ScheduleTemplateHandler}, but each method returns a result, which
 * {@code dispatch(handler, args)} returns.
 */
public interface ScheduleTemplateHandlerResult<V> {
    V handleContinuous(@NotNull Continuous<?> template, Object... args);

    V handleDated(@NotNull Dated<?> template, Object... args);

    V handleDatedList(@NotNull DatedList<?> template, Object... args);

    V handleDatedRange(@NotNull DatedRange<?> template, Object... args);

    V handleDatedWeekly(@NotNull DatedWeekly<?> template, Object... args);

    V handleWeekly(@NotNull Weekly<?> template, Object... args);

    V handleWildcard(@NotNull Wildcard<?> template, Object... args);
}
