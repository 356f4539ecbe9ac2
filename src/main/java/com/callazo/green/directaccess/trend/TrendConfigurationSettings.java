/*
 * Describes one trend graph's configuration: its reference name, its display name (plain or
 * localized), font sizes, grid and x-axis options, and its Location.
 */
package com.callazo.green.directaccess.trend;

import com.callazo.green.addonsupport.access.Location;

import java.util.List;
import java.util.Locale;

public interface TrendConfigurationSettings {

    String getReferenceName();
    String getDisplayName();
    String getDisplayName(Locale locale);

    int getFontSize();
    int getTitleFontSize();
    boolean isEnableGrid();
    boolean isXAxisAutoscale();
    long getXInitialRange();

    Location getLocation();
    /**
     * Each subgraph in turn holds its own data series.
     */
    List<? extends TrendConfigurationSubgraphs> getSubgraphs();
}
