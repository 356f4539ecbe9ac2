package com.callazo.green.commbase;

/**
 * Average instead of a count: updateValue(sum, count) adds count samples whose values add up to
 * sum, and the raw, minute and hour values show the average of the samples in that span.
 */
public class StatAveAccumulator extends StatAccumulator
{
    private final StatAccumulator sums;
    private final StatAccumulator counts;

    public StatAveAccumulator(String label)
    {
        super(label);
        sums = new StatAccumulator(label + " sum");
        counts = new StatAccumulator(label + " count");
    }

    /**
     * The values live in sums and counts; this object's own slots stay unused. Each part ages by
     * itself.
     */
    public synchronized void updateValue(long sum, long count)
    {
        sums.updateValue(sum);
        counts.updateValue(count);
        publish();
    }

    /**
     * One sample of the given value.
     */
    public void updateValue(long value)
    {
        // Overridden so that a caller using the base signature still counts one sample in sums and
        // counts.
        updateValue(value, 1L);
    }

    private static long average(long sum, long count)
    {
        // Integer division truncates: a sum of 7 over a count of 2 gives 3. No samples give 0.
        return count == 0 ? 0 : sum / count;
    }

    public synchronized long getTotal()
    {
        return average(sums.getTotal(), counts.getTotal());
    }

    public synchronized long getMinuteTotal()
    {
        return average(sums.getMinuteTotal(), counts.getMinuteTotal());
    }

    public synchronized long getHourTotal()
    {
        return average(sums.getHourTotal(), counts.getHourTotal());
    }

    protected void publish()
    {
        if (sums == null) return; // called from the super constructor path
        rawValue.setValue(Long.toString(getTotal()));
        minuteValue.setValue(Long.toString(getMinuteTotal()));
        hourValue.setValue(Long.toString(getHourTotal()));
    }

    public synchronized void clear()
    {
        sums.clear();
        counts.clear();
        publish();
    }
}
