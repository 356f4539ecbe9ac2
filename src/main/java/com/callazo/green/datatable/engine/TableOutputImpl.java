/*
 * Mutable settings for how a table is shown: page orientation and size, whether page width is
 * ignored, refresh rate, font sizes, and chart options such as pivot, axis label, title, legend
 * and border. Every getter and setter reads or writes one field with no checks.
 */
package com.callazo.green.datatable.engine;

public class TableOutputImpl implements TableOutput {
    /**
     * Starting refresh rate for each new output.
     */
    final static int DEFAULT_REFRESH_RATE = 30;
    private PageOrientation pageOrientation = PageOrientation.Landscape;
    private PageSize pageSize = PageSize.Letter;
    private boolean ignorePageWidth = true;
    /**
     * While this is false, TableCreator overwrites refreshRate with the row generator's default;
     * when it is true, the stored rate is kept.
     */
    private boolean useCustomRefreshRate = false;
    private int refreshRate = DEFAULT_REFRESH_RATE;
    /**
     * Both font sizes start at zero; this class gives zero no meaning of its own.
     */
    private int fontSize = 0;
    private int titleFontSize = 0;
    private boolean chartPivotChoice = true;
    /**
     * The axis label starts as an empty string rather than null.
     */
    private String axisLabel = "";

    private boolean showTitle = true;
    private boolean showLegend = true;
    private boolean showChartBorder = true;

    public PageOrientation getPageOrientation() { return pageOrientation; }
    public void setPageOrientation(PageOrientation orientation) { this.pageOrientation = orientation; }
    public PageSize getPageSize() { return pageSize; }
    public void setPageSize(PageSize size) { this.pageSize = size; }
    public boolean getIgnorePageWidth() { return ignorePageWidth; }
    public void setIgnorePageWidth(boolean ignorePageWidth) { this.ignorePageWidth = ignorePageWidth; }
    public int getRefreshRate() { return refreshRate; }
    public void setRefreshRate(int rateIntSeconds) { refreshRate = rateIntSeconds; }
    public boolean getUseCustomRefreshRate() { return useCustomRefreshRate; }
    public void setUseCustomRefreshRate(boolean useDefaultRefreshRate) { useCustomRefreshRate = useDefaultRefreshRate; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int size) { fontSize = size; }
    public int getTitleFontSize() { return titleFontSize; }
    public void setTitleFontSize(int size) { titleFontSize = size; }
    public boolean getChartPivotChoice() { return chartPivotChoice; }
    public void setChartPivotChoice(boolean choice) { chartPivotChoice = choice; }
    public String getAxisLabel() { return axisLabel; }
    public void setAxisLabel(String newLabel) { axisLabel = newLabel; }
    public boolean getShowTitle() { return showTitle; }
    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }
    public boolean getShowLegend() { return showLegend; }
    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }
    public boolean getShowChartBorder() { return showChartBorder; }
    public void setShowChartBorder(boolean showChartBorder) { this.showChartBorder = showChartBorder; }
}
