/*
 * Provides a base trend source bound to one location and source type that reports itself as a
 * plain trend: not interval, COV or wire, with no buffer, historian settings or stored samples.
 * Subclasses supply only retrieveTrendSampleData. getTrendData checks the DIRECT_ACCESS
 * permission, fetches the trend assistant bean, asks the subclass for samples, then passes the
 * range, those samples and this source to a trendData bean that builds the result. The interval,
 * COV increment and historian COV timeout getters throw TrendException naming the location's GQL
 * path.
 */
package com.callazo.green.addonsupport.access.aspect.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.aspect.TrendSource;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendRange;
import com.callazo.green.addonsupport.access.trend.TrendSample;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.security.permission.AddOnAPIPermission;

import java.security.AccessController;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * An abstract implementation of the TrendSource interface.
 */
public abstract class AbstractTrendSource<S extends TrendSample> implements TrendSource {
    private Location location;
    private Type type;

    /**
     * Return a new TrendSource.
     *
     * @param location the Location in the graph.
     * @param type the source type.
     */
    public AbstractTrendSource(Location location, Type type)
    {
        this.location = location;
        this.type = type;
    }

    /**
     * Returns the Location.
     *
     * @return the Location in the graph.
     */
    @NotNull
    @Override
    public Location getLocation()
    {
        return location;
    }

    /**
     * Returns the TrendSource type.
     *
     * @return the TrendSource type.
     */
    @NotNull
    @Override
    public Type getType()
    {
        return type;
    }

    @Override
    public boolean isEnabled() { return true; }

    @Override
    @NotNull
	@SuppressWarnings("unchecked")
    public TrendData<S> getTrendData(@NotNull TrendRange range)
    {
        // AccessController throws an AccessControlException here when the calling code lacks
        // DIRECT_ACCESS, so nothing is fetched or built without it.
        AccessController.checkPermission(AddOnAPIPermission.DIRECT_ACCESS);

        // The assistant is looked up on every call rather than kept in a field, and it is handed
        // to the subclass so that it can create analog or digital samples.
        TrendAspectAssistant trendAspectAssistant = ApplicationContextFactory.getBean(TrendAspectAssistant.class, "trendAspectAssistant", new Object[0]);
        TrendSampleData trendSampleData = retrieveTrendSampleData(range, trendAspectAssistant);

        Package pkg = Package.getPackage("com.callazo.green.addonsupport.access.aspect.util");
        // The unchecked cast to TrendData<S> holds only if the samples the subclass returned are
        // of type S.
        return ApplicationContextFactory.getBean(pkg, TrendData.class, "trendData", new Object[]{range, trendSampleData, this});
    }

    /**
     * Subclass hook that must return non-null sample data for the range, building its samples
     * through the given assistant.
     */
    @NotNull
    public abstract TrendSampleData retrieveTrendSampleData(@NotNull  TrendRange range, TrendAspectAssistant trendAspectAssistant);

    @Override
    public boolean isInterval() {
        return false;
    }

    @Override
    public long getSampleInterval() throws TrendException
    {
        // isInterval defaults to false, so callers should check it first; this default always
        // throws.
        throw new TrendException(location.getGQLPath() + " is not an interval trend");
    }

    @Override
    public boolean isCOV() {
        return false;
    }

    @Override
    public boolean isWire() {
        return false;
    }

    @Override
    public float getCOVIncrement() throws TrendException
    {
        // isCOV defaults to false, so this default always throws.
        throw new TrendException(location.getGQLPath() + " is not a COV trend");
    }

    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public boolean isStopWhenFull() {
        return false;
    }

    @Override
    public boolean isHistorianEnabled() {
        return false;
    }

    @Override
    public int getHistorianTrigger() {
        return 0;
    }

    @Override
    public long getHistorianCovTriggerTimeoutInSeconds() throws TrendException
    {
        throw new TrendException(location.getGQLPath() + " is not a COV trend");
    }

    @Override
    @NotNull
    public Date getOldestSampleTimeInDatabase() {
        // Date(0) is the epoch; it goes with the zero sample count reported below.
        return new Date(0);
    }

    @Override
    @NotNull
    public Date getLatestSampleTimeInDatabase() {
        return new Date(0);
    }

    @Override
    public int getNumberOfSamplesInDatabase() {
        return 0;
    }

    @Override
    public boolean isHistorianExpirationSystemDefault() {
        return false;
    }

    @Override
    public int getHistorianExpirationDays() {
        return 0;
    }

    @Override
    public int getSystemDefaultExpirationDays() {
        return 0;
    }
}
