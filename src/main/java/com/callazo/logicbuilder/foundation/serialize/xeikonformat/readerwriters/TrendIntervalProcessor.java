package com.callazo.logicbuilder.foundation.serialize.xeikonformat.readerwriters;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Note: Think of this to be specific to TrendDataCollectionID.
 * Take a trend interval (n hundredths of a second) and process it into
 * a TrendDataID and TrendDataIntervalUnits, or combine a TreadDataID and
 * TrendDataIntervalUnits to be used in TrendDataCollectionInterval.
 * </pre>
 */
public class TrendIntervalProcessor {

    /**
     * Not read or written by any method in this class.
     */
    boolean found = false;

    //Multiplier in hundredths of a second for each units index.
    List<Integer> unitsList = new ArrayList<Integer>();

    public TrendIntervalProcessor() {
        // Index order is the units value: 0 hundredths, 1 seconds (100), 2 minutes (6000), 3 hours
        // (360000).
        unitsList.add(Integer.valueOf("1"));
        unitsList.add(Integer.valueOf("100"));
        unitsList.add(Integer.valueOf("6000"));
        unitsList.add(Integer.valueOf("360000"));
    }

    /**
     * Method to combine TrendDataIntervalUnits and hundredths of a second.
     *
     * @param trend TrendDataID.
     * @param units TrendDataIntervalUnits.
     * @return Trend Interval in hundredths of a second.
     */
    public String mergeTrendAndUnits(String trend, String units) {

        // A non-numeric units or trend string throws NumberFormatException.
        int index = Integer.parseInt(units);

        // An out-of-range units index returns "0" rather than failing.
        if (index < 0 || index > unitsList.size() - 1) {
            return "0";
        }

        Integer multiplier = unitsList.get(index);
        // The int product can overflow for large trends, e.g. anything over 5965 hours.
        int newValue = Integer.parseInt(trend) * multiplier;

        return Integer.toString(newValue);

    }

    /**
     * Method to take a interval in hundredths of a second and break it up into
     * TrendDataId and a corresponding TrendDataUnits.
     *
     * @param trendUnits Interval in hundredths of a second.
     * @return TrendAndUnitsInfo.
     */
    public TrendAndUnitsInfo breakUpTrendAndUnits(String trendUnits) {
        TrendAndUnitsInfo trendAndUnitsInfo = new TrendAndUnitsInfo();

        boolean done = false;
        int hundreths = Integer.parseInt(trendUnits);

        // Tries the largest unit first, so 12000 gives trend "2" with units "2" (minutes) rather
        // than 120 seconds. Index 0 always divides, so trend and units are always set.
        for (int index = unitsList.size() - 1; index >= 0 && !done; index--) {
            int divisor = unitsList.get(index);

            if (hundreths % divisor == 0) {
                done = true;
                trendAndUnitsInfo.trend = Integer.toString(hundreths / divisor);
                trendAndUnitsInfo.units = Integer.toString(index);
            }
        }

        return trendAndUnitsInfo;
    }

    /**
     * Trend value and its units index.
     */
    public class TrendAndUnitsInfo {
        public String trend;
        public String units;

    }
}
