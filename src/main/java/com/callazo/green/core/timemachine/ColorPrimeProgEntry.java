/*
 * Holds one program's sampled value for a field device, for either the Color or the Prime request
 * type, with both the current and the previous value and status so that a change of value can be
 * detected. Each new reading goes through transitionSample, which shifts current into previous,
 * and isCovSample then compares the two pairs. Equality and hashing use progNumber plus type, and
 * ordering uses progNumber alone. A results object is created per entry, and
 * ColorPrimeProgEntryResults.updateResults fills it by reading this entry's state.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.trendframework.TrendResponseStatus;

public class ColorPrimeProgEntry implements Comparable<ColorPrimeProgEntry>
{
    private int progNumber;
    private RequestType type;
    private int deviceId;
    private String value;
    private String lastValue;
    private long eqDbid;
    private ColorPrimeProgEntryResults stats;
    private TrendResponseStatus trendResponseStatus; // current status
    private TrendResponseStatus lastTrendResponseStatus; // previous value
    // keeps track of whether or not we have sampled for this device yet
    private boolean satisfied;

    public enum RequestType
    {
        /**
         * Each constant carries a number that hashCode folds in, so the two types hash differently
         * for the same program number.
         */
        Color(0x18), Prime(0x19);

        private int typeNumber;

        RequestType(int typeNumber) {
            this.typeNumber = typeNumber;
        }

        public int getTypeNumber() {
            return typeNumber;
        }
    }

    /**
     * Starts unsatisfied, with null values and NULL statuses, so isCovSample answers false until
     * the first transitionSample.
     */
    public ColorPrimeProgEntry(int deviceId, int progNumber, long eqDbid, RequestType type)
    {
        this.satisfied = false;
        this.deviceId = deviceId;
        this.progNumber = progNumber;
        this.eqDbid = eqDbid;
        this.type = type;
        this.value = null;
        this.lastValue = null;
        this.stats = new ColorPrimeProgEntryResults();
        this.trendResponseStatus = TrendResponseStatus.NULL;
        this.lastTrendResponseStatus = TrendResponseStatus.NULL;
    }

    public int getProgNumber()
    {
        return progNumber;
    }

    public RequestType getType() {
        return type;
    }

    public String getValue()
    {
        return value;
    }

    public String getLastValue() { return lastValue; }

    public int getDeviceId()
    {
        return deviceId;
    }

    public ColorPrimeProgEntryResults getStats(){
        return stats;
    }

    public long getEqDbid() {
        return eqDbid;
    }

    public TrendResponseStatus getLastTrendResponseStatus() { return lastTrendResponseStatus; }

    public TrendResponseStatus getTrendResponseStatus() { return trendResponseStatus; }

    public boolean isSatisfied() { return satisfied; }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setLastValue(String lastValue) { this.lastValue = lastValue; }

    public void setTrendResponseStatus(TrendResponseStatus trendResponseStatus) { this.trendResponseStatus = trendResponseStatus; }

    public void setLastTrendResponseStatus(TrendResponseStatus lastTrendResponseStatus) {
        this.lastTrendResponseStatus = lastTrendResponseStatus;
    }

    public void setSatisfied(boolean satisfied) { this.satisfied = satisfied; }

    // A sample is a COV when the status changed, or when a good value differs from the previous one
    public boolean isCovSample()
    {
        if (!isSatisfied()) // no sample retrieved yet
            return false;
        // Any status change counts, including the first sample: NULL to GOOD gives true, while a
        // first sample whose status is also NULL falls through to false.
        if (getLastTrendResponseStatus() != getTrendResponseStatus())
            return true;
        // Values are compared only when the status stayed GOOD; an unchanged non-GOOD status is
        // never a COV, whatever the values.
        if (getTrendResponseStatus() == TrendResponseStatus.GOOD)
            if (getValue() == null && getLastValue() == null)
                return false;
            else if ( getValue() != null &&  getLastValue() != null)
                return !getValue().equals(getLastValue());
            else
                return true;    // at least one is null and they are not both null
        return false;
    }

    // new sample - triggers shift to current sample, previous sample
    // always marks the entry as satisfied
    public void transitionSample(String value, TrendResponseStatus trendStatus) {
        // Current value and status must be copied into the "last" fields before being overwritten,
        // or both pairs would hold the new sample and isCovSample could only see a change of null.
        setLastValue(getValue());
        setValue(value);
        setLastTrendResponseStatus(getTrendResponseStatus());
        setTrendResponseStatus(trendStatus);
        setSatisfied(true);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Uses exact class comparison, so an instance of a subclass never equals an instance of
        // this class.
        if ((o == null) || (this.getClass() != o.getClass()))
        {
            return false;
        }

        ColorPrimeProgEntry that = (ColorPrimeProgEntry) o;

        // deviceId, eqDbid and the sampled values are ignored, so entries with the same progNumber
        // and type are equal even when they come from different devices.
        if (progNumber != that.progNumber)
        {
            return false;
        }

        if (type != that.type)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = progNumber;
        // Built from the same two fields as equals, so equal entries get equal hash codes.
        result = 31 * result + type.getTypeNumber();
        return result;
    }

    public int compareTo(final ColorPrimeProgEntry o)
    {
        // Sorts ascending by progNumber only, so a Color and a Prime entry with the same number
        // compare as 0.
        return (this.progNumber - o.progNumber);
    }

    @Override
    public String toString()
    {
        return "prog#: " + progNumber + "  value: " + value;
    }

}
