package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportCreatorImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * WebCTRL class - implements JdbcBridgeFactory interface for Bridge objects.
 */

public class CoreJdbcBridgeFactoryImpl implements JdbcBridgeFactory {
    private final static CJTrace trace = new CJTrace(CoreJdbcBridgeFactoryImpl.class);

    /**
     * Bridges are cached per converted connection string for the life of the class. Entries are
     * never removed here, so every later call with the same string gets the same instance.
     */
    private static Map<String, JdbcBridge> bridgeMap = new HashMap<String, JdbcBridge>(7);

    /**
     * Creates the appropriate bridge object for the database in use, or returns the cached one for the same
     * connection string.
     *
     * @param dbInfo An encapsulation object for the database information required to create the bridge.
     *
     * @param type The database type (core (web), audit, event, or trend)
     *
     * @return The bridge, cast as a JdbcBridge interface.
     *
     * @throws DatabaseException Bubbles up any exception as a DatabaseException, logging it as it rethrows the
     * exception.
     */
    public JdbcBridge createBridge(DBInfo dbInfo, DBType type) throws DatabaseException {

        String connStr = DatabaseProperties.convertConnString(dbInfo, type);

        synchronized (bridgeMap) {

        // The key is the converted string, not dbInfo, so two DBInfo values that convert to the
        // same string share one bridge.
        JdbcBridge bridge = bridgeMap.get(connStr);

        if (bridge == null) {

            // A type value X loads com.callazo.green.core.database.XBridge. That class must be in
            // this package and have a no-argument constructor.
            String dbImplClass = "com.callazo.green.core.database." + dbInfo.getType() + "Bridge";

            try {
                @SuppressWarnings({"unchecked"})
                Class<? extends JdbcBridge> classObj = (Class<? extends JdbcBridge>) Class.forName(dbImplClass);

                bridge = classObj.newInstance();
                bridge.setDataConnectionRetryStates(CJProduct.getProperty("database.retrystates", ""));
                bridge.setDatabaseEstablishConnectionTimeout(CJProduct.getIntProperty("database.establish.connection.timeout", 60));
                bridge.setDatabaseReconnectInterval(CJProduct.getIntProperty("database.reconnect.interval", 60));
                bridge.setDatabaseReconnectTimeout(CJProduct.getIntProperty("database.reconnect.timeout", 300));
                bridge.setDatabaseProperties(DatabaseProperties.getProperties());
                bridge.setTrendDataTableName(TrendLegacySupportCreatorImpl.trendDataTD.getName());
                bridge.setSystemLogger(Core.getSystemLogger());
                bridge.setErrorManagerLogger(ErrorManager.getSystemErrorManager());

                // Oracle bridges default to a batch size of 100 and all others to 1000. The
                // database.max.batchsize property overrides both.
                if (bridge instanceof OracleBridge) {
                    bridge.setDatabaseMaxBatchSize(CJProduct.getIntProperty("database.max.batchsize", 100));
                } else {
                    bridge.setDatabaseMaxBatchSize(CJProduct.getIntProperty("database.max.batchsize", 1000));
                }

                DatabaseBridgeConnectionAdapterImpl bridgeConnectionAdapter = new DatabaseBridgeConnectionAdapterImpl(bridge);

                // The adapter wraps the bridge and is then handed back to it, so each refers to
                // the other.
                bridge.setConnectionAdapter(bridgeConnectionAdapter);

                // Only a fully configured bridge is cached. If any step above throws, nothing is
                // stored and the next call tries again.
                bridgeMap.put(connStr, bridge);

            } catch (Throwable ex) {
                String msg = "Exception encountered creating Bridge object.";
                if (trace.on)
                    trace.error(msg, ex);
                throw new DatabaseException(msg + ex.getMessage(), ex);
            }
        }

        // This runs on every call, cached bridges included, so the last caller's directory applies
        // to everyone sharing that bridge.
        bridge.setSystemDirectory(DatabaseProperties.getSystemRootDir(dbInfo.getSystemDir()));

        return bridge;
        }
    }

    /**
     * Returns the live cache, so changes made by callers affect later createBridge lookups.
     */
    public Map<String, JdbcBridge> getBridgeMap() {
        return bridgeMap;
    }
}
