/*
 * Contract for writing a trend's metadata, returning an int and reporting failure as
 * DatabaseException.
 */
package com.callazo.green.trendframework.updater.api;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.MetaDataObjectBean;

public interface TrendDatasourcesUpdater {
    public int updateMetaData(MetaDataObjectBean metaData)
        throws DatabaseException;
}
