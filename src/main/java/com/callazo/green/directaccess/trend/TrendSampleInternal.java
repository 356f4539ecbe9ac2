/*
 * Extends TrendSample with access to the special sample data it carries.
 */
package com.callazo.green.directaccess.trend;

import com.callazo.green.addonsupport.access.trend.TrendSample;

public interface TrendSampleInternal extends TrendSample {
    TrendSpecialSampleData getSpecialSampleData();
}
