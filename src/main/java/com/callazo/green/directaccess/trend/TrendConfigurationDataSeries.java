/*
 * Describes one data series in a trend subgraph: its name, the TrendSource it reads from, and the
 * text shown for binary active and inactive states.
 */
package com.callazo.green.directaccess.trend;

import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.aspect.TrendSource;

public interface TrendConfigurationDataSeries {
    String getSeriesName();
    /**
     * Throws NoSuchAspectException instead of returning a source when none can be obtained.
     */
    TrendSource getDataSource() throws NoSuchAspectException ;
    String getBinaryActiveText();
    String getBinaryInactiveText();
}
