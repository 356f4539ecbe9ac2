/*
 * Supplies a system's trend database, held or opened on demand, and the system's name.
 */
package com.callazo.green.trendframework.resolver.api;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;

public interface TrendDbResolver
{
    TrendDB getTrendDB();

    TrendDB openTrendDB() throws DatabaseException;
    String getSystemName();

}
