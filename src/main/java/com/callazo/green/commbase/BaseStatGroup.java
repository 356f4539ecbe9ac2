package com.callazo.green.commbase;

import com.callazo.green.commbase.api.IStatAccumulator;
import com.callazo.green.commbase.api.IStatGroup;

import java.util.List;

/**
 * Named group of statistics accumulators of one layer or consumer.
 */
public abstract class BaseStatGroup implements IStatGroup
{
    private final String name;

    public BaseStatGroup(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public abstract List getAccumulators(boolean all);

    public abstract void clearStatistics();

    /**
     * Stops the per-minute and per-hour bookkeeping of the accumulators.
     */
    public void close()
    {
        // A null list means there is nothing to close; entries that are not StatAccumulator are
        // skipped.
        List list = getAccumulators(true);
        if (list == null) return;
        for (Object o : list)
        {
            if (o instanceof StatAccumulator) ((StatAccumulator) o).close();
        }
    }

    public String toString()
    {
        return name;
    }
}
