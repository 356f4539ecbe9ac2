package com.callazo.green.addonsupport.access.trend;

import java.util.Date;
import org.jetbrains.annotations.NotNull;

/**
 * The time range of a trend query.
 */
public interface TrendRange {
    @NotNull
    Date getStartDate();

    @NotNull
    Date getEndDate();
}
