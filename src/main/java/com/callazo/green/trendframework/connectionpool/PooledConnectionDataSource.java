/*
 * Wraps a c3p0 ComboPooledDataSource built from the given pool settings and counts its connection
 * events. c3p0 creates the nested customizer from its class name. The customizer finds its wrapper
 * through the static manager in PooledConnectionAdapterImpl, using the identity token parsed as a
 * DsNamespace. It then bumps that wrapper's counters and sets each connection's isolation and
 * auto-commit. PooledConnectionAdapterImpl checks connections out through getConnection, and its
 * close rolls them back and returns them.
 */
package com.callazo.green.trendframework.connectionpool;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.ConnectionCustomizer;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class PooledConnectionDataSource {

    /**
     * onAcquire applies this value to every new physical connection. Because the field is static
     * and shared, changing it affects connections acquired afterwards in all pools.
     */
    protected static int defaultIsolationLevel = 2;  // transaction_read_committed
    // Pass-through counters to report on connection activity
    private final AtomicInteger acquireCount = new AtomicInteger(0);
    private final AtomicInteger destroyCount = new AtomicInteger(0);
    private final AtomicInteger checkoutCount = new AtomicInteger(0);
    private final AtomicInteger checkinCount = new AtomicInteger(0);

    private final ComboPooledDataSource cpds;

    /**
     * connectionTimeout becomes c3p0's checkoutTimeout. dataSourceName must be the name of a
     * DsNamespace constant, because the customizer reads it back with valueOf.
     */
    protected PooledConnectionDataSource(String dataSourceName, String driver, String connStr, String user, String password, int minPoolSize, int maxPoolSize, int acqIncrement, int maxStatements, int numHelperThreads, int maxConnectionAge, int connectionTimeout, int maxConnectionIdleTime) throws SQLException, PropertyVetoException {

            // Don't allow C3PO to dump log output en masse to stderr
            System.setProperty("com.mchange.v2.log.MLog", "com.mchange.v2.log.FallbackMLog");
            // These are JVM-wide system properties, so they affect c3p0 logging for the whole
            // process, not only this pool.
            System.setProperty("com.mchange.v2.log.FallbackMLog.DEFAULT_CUTOFF_LEVEL", "OFF");

            cpds = new ComboPooledDataSource();
            cpds.setDriverClass( driver ); //loads the jdbc driver
            cpds.setJdbcUrl( connStr );
            cpds.setUser(user);
            cpds.setPassword(password);
            // c3p0 creates this class reflectively from its name, so it must stay a public static
            // class with a no-arg constructor.
            cpds.setConnectionCustomizerClassName(PooledConnectionAdapterCustomizer.class.getName()); // custom class for management/monitoring/interface

            // the settings below are optional -- c3p0 can work with defaults
            cpds.setInitialPoolSize( minPoolSize );
            // The initial and minimum sizes share one value, so the pool starts full. For example,
            // min 5, max 20 and increment 5 opens five connections at once and grows five at a
            // time up to twenty.
            cpds.setMinPoolSize( minPoolSize );
            cpds.setMaxPoolSize( maxPoolSize);
            cpds.setAcquireIncrement ( acqIncrement );
            cpds.setMaxStatementsPerConnection( maxStatements );
            cpds.setMaxStatements( 0 );                         // no global statement cache limit; only the per-connection limit applies
            cpds.setNumHelperThreads ( numHelperThreads );
            cpds.setMaxConnectionAge( maxConnectionAge );   // Retires connections once they are older than this many seconds
            cpds.setCheckoutTimeout( connectionTimeout );   // wait for a connection from the pool in milliseconds before throwing an exception
            cpds.setMaxIdleTime( maxConnectionIdleTime ); // if a connection hasn't been used in this many seconds, kill it

        cpds.setDataSourceName( dataSourceName );
        cpds.setIdentityToken( dataSourceName );    // used by customizer class to determine the datasourcekey
            cpds.setTestConnectionOnCheckout(false);    // Tradeoff between latency and reliability
        cpds.setTestConnectionOnCheckin(true);
        // Both the check-in test and the 30-second idle test run this query, so the VERSION table
        // must exist in the target database.
        cpds.setPreferredTestQuery("Select VERSION_ID_ From VERSION");

        cpds.setIdleConnectionTestPeriod(30);       // idle connection test period in seconds

    }

    protected Connection getConnection() throws SQLException {
        return cpds.getConnection();
    }

    public static class PooledConnectionAdapterCustomizer implements ConnectionCustomizer
    {
        private PooledConnectionDataSource getDatasourceByIdentityToken(String identityToken){
            // valueOf throws IllegalArgumentException for a token that is not a DsNamespace name.
            // A null result means the manager has no pool under that key; the callbacks then skip
            // counting.
            return PooledConnectionAdapterImpl.dataSourceManager.getPooledDataSourceByDatasourceKey(PooledConnectionDataSourceManager.DsNamespace.valueOf(identityToken));
        }
        public void onAcquire(Connection connection, String identityToken) throws Exception {
            PooledConnectionDataSource dataSource = getDatasourceByIdentityToken(identityToken);
            if (dataSource != null){
                dataSource.incrementAcquireCount();
            }
            connection.setTransactionIsolation(defaultIsolationLevel);
        }
        public void onDestroy(Connection connection, String identityToken) throws Exception {
            PooledConnectionDataSource dataSource = getDatasourceByIdentityToken(identityToken);
            if (dataSource != null){
                dataSource.incrementDestroyCount();
            }
        }
        public void onCheckOut(Connection connection, String identityToken) throws Exception {
            PooledConnectionDataSource dataSource = getDatasourceByIdentityToken(identityToken);
            if (dataSource != null){
                dataSource.incrementCheckoutCount();
            }
            // Every checkout starts a manual transaction, so work must be committed explicitly;
            // PooledConnectionAdapterImpl.close rolls back before returning the connection.
            connection.setAutoCommit(false);
        }
        public void onCheckIn(Connection connection, String identityToken) throws Exception {
            PooledConnectionDataSource dataSource = getDatasourceByIdentityToken(identityToken);
            if (dataSource != null){
                dataSource.incrementCheckinCount();
            }
        }
    }

    public ComboPooledDataSource getCpds() { return cpds; }
    /**
     * PooledConnectionAdapterImpl.close reads these for its detail trace. The counts only grow and
     * are never reset.
     */
    public int getAcquireCount(){ return acquireCount.get(); }
    public int getDestroyCount(){ return destroyCount.get(); }
    public int getCheckoutCount(){ return checkoutCount.get(); }
    public int getCheckinCount(){ return checkinCount.get(); }
    public int incrementAcquireCount(){ return acquireCount.incrementAndGet(); }
    public int incrementDestroyCount(){ return destroyCount.incrementAndGet(); }
    public int incrementCheckoutCount(){ return checkoutCount.incrementAndGet(); }
    public int incrementCheckinCount(){ return checkinCount.incrementAndGet(); }

}
