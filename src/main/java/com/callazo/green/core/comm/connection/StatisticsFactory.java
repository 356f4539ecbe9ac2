package com.callazo.green.core.comm.connection;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.callazo.green.comm.IStackCounterStatistic;
import com.callazo.green.comm.IStackGaugeStatistic;
import com.callazo.green.comm.IStackMeterStatistic;
import com.callazo.green.comm.IStackStatistic;
import com.callazo.green.comm.IStackStatisticsFactory;
import com.callazo.green.comm.IStackTimerStatistic;
import com.callazo.green.commbase.api.IStatGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * This class implements the interface for managing a group of statistics for the BACnetSC stack.  
 */

public class StatisticsFactory implements IStackStatisticsFactory {

    // The factory parent object providing this object to the stack.  Null if this object is top level.
    private IStackStatisticsFactory parentFactory;

    // The name for this level of the group.
    private String name;

    // IStackStatisticsFactories created from this level, empty if none.
    private List<IStackStatisticsFactory> subFactories = new ArrayList<>();

    // List of the already created statistics objects at this level of the factory, empty if none.
    private List<IStackStatistic> statistics = new ArrayList<>();

    // The metrics registry the statistics are registered in.
    private MetricRegistry metricRegistry;

    // Group holding all of the statistics; sub factories share the top level factory's group.
    private Optional<IStatGroup> statisticsGroup;

    /**
     * Creates the top level factory object.
     * 
     * @param name in - the factory group name
     * @param metrics in - the comm metrics registry for the implementing platform
     */
    public StatisticsFactory (String name, MetricRegistry metrics) {
        this.name = name;
        this.metricRegistry = metrics;
        statisticsGroup = Optional.of(new StatisticsGroup ("stack", this));
    }

    /**
     * Creates a sub factory of the given parent.
     * 
     * @param name in - the name of this level of the group
     * @param metrics in - the comm metrics registry for the implementing platform
     * @param parent in - the reference to the parent's groups factory
     */
    public StatisticsFactory (String name, MetricRegistry metrics, IStackStatisticsFactory parent) {
        this.parentFactory = parent; // Used to build the hierarchical name
        this.name = name;
        this.metricRegistry = metrics;
        // Sub factories share the top level group, so statistics at every level appear in one
        // group.
        this.statisticsGroup = parentFactory.getStatGroup(); // Use the reference to the top level stats group.
    }

    /**
     * Returns the name for this this factory object.
     */
    @Override
    public String getName () {
        // Names nest by dots, e.g. top "stack" with sub "ip" gives "stack.ip", and a counter "rx"
        // there registers as "stack.ip.rx".
        if (parentFactory != null) // Top level group has null parents.
            return (parentFactory.getName() + "." + name); // recursive name.statistics used for the group and its subgroups
        return name;
    }

    /**
     * Creates a subgroup factory for qualifying statistics by category
     * 
     * @param name - the sub group's factory name
     * @return a new sub group factory for qualifying statistics by category
     */
    @Override
    public IStackStatisticsFactory createFactory(String name) {
        // Tracked so dispose and getStatistics reach this child; the child itself asks no one to
        // remove it.
        StatisticsFactory subFactory = new StatisticsFactory (name, metricRegistry, this);
        subFactories.add(subFactory);
        return subFactory;
    }

    /**
     * Records a newly created statistic at this level and adds it to the statistics group, if any.
     * 
     * @param stat - the statistic to provide the registered interface for in the group.
     */
    private void createInternal(IStackStatistic stat) {
        statistics.add(stat);
        // Only the top level constructor sets a group; sub factories inherit the parent's, so
        // every statistic ends up in it.
        statisticsGroup.ifPresent(c -> ((StatisticsGroup) c).addStatisticToGroup(stat));
    }

    /**
     * Creates a IStackMeterStatistic for embedding in the comms stack for this factory group.
     * Returns the newly created IStackMeterStatistic object to pass to the stack
     */
    @Override
    public IStackMeterStatistic createMeterStatistic (String name) {
        // The registry returns an existing meter under the same full name, so repeated names share
        // one metric yet each adds a new statistic entry.
        Meter mmeter = metricRegistry.meter (getName() + "." + name);
        GenericStatistic meter = new GenericStatistic (name, this, mmeter);
        createInternal (meter);
        return meter;
    }

    /**
     * Creates an IStackCounterStatistic for embedding in the comms stack for this factory group.
     * Returns the newly created IStackCounterStatistic object to pass to the stack
     */
    @Override
    public IStackCounterStatistic createCounterStatistic (String name) {
        Counter mcounter = metricRegistry.counter (getName() + "." + name);
        GenericStatistic counter = new GenericStatistic (name, this, mcounter);
        createInternal (counter);
        return counter;
    }

    /**
     * Creates an IStackTimerStatistic for embedding in the comms stack
     * implementations for this factory group.
     * Returns the newly created IStackTimerStatistic object to pass to the stack
     */
    @Override
    public IStackTimerStatistic createTimerStatistic (String name) {
        Timer mtimer = metricRegistry.timer (getName() + "." + name);
        GenericStatistic timer = new GenericStatistic (name, this, mtimer);
        createInternal (timer);
        return timer;
    }

    /**
     * Creates an IStackGaugeStatistic for embedding in the comms stack implementations
     * for this factory group.  The passed in supplier is used by the metrics registry to
     * monitor the gauged statistic.
     * 
     * @param name - the specific name of the gauge statistic.
     * @param supplier - reports the current value of the statistic when called.
     * @return the newly created IStackGaugeStatistic object to pass to the stack
     */
    @Override
    public IStackGaugeStatistic createGaugeStatistic(String name, Supplier<Long> supplier) {
        // Unlike meter, counter and timer, register throws IllegalArgumentException if the full
        // name is already taken.
        Gauge mgauge = metricRegistry.register(getName() + "." + name, new Gauge<Long> () {
            public Long getValue() { return supplier.get();}
        });
        GenericStatistic gauge = new GenericStatistic (name, this, mgauge);
        createInternal (gauge);
        return gauge;
    }

    /**
     * Removes this level's statistics from the registry and disposes all sub factories.
     */
    @Override
    public void dispose () {
        for (IStackStatistic stat : statistics) {
            // The registry is keyed by full dotted names, so removal depends on the statistic
            // reporting that full name.
            metricRegistry.remove(stat.getName());
        }
        statistics.clear();
        // Sub factories stay listed after disposing, so later getStatistics calls still walk them.
        for (IStackStatisticsFactory sub : subFactories) {
            sub.dispose();
        }
    }

    // Returns the statistics of this level and of all sub factories
    @Override
    public List<IStackStatistic> getStatistics() {
        // A fresh list each call; callers changing it leave this factory's lists untouched.
        List<IStackStatistic> completeList = new ArrayList<>();
        completeList.addAll(statistics);
        for (IStackStatisticsFactory sub : subFactories) {
            completeList.addAll(sub.getStatistics());
        }
        return completeList;
    }

    /*
     *  Returns the statistics group created by the top level factory and shared by its sub factories.
     */
    @Override
    public Optional<IStatGroup> getStatGroup() {
        return statisticsGroup;
    }
}
