/*
 * One timed trend record, whose type separates data values from the log's special records.
 */
package com.callazo.green.addonsupport.access.trend;

import java.util.Date;
import org.jetbrains.annotations.NotNull;

/**
 * One sample of trend data.
 */
public interface TrendSample {
    @NotNull
    Date getTime();

    long getTimeInMillis();

    @NotNull
    TrendType getType();

    float getSpecialValue();
}
