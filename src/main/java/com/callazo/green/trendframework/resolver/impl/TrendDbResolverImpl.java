/*
 * Resolves the trend database for one system, whose directory lies under the product's systems
 * directory unless an absolute path is given. One constructor builds an unopened TrendDB from the
 * system's stored database info. Another wraps a TrendDB that is treated as already open.
 * openTrendDB opens an unopened database from the db.properties file in the system directory and
 * returns it, while an already-open one is returned as is.
 */
package com.callazo.green.trendframework.resolver.impl;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendJdbcBridgeFactoryImpl;
import com.callazo.green.core.trend.TrendMetaDataObjectBeanFactoryImpl;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class TrendDbResolverImpl implements TrendDbResolver
{
    private final File systemDirectory;
    private final String systemName;
    private final TrendDB trendDb;
    /**
     * Fixed at construction, so every openTrendDB call on an unopened resolver reads the
     * properties and opens the database again.
     */
    private final boolean isOpened;

    public TrendDbResolverImpl(@NotNull String systemName, @NotNull File productInstallBaseDirectory) throws CoreDatabaseException
    {
        this.systemDirectory = canonicalize(CJProductDirectories.getSystemsDir(), systemName);
        this.trendDb = new TrendDB(DatabaseProperties.getTrendDBInfo(systemName),
                                   new TrendJdbcBridgeFactoryImpl(productInstallBaseDirectory),
                                   new TrendMetaDataObjectBeanFactoryImpl());
        // With this constructor, the name reported by getSystemName is the canonical directory
        // path, not the name passed in.
        this.systemName = systemDirectory.getPath();
        this.isOpened = false;
    }

    public TrendDbResolverImpl(@NotNull TrendDB trendDb, String systemName)
    {
        this.trendDb = trendDb;
        this.isOpened = true;
        this.systemDirectory = canonicalize(CJProductDirectories.getSystemsDir(), systemName);
        this.systemName = systemName;
    }

    public TrendDbResolverImpl()
    {
        this.systemDirectory = null;
        this.systemName = null;
        this.trendDb = null;
        this.isOpened = false;
    }

    @Override
    public TrendDB openTrendDB() throws DatabaseException
    {
        if (!isOpened)
        {
            DBInfo.Set dbInfoSet = new DBInfo.Set();
            File dbPropFile = canonicalize(systemDirectory, "db.properties");

            try
            {
                dbInfoSet.trendDb = DatabaseProperties.getTrendDBInfo(dbPropFile);
                DBInfo dbInfo = dbInfoSet.getDBInfo(DBInfo.Set.DBType.Trend);
                DatabaseProperties.checkDatabaseSupported(dbInfo.getType(), "open");
                trendDb.open(dbInfo);
            }
            catch (CoreDatabaseException e)
            {
                // Only the message of the CoreDatabaseException is carried over, prefixed with the
                // current date and time.
                throw new DatabaseException(new Date(System.currentTimeMillis()) + " " + e.getMessage());
            }
        }
        return trendDb;
    }

    /**
     * A relative path resolves against parent, e.g. parent systems and path db.properties give
     * systems/db.properties. If canonicalizing fails with an IOException, the uncanonicalized file
     * is returned.
     */
    private File canonicalize(File parent, String path)
    {
        File file = new File(path);
        if (!file.isAbsolute())
            file = new File(parent, path);
        try
        {
            return file.getCanonicalFile();
        }
        catch (IOException e)
        {
            return file;
        }
    }

    @Override
    public TrendDB getTrendDB()
    {
        return trendDb;
    }

    @Override
    public String getSystemName()
    {
        return systemName;
    }

}
