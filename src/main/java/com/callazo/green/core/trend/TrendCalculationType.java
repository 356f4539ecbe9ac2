/*
 * Defines five shared calculation kinds (count, minimum, maximum, total and average), each
 * wrapping its lowercase name in the Constant base class.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.Constant;

public class TrendCalculationType extends Constant {
    /**
     * Public, so further kinds can be built from any string.
     */
    public TrendCalculationType(String strVal) {
        super(strVal);
    }

    public static final TrendCalculationType CALC_COUNT = new TrendCalculationType("count");
    public static final TrendCalculationType CALC_MINIMUM = new TrendCalculationType("minimum");
    public static final TrendCalculationType CALC_MAXIMUM = new TrendCalculationType("maximum");
    public static final TrendCalculationType CALC_TOTAL = new TrendCalculationType("total");
    public static final TrendCalculationType CALC_AVERAGE = new TrendCalculationType("average");
}
