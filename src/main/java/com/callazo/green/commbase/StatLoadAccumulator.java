package com.callazo.green.commbase;

/**
 * Load of a link in percent of its capacity: updateValue(bytes) adds traffic, and the values show
 * the bits per second of the last minute (minute, raw) and of the last hour (hour) as a percentage
 * of maxLoad bits per second.
 */
public class StatLoadAccumulator extends StatAccumulator
{
    private final int maxLoad;

    /**
     * @param maxLoad capacity in bits per second (the baud rate of a serial link)
     */
    public StatLoadAccumulator(String label, int maxLoad)
    {
        super(label);
        // A zero or negative capacity falls back to 38400, so percent never divides by zero.
        this.maxLoad = maxLoad <= 0 ? 38400 : maxLoad;
    }

    public int getMaxLoad()
    {
        return maxLoad;
    }

    private long percent(long bytes, long seconds)
    {
        // Example at 9600 bit/s: 7200 bytes in a minute give 7200*8*100/(60*9600) = 10 percent.
        return bytes * 8L * 100L / (seconds * (long) maxLoad);
    }

    protected void publish()
    {
        // The super getters age the slots and return the byte counts, which percent then converts.
        long minute = percent(super.getMinuteTotal(), 60);
        rawValue.setValue(Long.toString(minute));
        minuteValue.setValue(Long.toString(minute));
        hourValue.setValue(Long.toString(percent(super.getHourTotal(), 3600)));
    }
}
