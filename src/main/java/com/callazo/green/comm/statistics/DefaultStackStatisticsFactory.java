/*
 * Builds a tree of statistics factories in which each factory creates meters, timers, counters and
 * gauges, keeps them in its own list, and passes itself to each one so the statistic's name is
 * prefixed with the factory's dotted path. Sub-factories made by createFactory get this factory as
 * parent and are kept so that getStatistics can gather the whole subtree.
 */
package com.callazo.green.comm.statistics;

import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackTimerStatistic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class DefaultStackStatisticsFactory implements IStackStatisticsFactory {

    private String name;
    /**
     * Holds only factories made through createFactory, which getStatistics walks recursively.
     */
    private List<IStackStatisticsFactory> subFactories = new ArrayList<>();
    private List<IStackStatistic> statistics = new ArrayList<>();
    private IStackStatisticsFactory parentFactory = null;

    public DefaultStackStatisticsFactory(String name) {
        this.name = name;
    }

    public DefaultStackStatisticsFactory(String name, IStackStatisticsFactory parent) {
        this.parentFactory = parent;
        this.name = name;
    }

    @Override
    public String getName() {
        // For example, a root "stack" with a child "bacnet" gives "stack.bacnet", and a meter "rx"
        // created there reports "stack.bacnet.rx".
        if (parentFactory != null) {
            return parentFactory.getName() + "." +  name;
        }
        else {
            return name;
        }
    }

    @Override
    public IStackStatisticsFactory createFactory(String name) {
        DefaultStackStatisticsFactory subFactory = new DefaultStackStatisticsFactory(name,this);
        subFactories.add(subFactory);
        return subFactory;
    }

    @Override
    public IStackMeterStatistic createMeterStatistic(String name) {
        IStackMeterStatistic meter =  new DefaultMeter(name, this);
        statistics.add( meter);
        return meter;
    }

    @Override
    public IStackTimerStatistic createTimerStatistic(String name) {
        IStackTimerStatistic timer = new DefaultTimer(name, this);
        statistics.add(timer);
        return timer;
    }

    @Override
    public IStackCounterStatistic createCounterStatistic(String name) {
        IStackCounterStatistic counter = new DefaultCounter(name, this);
        statistics.add(counter);
        return counter;
    }

    @Override
    public IStackGaugeStatistic createGaugeStatistic(String name, Supplier<Long> getValue) {
        IStackGaugeStatistic gauge = new DefaultGauge(name, getValue, this);
        statistics.add(gauge);
        return gauge;
    }

    @Override
    public void dispose() {
        // Clears only this factory's own list; sub-factories and their statistics are still
        // returned by getStatistics.
        statistics.clear();
    }

    @Override
    public List<IStackStatistic> getStatistics() {
        // Copying first keeps callers from changing the internal list, and the result lists this
        // factory's statistics before each sub-factory's, in creation order.
        List<IStackStatistic> completeList = new ArrayList<>(statistics);
        for (IStackStatisticsFactory sub:subFactories) {
            completeList.addAll(sub.getStatistics());
        }
        return completeList;
    }

}
