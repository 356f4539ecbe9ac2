/*
 * Maps each DatabaseType to a factory that pairs the bridge for that kind of server with the
 * validator that checks it. forType builds a new anonymous factory on every call, and every
 * createBridge and getBridgeValidator call here constructs a new object, so each caller, such as
 * the connection-info and database classes, gets its own bridge. SQLServerWithSSL gets its own
 * bridge class but shares the plain SQL Server validator. A type with no case leads to
 * IllegalArgumentException, and a null type makes the switch itself throw NullPointerException
 * before any case is chosen.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseType;
import com.callazo.green.xdatabase.impl.bridge.Bridge;
import com.callazo.green.xdatabase.impl.bridge.BridgeValidator;
import com.callazo.green.xdatabase.impl.bridge.DerbyBridge;
import com.callazo.green.xdatabase.impl.bridge.DerbyBridgeValidator;
import com.callazo.green.xdatabase.impl.bridge.MySQLBridge;
import com.callazo.green.xdatabase.impl.bridge.MySQLBridgeValidator;
import com.callazo.green.xdatabase.impl.bridge.OracleBridge;
import com.callazo.green.xdatabase.impl.bridge.OracleBridgeValidator;
import com.callazo.green.xdatabase.impl.bridge.PostgresBridge;
import com.callazo.green.xdatabase.impl.bridge.PostgresBridgeValidator;
import com.callazo.green.xdatabase.impl.bridge.SQLServerBridge;
import com.callazo.green.xdatabase.impl.bridge.SQLServerBridgeValidator;
import com.callazo.green.xdatabase.impl.bridge.SQLServerWithSSLBridge;

public abstract class DatabaseFactory {
    /**
     * Nothing is cached here: two calls with the same type return two distinct factory objects, so
     * callers should compare types rather than factories.
     */
    public static DatabaseFactory forType(DatabaseType type) {
        switch (type) {
            // Derby pairs the Derby bridge with the Derby validator; each case below follows the
            // same one-bridge, one-validator pattern.
            case Derby:
                return new DatabaseFactory() {
                    @Override
                    public Bridge createBridge() {
                        return new DerbyBridge();
                    }

                    @Override
                    public BridgeValidator getBridgeValidator() {
                        return new DerbyBridgeValidator();
                    }
                };
            case MySQL:
                return new DatabaseFactory() {
                    @Override
                    public Bridge createBridge() {
                        return new MySQLBridge();
                    }

                    @Override
                    public BridgeValidator getBridgeValidator() {
                        return new MySQLBridgeValidator();
                    }
                };
            case Oracle:
                return new DatabaseFactory() {
                    @Override
                    public Bridge createBridge() {
                        return new OracleBridge();
                    }

                    @Override
                    public BridgeValidator getBridgeValidator() {
                        return new OracleBridgeValidator();
                    }
                };
            case PostgreSQL:
                return new DatabaseFactory() {
                    @Override
                    public Bridge createBridge() {
                        return new PostgresBridge();
                    }

                    @Override
                    public BridgeValidator getBridgeValidator() {
                        return new PostgresBridgeValidator();
                    }
                };
            case SQLServer:
                return new DatabaseFactory() {
                    @Override
                    public Bridge createBridge() {
                        return new SQLServerBridge();
                    }

                    @Override
                    public BridgeValidator getBridgeValidator() {
                        return new SQLServerBridgeValidator();
                    }
                };
            // The SSL variant differs from SQLServer only in the bridge; validation reuses the SQL
            // Server validator.
            case SQLServerWithSSL:
                return new DatabaseFactory() {
                    @Override
                    public Bridge createBridge() {
                        return new SQLServerWithSSLBridge();
                    }

                    @Override
                    public BridgeValidator getBridgeValidator() {
                        return new SQLServerBridgeValidator();
                    }
                };
            default:
                // Reached for an enum constant without a case above, so adding a DatabaseType
                // needs a matching case here or forType fails for it.
                throw new IllegalArgumentException("Unknown database type " + type);
        }
    }

    /**
     * Each implementation above returns a new bridge per call, so the caller holds the only
     * reference and is the one that disconnects it.
     */
    public abstract Bridge createBridge();
    /**
     * Despite the get prefix, each implementation above constructs a new validator on every call.
     */
    public abstract BridgeValidator getBridgeValidator();
}
