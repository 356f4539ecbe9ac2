/*
 * Gives one method for each of seven template kinds: Continuous, Dated, DatedList, DatedRange,
 * DatedWeekly, Weekly and Wildcard. A template's dispatch calls the method for its own kind,
 * passing itself and the arguments given to dispatch, so the handler receives the template already
 * typed as that kind.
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
 * Handles a schedule template by its kind; a template calls the method for its kind from
 * {@code dispatch(handler, args)}, passing the arguments on.
 */
public interface ScheduleTemplateHandler {
    /**
     * The template's value type is left open, and args holds whatever the dispatch caller passed,
     * as an empty array when it passed none.
     */
    void handleContinuous(@NotNull Continuous<?> template, Object... args);

    void handleDated(@NotNull Dated<?> template, Object... args);

    void handleDatedList(@NotNull DatedList<?> template, Object... args);

    void handleDatedRange(@NotNull DatedRange<?> template, Object... args);

    void handleDatedWeekly(@NotNull DatedWeekly<?> template, Object... args);

    void handleWeekly(@NotNull Weekly<?> template, Object... args);

    void handleWildcard(@NotNull Wildcard<?> template, Object... args);
}
