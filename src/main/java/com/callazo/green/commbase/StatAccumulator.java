package com.callazo.green.commbase;

import com.callazo.green.commbase.api.IStatAccumulator;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

/**
 * Counter shown three ways: the total since the last clear (raw), the sum over the last minute
 * and the sum over the last hour. The minute and hour sums are kept in one-second and one-minute
 * slots that age out as time passes.
 */
public class StatAccumulator implements IStatAccumulator
{
    private final String label;

    protected final CJObservableValueImpl rawValue = new CJObservableValueImpl("0");
    protected final CJObservableValueImpl minuteValue = new CJObservableValueImpl("0");
    protected final CJObservableValueImpl hourValue = new CJObservableValueImpl("0");

    private long total;

    /** sums per second of the last minute and per minute of the last hour */
    private final long[] seconds = new long[60];
    private final long[] minutes = new long[60];
    /**
     * -1 means no time has been seen yet. The first call to age then only records the current
     * second and minute.
     */
    private long lastSecond = -1;
    private long lastMinute = -1;

    public StatAccumulator(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * Adds value to the counters.
     */
    public synchronized void updateValue(long value)
    {
        // age must run first, so that lastSecond and lastMinute name the current slots before the
        // value is added.
        age(System.currentTimeMillis());
        total += value;
        // lastSecond never decreases. If the clock is set back, the value goes to the newest slot
        // seen.
        seconds[(int) (lastSecond % 60)] += value;
        minutes[(int) (lastMinute % 60)] += value;
        publish();
    }

    /**
     * Drops the slots that are older than a minute (seconds) or an hour (minutes).
     */
    protected synchronized void age(long now)
    {
        long second = now / 1000;
        long minute = second / 60;
        if (lastSecond < 0)
        {
            lastSecond = second;
            lastMinute = minute;
            return;
        }
        // At most 60 slots are cleared, so a gap of a minute or more zeroes each slot once.
        // Example: lastSecond 100 and second 103 zero slots 41, 42 and 43.
        for (long s = lastSecond + 1; s <= second && s <= lastSecond + 60; s++)
            seconds[(int) (s % 60)] = 0;
        for (long m = lastMinute + 1; m <= minute && m <= lastMinute + 60; m++)
            minutes[(int) (m % 60)] = 0;
        // Math.max keeps the current slots when the clock goes backwards.
        lastSecond = Math.max(lastSecond, second);
        lastMinute = Math.max(lastMinute, minute);
    }

    public synchronized long getTotal()
    {
        return total;
    }

    public synchronized long getMinuteTotal()
    {
        age(System.currentTimeMillis());
        return sum(seconds);
    }

    public synchronized long getHourTotal()
    {
        age(System.currentTimeMillis());
        return sum(minutes);
    }

    private static long sum(long[] slots)
    {
        long s = 0;
        for (long v : slots) s += v;
        return s;
    }

    protected void publish()
    {
        // The slots are summed without aging, so callers age them first, as updateValue and the
        // getters do.
        rawValue.setValue(Long.toString(total));
        minuteValue.setValue(Long.toString(sum(seconds)));
        hourValue.setValue(Long.toString(sum(minutes)));
    }

    public synchronized void clear()
    {
        total = 0;
        java.util.Arrays.fill(seconds, 0);
        java.util.Arrays.fill(minutes, 0);
        publish();
    }

    /**
     * Nothing runs in the background; kept so groups can close their accumulators.
     */
    public void close()
    {
    }

    public CJObservableValue getRawValue()
    {
        return rawValue;
    }

    public CJObservableValue getMinuteValue()
    {
        // The returned total is discarded. The call ages the slots, so publish shows only the last
        // minute.
        getMinuteTotal();
        publish();
        return minuteValue;
    }

    public CJObservableValue getHourValue()
    {
        getHourTotal();
        publish();
        return hourValue;
    }

    public String toString()
    {
        return label + "=" + getTotal();
    }
}
