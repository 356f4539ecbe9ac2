package com.callazo.green.datatable.engine;

/**
 * Table output controls applicable to report output.
 *
 * The output controls are concerned with display of the table and not with the table data itself.
 *
 */
public interface TableOutput
{
    /**
     * Orientation of the page for the output.
     * @return page orientation
     */
    PageOrientation getPageOrientation();

    /**
     * Sets the page orientation used for output.
     */
    void setPageOrientation(PageOrientation orientation);

    /**
     * Size of the page for the output viewer.
     * @return page size
     */
    PageSize getPageSize();

    /**
     * Sets the page size used by the output viewer.
     */
    void setPageSize(PageSize pageSize);

    /**
     * @return true if the page width should be ignored
     */
    boolean getIgnorePageWidth();

    /**
     * Sets whether the page width is ignored in output.
     */
    void setIgnorePageWidth(boolean ignorePageWidth);

    /**
     * Refresh rate for views.
     * @return refresh rate
     */
    int getRefreshRate();

    /**
     * Sets the refresh rate used for views.
     */
    void setRefreshRate(int refreshRate);

    /**
     * @return true if a custom refresh rate is used
     */
    boolean getUseCustomRefreshRate();

    /**
     * Sets whether the custom refresh rate is used instead of the default.
     */
    void setUseCustomRefreshRate(boolean useCustomRefreshRate);

    /**
     * @return the font size
     */
    int getFontSize();

    /**
     * Sets the font size used for table output.
     */
    void setFontSize(int fontSize);

    /**
     * @return the title font size
     */
    int getTitleFontSize();

    /**
     * Sets the font size used for the title.
     */
    void setTitleFontSize(int fontSize);

    // Chart controls
    /**
     * When true, the chart view pivots the axes.
     * @return the pivot choice
     */
    boolean getChartPivotChoice();

    /**
     * Sets whether the chart view pivots its axes.
     */
    void setChartPivotChoice(boolean chartPivotChoice);

    /**
     * Label for the chart axis.
     *
     * @return the axis label
     */
    String getAxisLabel();

    /**
     * Sets the chart axis label; the parameter name refers to the y axis.
     */
    void setAxisLabel(String yAxisLabel);

    /**
     * Preference to show or hide the title in the generated chart.
     * @return  true if the title is shown
     */
    boolean getShowTitle();

    /**
     * Sets whether the title is shown in the generated chart.
     */
    void setShowTitle(boolean showTitle);

    /**
     * Preference to show or hide the chart's legend.
     * @return true if the legend is shown
     */
    boolean getShowLegend();

    /**
     * Sets whether the chart legend is shown.
     */
    void setShowLegend(boolean showLegend);

    /**
     * Preference to show or hide the border around the chart.
     * @return true if the chart border is shown
     */
    boolean getShowChartBorder();

    /**
     * Sets whether a border is drawn around the chart.
     */
    void setShowChartBorder(boolean showChartBorder);
}
