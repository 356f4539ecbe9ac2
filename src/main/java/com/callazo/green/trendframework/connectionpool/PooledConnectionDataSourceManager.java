package com.callazo.green.trendframework.connectionpool;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DBType;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.database.DriverNotLoadedException;
import com.callazo.green.core.database.JdbcDriverLoader;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * This class will produce JDBC Connections that are cached and future concurrent requests will re-use them.
 * It will produce instances of {@link PooledConnection}
 *
 */
@SuppressWarnings("unused")
public class PooledConnectionDataSourceManager<DATASOURCE_KEY> {
    private static final CJTrace trace = new CJTrace(PooledConnectionDataSourceManager.class);

    public enum DsNamespace {
        Primary,
        Secondary,
        Tertiary
    }

	// Connections handed out here must be closed by the caller when the work is done.
     
	 /**
	 * This utility will get connections from a "C3P0 managed connection pool".
	 * 
	 * Uses the {@link DsNamespace#Primary} data source key.
	 *
	 * @param trendDirName The trend directory name that will report/browse for.
	 * 
	 * @return The pooled connector with a connection already acquired
	 * @throws DatabaseException
	 */
	public static PooledConnection getPooledConnectionWait(String trendDirName)
			throws DatabaseException {

        return getPooledConnectionWait(trendDirName,DsNamespace.Primary);
	}
    /**
     * Creates an adapter for the given data source key and acquires its connection before
     * returning, so the caller receives a ready connector and owns its close. Any of the four
     * checked failures is rewrapped as a DatabaseException carrying the original as cause.
     */
    public static PooledConnection getPooledConnectionWait(String trendDirName, DsNamespace dataSourceKey)
            throws DatabaseException {
        try {
            final PooledConnection connector = new PooledConnectionAdapterImpl(dataSourceKey, trendDirName);
            connector.acquireConnection();
            return connector;
        } catch (@NotNull DatabaseException | InterruptedException | SQLException | CoreDatabaseException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

	/**
	 * Guarded by synchronizing on the map itself in the create and close paths; it is a plain
	 * HashMap, so unsynchronized reads elsewhere are not coordinated with those writes.
	 */
	private Map<DATASOURCE_KEY, PooledConnectionDataSource>  c3poDatasourceMap = new HashMap<>();

    /**
     * Cache of trend database info per system name; cleared together with the data sources in
     * closePool().
     */
    private Map<String,DBInfo> dbInfoMap = new ConcurrentHashMap<>();

    /**
     * Returns the pooled data source registered under the given key. If none exists yet, the database
     * type is checked for support, the JDBC driver is loaded and a new pooled data source is created
     * and cached under the key.
     *
     * @param datasourceKey identifies a new or existing datasource.
     *                This is used as both the datasource name and its pooled connection cache key.
     * @param dbInfo the database connection information
     * @param dbType the database type used to build the connection string
     * @param minpoolSize the minimum number of pooled connections
     * @param maxpoolSize the maximum number of pooled connections
     * @param acquireIncrement the number of connections acquired at a time when the pool grows
     *
     * @throws SQLException if the database is not supported or the driver cannot be loaded
     *
     */
    protected PooledConnectionDataSource createOrGetConnectionDataSource(final DATASOURCE_KEY datasourceKey,
                                                                         final DBInfo dbInfo,
                                                                         final DBType dbType,
                                                                         final int minpoolSize,
                                                                         final int maxpoolSize,
                                                                         final int acquireIncrement,
                                                                         final int maxstatements,
                                                                         final int helperCount,
                                                                         final int maxage,
                                                                         final int checkouttimeout,
                                                                         final int maxIdleTime )
            throws SQLException {

		try {
            PooledConnectionDataSource c3p0datasource;
            // The whole check-then-create runs under this lock so two threads asking for the same
            // new key cannot both build a pool; the second one finds the first one's entry.
            synchronized(c3poDatasourceMap) {
				if (trace.detail) {
					trace.info("Attempt to establish a c3p0 datasource. datasourceKey=[" + datasourceKey + "]");
				}
                if ((c3p0datasource = c3poDatasourceMap.get(datasourceKey)) == null) {
					//first ensure db is a supported type and version, if not an exception will be thrown
                    DatabaseProperties.checkDatabaseSupported(dbInfo.getType(), "open");
                    String connectionString = DatabaseProperties.convertConnString(dbInfo, dbType);
					if (trace.general) {
						trace.info("Establishing a new c3p0 datasource. datasourceKey=[" + datasourceKey + "]");
					}
                    //explicitly load the driver here just in case...
                    JdbcDriverLoader driverLoader = new JdbcDriverLoader();
                    // Loading the driver before constructing the pool makes a missing driver
                    // surface here as DriverNotLoadedException instead of later inside the pool.
                    driverLoader.loadDriver( connectionString, DatabaseProperties.getProperties());

                    // The key's toString() becomes the data source name, so distinct keys should
                    // have distinct string forms.
                    c3p0datasource = new PooledConnectionDataSource(datasourceKey.toString(), dbInfo.getDriver(), connectionString, dbInfo.getUser(), dbInfo.getPassword(),
                            minpoolSize, maxpoolSize, acquireIncrement, maxstatements, helperCount, maxage, checkouttimeout, maxIdleTime);

                    // Only reached when every step above succeeded; a failure leaves no entry, and
                    // the next call with this key tries again.
                    c3poDatasourceMap.put(datasourceKey, c3p0datasource);

				} else {
					if (trace.detail) {
						trace.info("c3p0 datasource already established. datasourceKey=[" + datasourceKey + "]");
					}
				}

                return c3p0datasource;
            }
		} catch (CoreDatabaseException | DriverNotLoadedException | PropertyVetoException e) {
            if (trace.general) {
                trace.error("Error loading JDBC driver.", e);
            }
            // All three causes are reported to callers as SQLException, with the original kept as
            // the cause.
            throw new SQLException(e);
		}
	}

    /**
     * Allows direct access into the C3P0 pooling layer.
     * cannot guarantee there will be an existing pool with this reference
     *
     * @param datasourceKey key of a datasource
     * @return the {@link PooledConnectionDataSource} previously established with this key.
     */
    public PooledConnectionDataSource getPooledDataSourceByDatasourceKey(DATASOURCE_KEY datasourceKey) {
        // Returns null when no data source was created for this key or after closePool() cleared
        // the map.
        return c3poDatasourceMap.get(datasourceKey);
    }
    public Map<DATASOURCE_KEY, PooledConnectionDataSource> getPooledConnectionDatasources() {
        // Returns a copy, so callers can iterate or change it without affecting the live map.
        final Map<DATASOURCE_KEY, PooledConnectionDataSource> retMap = new HashMap<>();
        synchronized (c3poDatasourceMap) {
            retMap.putAll(c3poDatasourceMap);
        }
        return retMap;
    }

    /**
     * Ensure it is all released and cleaned up..
     */
    public void closePool() {

        // Closes every pool before clearing, so both maps end up empty; a later request recreates
        // the pool and re-reads the database info.
        synchronized (c3poDatasourceMap) {
            for (Map.Entry<DATASOURCE_KEY, PooledConnectionDataSource> entry : new HashMap<>(c3poDatasourceMap).entrySet()) {
                // Calls the per-key overload under the same lock; re-entering the monitor on the
                // same thread is allowed in Java.
                closePool(entry.getKey());
            }
            c3poDatasourceMap.clear();
            dbInfoMap.clear();
        }
    }
    public void closePool(DATASOURCE_KEY datasourceKey) {

        synchronized (c3poDatasourceMap) {
            // The entry is removed before closing, so a later request recreates the pool; an
            // unknown or already cleared key is ignored.
            PooledConnectionDataSource ds = c3poDatasourceMap.remove(datasourceKey);
            if (ds != null) {
                ds.getCpds().close();
            }
        }
    }

    /**
     * Caches per system name without a lock, so two threads on a first call may both fetch the
     * info and the later put wins; both return equivalent values.
     */
    protected DBInfo createDbInfo(String systemName) throws CoreDatabaseException {
        DBInfo dbInfo = dbInfoMap.get(systemName);
        if (dbInfo != null) return dbInfo;

        final DBInfo.Set dbInfoSet = new DBInfo.Set();
        dbInfoSet.trendDb = DatabaseProperties.getTrendDBInfo(systemName);
        dbInfoMap.put(systemName, dbInfoSet.trendDb);
        return dbInfoSet.trendDb;
    }

}
