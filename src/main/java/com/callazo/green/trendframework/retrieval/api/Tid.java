package com.callazo.green.trendframework.retrieval.api;

/**
 * Identifies a trend data source in the trend database: by its numeric trend id (tid), or by the
 * path of the trend source it belongs to.
 */
public interface Tid {

    /**
     * @return the numeric tid as text
     */
    String getTid();

    /**
     * @return the numeric tid
     */
    Integer getIntTid();

    /**
     * @return the trend source path, empty when the id was made from a number
     */
    String getTrendSourcePath();
}
