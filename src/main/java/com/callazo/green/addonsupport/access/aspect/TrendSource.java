/*
 * Describes a trended object. It offers range queries for trend and quarantine samples, and
 * sampling settings: interval or change-of-value, COV increment, buffer size and stop-when-full.
 * It also gives historian settings and statistics on the samples stored in the database.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendRange;
import com.callazo.green.addonsupport.access.trend.TrendSample;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides access to the trend capabilities of an object
 */
public interface TrendSource extends Aspect
{
    /**
     * The wildcard return types let the analog, digital and equipment color subinterfaces narrow
     * the sample type through covariant overrides.
     */
    @NotNull TrendData<? extends TrendSample> getTrendData(@NotNull final TrendRange range);
    @NotNull List<? extends TrendSample> getQuarantineData(@NotNull final TrendRange range);

    boolean isEnabled();

    @NotNull
    Type getType();

    boolean isInterval();

    long getSampleInterval() throws TrendException;

    boolean isCOV();

    boolean isWire();

    float getCOVIncrement() throws TrendException;

    int getBufferSize();

    boolean isStopWhenFull();

    boolean isHistorianEnabled();

    int getHistorianTrigger();

    long getHistorianCovTriggerTimeoutInSeconds() throws TrendException;

    @NotNull Date getOldestSampleTimeInDatabase();
    @NotNull Date getLatestSampleTimeInDatabase();
    int getNumberOfSamplesInDatabase();
    /**
     * When this returns true, getSystemDefaultExpirationDays sits alongside
     * getHistorianExpirationDays as the other expiration figure.
     */
    boolean isHistorianExpirationSystemDefault();
    int getHistorianExpirationDays();
    int getSystemDefaultExpirationDays();

    /**
     * Has four kinds, one more than the analog, digital and equipment color subinterfaces cover.
     */
    enum Type
    {
        Digital,
        Analog,
        EquipmentColor,
        Complex
    }
}
