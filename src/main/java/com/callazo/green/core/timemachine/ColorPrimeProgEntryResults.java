/*
 * Counts the sampling outcomes of one program entry: the static updateResults is called once per
 * sample and reads the entry's COV state and status. The getters expose the counts and the time of
 * the last update.
 */
package com.callazo.green.core.timemachine;

import com.callazo.green.trendframework.TrendResponseStatus;

public class ColorPrimeProgEntryResults {
    protected int numberOfUpdateAttempts = 0;
    protected int numberOfValueSuccesses = 0;  // number of successfully retrieved values only
    protected int numberOfNullValues = 0;
    protected int numberOfDeadValues = 0;
    protected int numberOfNullRefs = 0;
    protected int numberOfRebuilds = 0;
    protected int numberOfValidCovs=0;
    protected int numberOfTotalCovs=0;
    protected long lastUpdateTime = 0;
    protected int averageUpdateTime = 0;

    private static boolean goodValue(String value)
    {
        return value != null && !value.equals("DE AD");
    }

    /**
     * Must run after the entry's transitionSample, since it reads the newest status and
     * isCovSample. Every call stamps the time and counts an attempt. A COV always raises the
     * total, and raises the valid count too when GOOD. A COV with UNKNOWN_VALUE counts a null
     * reference when the value is null, or a null value when the text is "null" in any case. A
     * DEAD COV counts as dead. A success is counted for every GOOD sample, COV or not.
     */
    public static void updateResults(ColorPrimeProgEntryResults results, ColorPrimeProgEntry valueEntry)
    {
        results.lastUpdateTime = System.currentTimeMillis();
        results.numberOfUpdateAttempts++;
        if (valueEntry.isCovSample()) {
            if (valueEntry.getTrendResponseStatus() == TrendResponseStatus.GOOD)
                results.numberOfValidCovs++;
            results.numberOfTotalCovs++;
            if (valueEntry.getTrendResponseStatus() == TrendResponseStatus.UNKNOWN_VALUE) {
               if (valueEntry.getValue() == null)
                   results.numberOfNullRefs++;
               if ("null".equalsIgnoreCase(valueEntry.getValue()))
                   results.numberOfNullValues++;
            }
            if (valueEntry.getTrendResponseStatus() == TrendResponseStatus.DEAD)
                results.numberOfDeadValues++;
        }
        if (valueEntry.getTrendResponseStatus() == TrendResponseStatus.GOOD)
            results.numberOfValueSuccesses++;
    }

    public int getNumberOfUpdateAttempts(){return numberOfUpdateAttempts;}
    public int getNumberOfValueSuccesses(){return numberOfValueSuccesses;}
    public int getNumberOfNullValues(){return numberOfNullValues;}
    public int getNumberOfDeadValues(){return numberOfDeadValues;}
    public int getNumberOfNullRefs(){return numberOfNullRefs;}
    public int getNumberOfRebuilds(){return numberOfRebuilds;}
    public int getNumberOfValidCovs() { return numberOfValidCovs; }
    public int getNumberOfTotalCovs() { return numberOfTotalCovs; }
    public long getLastUpdateTime(){return lastUpdateTime;}
    public int getAverageUpdateTime(){return averageUpdateTime;}
}
