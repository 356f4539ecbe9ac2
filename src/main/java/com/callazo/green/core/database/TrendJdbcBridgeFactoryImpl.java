/*
 * Creates and caches one JdbcBridge per connection string. The bridge class is chosen by
 * reflection from the database type, then configured with fixed timeouts, a batch size, the trend
 * data table name and loggers. The cache is static, so every factory instance shares it. The
 * logger methods defined here are all empty.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorManagerLogger;
import com.callazo.green.common.SystemLogger;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportCreatorImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TrendJdbcBridgeFactoryImpl implements JdbcBridgeFactory {
    private static final CJTrace trace = new CJTrace(TrendJdbcBridgeFactoryImpl.class);
    /**
     * Static, so it is shared by every factory instance, and a cached bridge keeps the
     * systemDirectory of the factory that created it.
     */
    private static final Map<String, JdbcBridge> bridgeMap = new HashMap<String, JdbcBridge>(7);    


    private File systemDirectory;
    
    public TrendJdbcBridgeFactoryImpl(File systemDirectory) {
        this.systemDirectory = systemDirectory;
    }
    
    /**
     * Every method is empty, so fatal errors, warnings and critical messages passed to this logger
     * are dropped.
     */
    class JdbcSystemLogger implements SystemLogger {
        @Override
        public void logFatalError(String errorString) {
        }

        @Override
        public void logFatalError(String errorString, Throwable t) {
        }

        @Override
        public void logSystemWarning(String messageString) {
        }

        @Override
        public void logCriticalMessage(int severity, String messageString1, String messageString2, boolean throwException) {
        }
    }

    class JdbcErrorManagerLogger implements ErrorManagerLogger {
        public JdbcErrorManagerLogger jdbcErrorManager;    

        public JdbcErrorManagerLogger getJdbcErrorManager() {
            return jdbcErrorManager;
        }
    
        @Override
        public void logError(int severity, int startupStatus, String message1, boolean outputMessage1, boolean throwException) {

        }

        @Override
        public void logError(int severity, int startupStatus, String message, boolean outputMessage, boolean throwException,
                             Object[] msgArgs) {

        }

        @Override
        public void logErrorWithTheseMessages(int errCode, String event, String msg) {

        }

        @Override
        public void logCritError(int errorNum, String errMessage) {

        }

        @Override
        public void logCritError(int errorNum, String errMessage, Object[] msgArgs) {

        }

        @Override
        public void logNormError(int errorStringNum, String errMessage) {

        }

        @Override
        public void logNormError(int errorStringNum, String errMessage, Object[] msgArgs) {

        }

        @Override
        public void logStartError(int severity, String errMessage, Object[] msgArgs, boolean canContinueStartupProcess) {

        }

        @Override
        public void logInformation(int errorNum, String errMessage) {

        }

        @Override
        public void logInformation(int errorNum, String errMessage, Object[] msgArgs) {

        }
    }

    @Override
    public JdbcBridge createBridge(DBInfo dbInfo, DBType dbType) throws DatabaseException {
        // The key: two DBInfo values that convert to the same string share one bridge.
        String connStr = DatabaseProperties.convertConnString(dbInfo, dbType);
        JdbcBridge bridge = bridgeMap.get(connStr);
        if (bridge == null) {
            // The bridge class name is built from the DB type. For example, a type of Oracle
            // resolves to com.callazo.green.core.database.OracleBridge.
            String dbImplClass = "com.callazo.green.core.database." + dbInfo.getType() + "Bridge";        

            try {
                // The class must exist and have a no-argument constructor that newInstance can
                // call; otherwise the catch below wraps the failure.
                @SuppressWarnings("unchecked")
                Class<? extends JdbcBridge> classObj = (Class<? extends JdbcBridge>) Class.forName(dbImplClass);
                
                bridge =  classObj.newInstance();
                bridge.setSystemDirectory(systemDirectory);
                // These three settings are the same fixed values for every bridge this factory
                // creates.
                bridge.setDatabaseEstablishConnectionTimeout(60);
                bridge.setDatabaseReconnectInterval(60);
                bridge.setDatabaseReconnectTimeout(300);
                bridge.setDatabaseProperties(DatabaseProperties.getProperties());
                bridge.setTrendDataTableName(TrendLegacySupportCreatorImpl.trendDataTD.getName());
                bridge.setSystemLogger(new JdbcSystemLogger());
                bridge.setErrorManagerLogger(new JdbcErrorManagerLogger().getJdbcErrorManager());
                // Oracle bridges get a batch size of 100 and all other types 1000.
                if (bridge instanceof OracleBridge) {
                    bridge.setDatabaseMaxBatchSize(100);
                } else {
                    bridge.setDatabaseMaxBatchSize(1000);
                }
                bridge.setConnectionAdapter(new DatabaseBridgeConnectionAdapterImpl(bridge));
                // The bridge is cached only after full configuration, so a failed setup caches
                // nothing and the next call tries again.
                bridgeMap.put(connStr, bridge);
            } catch (Throwable ex) {
                String msg = "Exception encountered creating Bridge object.";
                if (trace.on) {
                    trace.error(msg, ex);
                }
                throw new DatabaseException(msg + ex.getMessage(), ex);
            }
        }
        return bridge;
    }

    @Override
    public Map<String,JdbcBridge> getBridgeMap() {
        // Returns the shared static map itself, not a copy.
        return bridgeMap;
    }
}
