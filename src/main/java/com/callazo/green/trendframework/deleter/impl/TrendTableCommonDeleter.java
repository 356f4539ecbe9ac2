package com.callazo.green.trendframework.deleter.impl;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Abstract trend table delete class, provides basic delete functionality and mandates some more specific to table
 * delete needs.
 */
public abstract class TrendTableCommonDeleter{
    private static final CJTrace trace = new CJTrace(TrendTableCommonDeleter.class);
    protected final TrendDB trendDB;
    private final String deleteString;
    private final String deleteAllString;

    /**
     * Subclasses pass table-specific SQL here. deleteString must hold exactly one parameter, the
     * TID, because deleteRecords binds index 1.
     */
    protected TrendTableCommonDeleter(TrendDB trendDB, String deleteString, String deleteAllString){
        this.deleteString = deleteString;
        this.deleteAllString = deleteAllString;
        this.trendDB = trendDB;
    }

    public abstract String getDeleteStr();
    public abstract String getAllDeleteStr();
    public abstract DatabaseDefinition.TableDefinition getDefinition();

    /**
     * Deletes records associated with a  TID
     *
     * @param connector - established {@link DatabaseConnectionAdapter}
     * @param tid - TID, or -1 to delete all records of the table
     * @return true if exactly one record was deleted
     * @throws DatabaseException if the delete fails
     */

    public boolean deleteRecords(DatabaseConnectionAdapter connector, Integer tid) throws DatabaseException{
        PreparedStatement ps = null;
        try{
            try{
                // A tid of -1 selects the unparameterized delete-all statement. Passing a null
                // Integer fails here on unboxing.
                if (tid == -1){
                    ps = trendDB.getBridge().getPreparedStatement(connector, deleteAllString);
                }else{
                    ps = trendDB.getBridge().getPreparedStatement(connector, deleteString);
                    ps.setInt(1,tid);
                }
                int deletedRows = trendDB.getBridge().executeUpdate(connector, ps);
                // Any count other than one, including zero or many rows, returns false without
                // raising an error, so callers cannot tell "nothing matched" from "many deleted".
                return deletedRows==1;
            }finally{
              // This runs even when preparing the statement threw, so ps may still be null here.
              trendDB.getBridge().finishPreparedStatement(connector, ps);
            }
        }catch(SQLException e){
            // After a reconnect the delete is retried once and its result is returned to the
            // caller.
            if (trendDB.reestablishConnectionIfNeeded(connector, e)){
              return deleteRecords(connector, tid);
            }
            if (trace.general) trace.error("SQLException: ", e);
            throw trendDB.getDatabaseException("Unable to delete " + getDefinition().getName() + " data for TID->"+ tid + ". "+e.getMessage(),  e);
        }
    }

    /**
     * Deletes all records associated with a table
     *
     * @param connector - established {@link DatabaseConnectionAdapter}
     * @return true if exactly one record was deleted
     * @throws DatabaseException if the delete fails
     */

    public boolean deleteRecords(DatabaseConnectionAdapter connector) throws DatabaseException{
        // -1 is the sentinel that the two-argument overload maps to the delete-all statement.
        return deleteRecords(connector, -1);

    }

}
