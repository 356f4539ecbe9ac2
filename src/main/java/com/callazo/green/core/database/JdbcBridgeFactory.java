/*
 * Creates a JdbcBridge per DBInfo and DBType and exposes the bridges by string key.
 */
package com.callazo.green.core.database;

import java.util.Map;

public interface JdbcBridgeFactory {

    public JdbcBridge createBridge(DBInfo dbInfo, DBType dbType) throws DatabaseException;

    public Map<String, JdbcBridge> getBridgeMap();

}
