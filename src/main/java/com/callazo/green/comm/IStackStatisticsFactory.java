/*
 * Defines a named source of meter, timer, counter and gauge statistics that can also create child
 * factories, return its statistics and be disposed.
 */
package com.callazo.green.comm;

import com.callazo.green.commbase.api.IStatGroup;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public interface IStackStatisticsFactory
{
        String getName();

        IStackStatisticsFactory createFactory(String name);

        IStackMeterStatistic createMeterStatistic(String name);

        IStackTimerStatistic createTimerStatistic(String name);

        IStackCounterStatistic createCounterStatistic(String name);

        IStackGaugeStatistic createGaugeStatistic(String name, Supplier<Long> supplier);

        void dispose();

        /**
         * There is no stat group unless an implementation overrides this.
         */
        default Optional<IStatGroup> getStatGroup() { return Optional.empty(); }

        List<IStackStatistic> getStatistics();
}
