/*
 * Describes one subgraph's y-axis label, autoscale flag and range, legend visibility, and the data
 * series plotted in it.
 */
package com.callazo.green.directaccess.trend;

import java.util.List;

public interface TrendConfigurationSubgraphs {

    String getYAxisLabel();
    boolean isYAxisAutoscale();
    double getYAxisMinimum();
    double getYAxisMaximum();
    boolean isShowLegend();

    List<? extends TrendConfigurationDataSeries> getDataSeries();

}
