/*
 * Creates stack statistics by delegating to an addon statistics factory and wrapping each result,
 * or, when that factory is null, by falling back to a default stack factory named "default". Each
 * statistic created here is appended to a local list that getStatistics returns as a copy and
 * dispose clears. With an addon factory present, createFactory returns a new wrapper around the
 * addon sub-factory, so that sub-factory's statistics go into its own list, not this one.
 */
package com.callazo.green.addonsupport.bacnet.impl.statistics;

import com.callazo.green.addonsupport.bacnet.api.statistics.ICounterStatistic;
import com.callazo.green.addonsupport.bacnet.api.statistics.IGaugeStatistic;
import com.callazo.green.addonsupport.bacnet.api.statistics.IMeterStatistic;
import com.callazo.green.addonsupport.bacnet.api.statistics.IStatisticsFactory;
import com.callazo.green.addonsupport.bacnet.api.statistics.ITimerStatistic;
import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackTimerStatistic;
import com.callazo.green.comm.statistics.DefaultStackStatisticsFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class WrapperStackStatisticsFactory implements IStackStatisticsFactory {

    private final IStatisticsFactory factory;
    private final IStackStatisticsFactory stackFactory;
    /**
     * Holds wrapped and default-created statistics alike, in creation order; names are not
     * checked, so two creations with the same name add two entries.
     */
    private List<IStackStatistic> statistics = new ArrayList<>();

    public WrapperStackStatisticsFactory(final IStatisticsFactory factory) {
        // The default factory is built even when an addon factory is given, but is only used when
        // factory is null.
        this.stackFactory = new DefaultStackStatisticsFactory("default");
        this.factory = factory;
    }

    @Override
    public String getName() {
        // A null factory selects the default path; every method below repeats this check.
        if(factory == null) {
            return stackFactory.getName();
        }
        return factory.getName();
    }

    @Override
    public IStackStatisticsFactory createFactory(String name) {
        if(factory == null) {
            // Without an addon factory the default factory's sub-factory is returned as is, not
            // wrapped in this class.
            return stackFactory.createFactory(name);
        }
        final IStatisticsFactory subFactory = factory.createFactory(name);
        return new WrapperStackStatisticsFactory(subFactory);
    }

    @Override
    public IStackMeterStatistic createMeterStatistic(String name) {

        if(factory == null) {
            // Default-created statistics are still recorded, so getStatistics lists them the same
            // as wrapped ones.
            IStackMeterStatistic smeter =  stackFactory.createMeterStatistic(name);
            statistics.add(smeter);
            return smeter;
        }

        final IMeterStatistic meter = factory.createMeterStatistic(name);
        WrappedMeterStatistic wmeter = new WrappedMeterStatistic(meter);
        statistics.add(wmeter);
        return wmeter;
    }

    @Override
    public IStackTimerStatistic createTimerStatistic(String name) {
        if(factory == null) {
            IStackTimerStatistic stimer =  stackFactory.createTimerStatistic(name);
            statistics.add(stimer);
            return stimer;
        }

        final ITimerStatistic timer = factory.createTimerStatistic(name);
        WrappedTimerStatistic wtimer = new WrappedTimerStatistic(timer);
        statistics.add(wtimer);
        return wtimer;
    }

    @Override
    public IStackCounterStatistic createCounterStatistic(String name) {
        if(factory == null) {
            IStackCounterStatistic scounter =  stackFactory.createCounterStatistic(name);
            statistics.add(scounter);
            return scounter;
        }

        final ICounterStatistic counter = factory.createCounterStatistic(name);
        WrappedCounterStatistic wcounter = new WrappedCounterStatistic(counter);
        statistics.add(wcounter);
        return wcounter;
    }

    @Override
    public IStackGaugeStatistic createGaugeStatistic(String name, Supplier<Long> getValue) {
        if(factory == null) {
            IStackGaugeStatistic sgauge =  stackFactory.createGaugeStatistic(name, getValue);
            statistics.add(sgauge);
            return sgauge;
        }

        // The supplier goes to the addon gauge; the wrapper then samples that gauge whenever its
        // getValue is called.
        final IGaugeStatistic gauge = factory.createGaugeStatistic(name, getValue);
        WrappedGaugeStatistic wgauge = new WrappedGaugeStatistic(gauge);
        statistics.add(wgauge);
        return wgauge;
    }

    @Override
    public void dispose() {
        if(factory == null) {
           stackFactory.dispose();
        } else {
            factory.dispose();
        }
        // The list is cleared after the underlying factory is disposed; statistic objects already
        // handed out stay with their callers.
        statistics.clear();
    }

    public List<IStackStatistic> getStatistics() {
        // A copy, so callers can change it without touching the tracked list, and statistics
        // created later do not show up in an earlier copy.
        return new ArrayList<>(statistics);
    }



}
