package com.callazo.green.trendframework.connectionpool;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DBType;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("Duplicates")
public class PooledConnectionAdapterImpl implements PooledConnection
{
    private static final CJTrace trace = new CJTrace(PooledConnectionAdapterImpl.class);

    /**
     * One manager shared by every instance, so adapters with the same datasource key share one
     * pool.
     */
    public static PooledConnectionDataSourceManager<PooledConnectionDataSourceManager.DsNamespace> dataSourceManager = new PooledConnectionDataSourceManager<>();

    /**
     * Process-wide tallies used only for trace output; openCount rises on each first checkout and
     * closeCount on each successful return.
     */
    public static AtomicInteger openCount = new AtomicInteger(0);
    public static AtomicInteger closeCount = new AtomicInteger(0);

    private Connection pooledConnection;

    // The pooled datasource created or looked up by the datasource manager
    private PooledConnectionDataSource pooledConnectionDataSource;

    /**
     * Once true, acquireConnection refuses to run, so an instance checks out at most one
     * connection in its life.
     */
    private boolean hasBeenClosed = false;
    private final int minPoolSize;
    private final int maxPoolSize;
    private final int acqIncrement;
    private final int maxStatements;
    private final int numHelperThreads;
    private final int maxConnectionAge;
    private final int checkoutTimeout;
    private final int maxConnectionIdleTime;

    private final DBType dbType;
    private final DBInfo dbInfo;

    /**
     * Selects which shared pool this adapter draws from; the same key must be used when the
     * connection is returned.
     */
    private final PooledConnectionDataSourceManager.DsNamespace datasourceKey;


    /**
     * Reads pool settings from the system's DBInfo and uses the Primary pool.
     */
    public PooledConnectionAdapterImpl(@NotNull String systemName)
            throws CoreDatabaseException, SQLException, InterruptedException
        {
        if (trace.general){
            trace.info("Instantiating a new pooled connection. systemName=[" + systemName + "]");
        }
        // Get the DBInfo for the current trenddb in the system
        dbInfo = dataSourceManager.createDbInfo(systemName);
        // Use the dbinfo's associated Pool settings as the settings for this connection.
        minPoolSize = dbInfo.getMinPoolSize();
        acqIncrement = dbInfo.getAcqIncrement();
        maxPoolSize = dbInfo.getMaxPoolSize();
        maxStatements = dbInfo.getMaxStatements();
        numHelperThreads = dbInfo.getNumHelperThreads();
        maxConnectionAge = dbInfo.getMaxConnectionAge();
        checkoutTimeout = dbInfo.getCheckoutTimeout();
        maxConnectionIdleTime = dbInfo.getMaxConnectionIdleTime();

        // Set before establishConnection, which passes it to the manager.
        dbType = DBType.TREND_DB; // This class ONLY connects to TrendDB
        datasourceKey = PooledConnectionDataSourceManager.DsNamespace.Primary;

        // Establish the connection; the timeout argument is not used
        establishConnection(dbInfo, dbType, 1000);
    }

    /**
     * Uses the given DBInfo as is, with no lookup by system name.
     */
    public PooledConnectionAdapterImpl(@NotNull DBInfo dbInfo, @NotNull PooledConnectionDataSourceManager.DsNamespace dbPoolKey)
            throws CoreDatabaseException, SQLException, InterruptedException
    {
        // Use the dbinfo's associated Pool settings as the settings for this connection.
        this.dbInfo = dbInfo;
        minPoolSize = this.dbInfo.getMinPoolSize();
        acqIncrement = this.dbInfo.getAcqIncrement();
        maxPoolSize = this.dbInfo.getMaxPoolSize();
        maxStatements = this.dbInfo.getMaxStatements();
        numHelperThreads = this.dbInfo.getNumHelperThreads();
        maxConnectionAge = this.dbInfo.getMaxConnectionAge();
        checkoutTimeout = this.dbInfo.getCheckoutTimeout();
        maxConnectionIdleTime = this.dbInfo.getMaxConnectionIdleTime();

        dbType = DBType.TREND_DB; // This class ONLY connects to TrendDB
        datasourceKey = dbPoolKey;

        // Establish the connection; the timeout argument is not used
        establishConnection(this.dbInfo, dbType, 1000);
    }

    /**
     * Like the system-name constructor, but draws from the pool named by the given key.
     */
    public PooledConnectionAdapterImpl(@NotNull PooledConnectionDataSourceManager.DsNamespace datasourceKey, @NotNull String systemName)
            throws CoreDatabaseException, SQLException, InterruptedException
    {
            if (trace.general){
                trace.info("Instantiating a new pooled connection. systemName=[" + systemName + "]");
            }
            // Get the DBInfo for the current trenddb in the system
            dbInfo = dataSourceManager.createDbInfo(systemName);
            // Use the dbinfo's associated Pool settings as the settings for this connection.
            minPoolSize = dbInfo.getMinPoolSize();
            acqIncrement = dbInfo.getAcqIncrement();
            maxPoolSize = dbInfo.getMaxPoolSize();
            maxStatements = dbInfo.getMaxStatements();
            numHelperThreads = dbInfo.getNumHelperThreads();
            maxConnectionAge = dbInfo.getMaxConnectionAge();
            checkoutTimeout = dbInfo.getCheckoutTimeout();
            maxConnectionIdleTime = dbInfo.getMaxConnectionIdleTime();

            dbType = DBType.TREND_DB; // This class ONLY connects to TrendDB
            this.datasourceKey = datasourceKey;

            // Establish the connection; the timeout argument is not used
            establishConnection(dbInfo, dbType, 1000);
    }

    /**
     * @param datasourceKey key which identifies the pooled datasource to use
     * @param dbInfo DBInfo which specifies the database connection settings
     * @param dbType The type of database to connect to (TrendDB or Config DB).  Only TrendDB access is supported by the pooler.
     */
    public PooledConnectionAdapterImpl(@NotNull PooledConnectionDataSourceManager.DsNamespace datasourceKey, @NotNull DBInfo dbInfo, DBType dbType)
            throws CoreDatabaseException, SQLException, InterruptedException
    {
        // Rejected before any field is set, so no pool is created for other database types.
        if (dbType != DBType.TREND_DB) throw new CoreDatabaseException("Connection pooling is only supported for TrendDB access.");

        // Use the dbinfo's associated Pool settings as the settings for this connection.
        this.dbInfo = dbInfo;
        minPoolSize = dbInfo.getMinPoolSize();
        acqIncrement = dbInfo.getAcqIncrement();
        maxPoolSize = dbInfo.getMaxPoolSize();
        maxStatements = dbInfo.getMaxStatements();
        numHelperThreads = dbInfo.getNumHelperThreads();
        maxConnectionAge = dbInfo.getMaxConnectionAge();
        checkoutTimeout = dbInfo.getCheckoutTimeout();
        maxConnectionIdleTime = dbInfo.getMaxConnectionIdleTime();

        this.dbType = dbType;
        this.datasourceKey = datasourceKey;

        // Establish the connection; the timeout argument is not used
        establishConnection(dbInfo, dbType, 1000);
    }

    /**
     * Pool settings come from the arguments, not from DBInfo; they take effect only if the manager
     * builds a new pool for this key.
     */
    public PooledConnectionAdapterImpl(@NotNull PooledConnectionDataSourceManager.DsNamespace datasourceKey, @NotNull String systemName, int minPoolSize, int maxPoolSize, int acqIncrement, int maxStatements, int numHelperThreads, int maxConnectionAge, int checkoutTimeout, int maxConnectionIdleTime )
            throws CoreDatabaseException, SQLException, InterruptedException
    {
        if (trace.general){
            trace.info("Instantiating a new pooled connection. systemName=[" + systemName + "], minPoolSize=[" + minPoolSize + "], maxPoolSize=[" + maxPoolSize + "]");
        }
        // Get the DBInfo for the current trenddb in the system
        dbInfo = dataSourceManager.createDbInfo(systemName);
        this.minPoolSize = minPoolSize;
        this.acqIncrement = acqIncrement;
        this.maxPoolSize = maxPoolSize;
        this.maxStatements = maxStatements;
        this.numHelperThreads = numHelperThreads;
        this.maxConnectionAge = maxConnectionAge;
        this.checkoutTimeout = checkoutTimeout;
        this.maxConnectionIdleTime = maxConnectionIdleTime;

        dbType = DBType.TREND_DB; // This class ONLY connects to TrendDB
        this.datasourceKey = datasourceKey;

        // Establish the connection; the timeout argument is not used
        establishConnection(dbInfo, dbType, 1000);
    }


    /**
     * Same as the keyed variant with explicit settings, but always uses the Primary pool.
     */
    public PooledConnectionAdapterImpl(@NotNull String systemName, int minPoolSize, int maxPoolSize, int acqIncrement, int maxStatements, int numHelperThreads, int maxConnectionAge, int checkoutTimeout, int maxConnectionIdleTime )
    throws CoreDatabaseException, SQLException, InterruptedException
    {
        if (trace.general){
            trace.info("Instantiating a new pooled connection. systemName=[" + systemName + "], minPoolSize=[" + minPoolSize + "], maxPoolSize=[" + maxPoolSize + "]");
        }
        // Get the DBInfo for the current trenddb in the system
        dbInfo = dataSourceManager.createDbInfo(systemName);
        this.minPoolSize = minPoolSize;
        this.acqIncrement = acqIncrement;
        this.maxPoolSize = maxPoolSize;
        this.maxStatements = maxStatements;
        this.numHelperThreads = numHelperThreads;
        this.maxConnectionAge = maxConnectionAge;
        this.checkoutTimeout = checkoutTimeout;
        this.maxConnectionIdleTime = maxConnectionIdleTime;

        dbType = DBType.TREND_DB; // This class ONLY connects to TrendDB
        datasourceKey = PooledConnectionDataSourceManager.DsNamespace.Primary;

        // Establish the connection; the timeout argument is not used
        establishConnection(dbInfo, dbType, 1000);
    }

    public boolean isUseMonitor() {
        return false;
    }

    /**
     * Create or look up the pooled datasource for this connection's key, applying all other constructor-level properties.<p/>
     * No connection is checked out of the pool until {@link #acquireConnection()} is called.
     * @param timeout not used
     */
    public void establishConnection(DBInfo dbInfo, DBType dbType, int timeout)
        throws SQLException, InterruptedException
    {
        // Only creates or finds the pool; no connection is checked out here.
        pooledConnectionDataSource = dataSourceManager.createOrGetConnectionDataSource(datasourceKey, dbInfo, dbType,
                minPoolSize, maxPoolSize, acqIncrement, maxStatements, numHelperThreads, maxConnectionAge, checkoutTimeout, maxConnectionIdleTime);

    }

    public boolean reestablishConnectionIfNeeded(DBType dbType, String sql)
        throws SQLException
    {
        // not used in this implementation
        return false;
    }

    public Connection getConnection(Driver driver, String connStr, String user, String passwd, int timeout)
        throws SQLException, InterruptedException
    {
        // not used in this implementation
        return null;
    }

    /**
     * Checks out one connection on the first call; later calls return this same adapter without
     * touching the pool.
     */
    @Override
    public DatabaseConnectionAdapter acquireConnection() throws DatabaseException, InterruptedException {

        if (trace.detail){
            trace.info("Acquiring a new pooled connection: [" + (pooledConnection == null ? "null" : pooledConnection) + "]");
        }
        // A closed adapter cannot check out again, even though close cleared pooledConnection.
        if (hasBeenClosed){
            throw new DatabaseException("This connector has been closed and cannot be re-acquired.");
        }

        // See if a connection has already been checked out.  If not, then check it out of the pool now
        if (pooledConnection!= null){
            if (trace.general){
                trace.info("-----> Acquired <----- EXISTING pooled connection [" + pooledConnection + "]; post initial acquireConnection call.");
            }
            return this;
        }

        // This is our initial acquisition request
        try {
            // Get the static C3PO connection pool and return a connection
            PooledConnectionDataSource c3poDatasource = dataSourceManager.getPooledDataSourceByDatasourceKey(datasourceKey);
            // The pool is looked up again by key rather than through pooledConnectionDataSource,
            // so a pool that the manager no longer holds fails here.
            if (c3poDatasource == null){
                String msg = "A c3po datasource was not found for datasourceKey=" + datasourceKey;
                if (trace.general){ trace.info(msg); }
                throw new DatabaseException(msg);
            }
            // Blocks up to the pool's checkout timeout; a timeout arrives as SQLException and is
            // rethrown as DatabaseException.
            pooledConnection = c3poDatasource.getConnection();
            openCount.incrementAndGet();
            if (trace.general){
                trace.info("-----> Acquired <----- NEW pooled connection [" + pooledConnection + "]; initial acquireConnection call.");
            }
            return this;
        } catch (SQLException e){
            if (trace.general){ trace.error("Error acquiring pooled connection.", e); }
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Treated as a full connection close: delegates to {@link #close()} and ignores any DatabaseException.
     * @param dbType not used
     * @throws SQLException
     */
    public void close(DBType dbType)
        throws SQLException
    {
        try {
            close();
        } catch (DatabaseException e){
            // do nothing
        }
    }

    /**
     * Whenever this is called, we will treat it as a full connection close.
     * @throws DatabaseException if the datasource is missing or the connection cannot be closed
     */
    @Override
    public void close()
            throws DatabaseException
    {
        if (trace.detail){
            trace.info("Closing pooled connection: [" + (pooledConnection == null ? "null" : pooledConnection) + "]");
        }
        try {

            // Closing a never-acquired adapter does nothing and leaves hasBeenClosed false, so it
            // can still acquire later.
            if (pooledConnection != null) {

                // Get the static C3PO connection pool the connection belongs to
                PooledConnectionDataSource c3poDatasource = dataSourceManager.getPooledDataSourceByDatasourceKey(datasourceKey);
                if (c3poDatasource == null){
                    String msg = "A c3po datasource was not found for datasourceKey=" + datasourceKey;
                    if (trace.general){ trace.info(msg); }
                    throw new DatabaseException(msg);
                }

                // Return the connection to the pool while holding the datasource's lock
                synchronized (c3poDatasource){
                    try {
                        try {
                            pooledConnection.rollback(); // Rollback any uncommitted changes
                        } finally {
                            pooledConnection.close();    // Close the connection (returns it to the C3PO pool)
                        }
                        closeCount.incrementAndGet();
                    } finally {
                        // Runs even if rollback or close fails, so the adapter is marked closed
                        // and holds no connection either way.
                        hasBeenClosed = true;
                        pooledConnection = null;
                        if (trace.general){
                            // pooledConnection is already null here, so this always logs null.
                            trace.info("-----> Closed <----- pooled connection: [" + pooledConnection + "]");
                        }

                    }
                }

                if (trace.detail){
                    trace.info(
                            "opencount=" + openCount + " closecount=" + closeCount
                                    + " acqcount=" + c3poDatasource.getAcquireCount()
                                    + " destroyCount=" + c3poDatasource.getDestroyCount()
                                    + " checkoutCount=" + c3poDatasource.getCheckoutCount()
                                    + " checkinCount=" + c3poDatasource.getCheckinCount()
                    );
                }
            }
        } catch (SQLException e){
            if (trace.general){ trace.error("Error closing pooled connection: [" + pooledConnection + "]", e); }
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public Connection getJdbcConnection() throws DatabaseException {
        // Throws both before acquireConnection and after close.
        if (pooledConnection == null){
            throw new DatabaseException("The connection has not been opened.");
        }
        return pooledConnection;
    }
    @Override
    public Connection getConnection() throws SQLException {
        if (pooledConnection == null){
            throw new SQLException("The connection has not been opened.");
        }
        return pooledConnection;
    }

    public void loginDB(DBType type, DBInfo dbInfo, boolean asReadOnly) throws SQLException {
        // not used in this implementation
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public int getAcqIncrement() {
        return acqIncrement;
    }

    public int getMaxStatements() {
        return maxStatements;
    }

    public int getNumHelperThreads() {
        return numHelperThreads;
    }

    public int getMaxConnectionAge() {
        return maxConnectionAge;
    }

    /**
     * Assumes a connection is held; with none it throws NullPointerException rather than returning
     * false.
     */
    public boolean isReadOnly() {
        try {
            return pooledConnection.isReadOnly();
        } catch (SQLException e){
            return false;
        }
    }

    @Override
    public DBInfo getDatabaseInfo() {
        return dbInfo;
    }

    /**
     * Prepared statement registry isn't used in current implementation, because a pool will manage the preparedstatements internally
     * @param sql ignored
     * @return Always Null
     */
    public PreparedStatement findPreparedStatement(String sql)
    {
        return null;
    }


    public void addPreparedStatement(String sql, PreparedStatement ps) {
        // no-op Not used in this implementation
    }

    public void clearPreparedStatements() {

        // no-op Not used in this implementation
    }

    /**
     * Raw empty list, so callers get an unchecked conversion.
     */
    public Collection<PreparedStatement> findPreparedStatements() {
        return Collections.EMPTY_LIST;
    }

    public void closeStatement(PreparedStatement ps)
        throws SQLException
    {
        if (ps != null){
            ps.close();
        }
    }



    public PooledConnectionDataSource getPooledConnectionDataSource() {
        return pooledConnectionDataSource;
    }
}
