/*
 * Receives replicated data for a TrendDB. When a table starts, it creates the data series table
 * under the given suffix if it is missing. It commits when a table finishes and writes a
 * replicated last TID into the counter table.
 */
package com.callazo.green.core.database;

import com.callazo.green.core.database.replicate.TrendReplicationConsumer;

import java.sql.SQLException;

class TrendReplicationConsumerImpl extends BaseDB.BaseReplicationConsumerImpl implements TrendReplicationConsumer {
    private TrendDB trendDB;

    public TrendReplicationConsumerImpl(TrendDB trendDB) {
        super(trendDB);
        this.trendDB = trendDB;
    }

    @Override
    public TrendDB getTrendDB() {
        return trendDB;
    }
        
    public void startTable(DatabaseDefinition.TableDefinition tableDef) throws SQLException {
        // An empty suffix means the table's base name.
        startTable(tableDef,"");
    }
    
    @Override
    public void startTable(DatabaseDefinition.TableDefinition tableDef, String tableSuffix) throws SQLException {
        startTable(trendDB.bridge.getBridgeConnector(),tableDef,tableSuffix);
    }
    
    @Override
    public void startTable(DatabaseConnectionAdapter connector,DatabaseDefinition.TableDefinition tableDef, String tableSuffix) throws SQLException {
        // The superclass bookkeeping runs before the existence check.
        super.startTable(tableDef, tableSuffix);
        try {
            // Only the data series table is created when missing; any other missing table is left
            // alone.
            if (!trendDB.doesTableExist(connector, tableDef.getName() + tableSuffix)) {
                if (tableDef == TrendDBBufferedCreatorImpl.dataSeriesTD){
                    trendDB.createTable(connector, TrendDBBufferedCreatorImpl.dataSeriesTD, tableSuffix);
                }
            }
        } catch (DatabaseException e) {
            // A DatabaseException from the check or the create is reported as an SQLException
            // naming the table.
            throw new SQLException("Error verifying table does not exist: " + tableDef.getName() + tableSuffix);
        }        
    }
            
    @Override
    public void finishTable(DatabaseConnectionAdapter adapter) throws SQLException {
        commitIfNeeded(adapter,true);
    }

    @Override
    public void consumeLastTid(int tid) throws Exception {
        // The allocator writes this value directly into the counter on the bridge's own connector,
        // without reading or comparing the current value.
        trendDB.getTidAllocator().updateLastTid(tid);
    }            
}
