package com.callazo.green.addonsupport.web.graph;

/**
 * TrendCategory provide a way to group graphs by Categories.
 *
 *
 */
public interface TrendCategory {
    /**
     * Name meant for display.
     */
    String getDisplayName();

    /**
     * Name used to look the category up through GraphManager.getTrendCategory.
     */
    String getReferenceName();
}
