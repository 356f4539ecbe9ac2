/*
 * Builds and stores new trend metadata records, and runs read queries against the trend database
 * through its JDBC bridge. createMetaData fills a fresh bean from the factory with zeroed counters
 * and epoch sample times. It hands the bean to a caller-supplied inserter, then copies the
 * resulting TID back into the criteria builder. selectMetaDataHelper binds positional INTEGER or
 * STRING arguments to a prepared statement and turns each result row into a bean through a
 * caller-supplied extractor. Both query methods run again when the database reports a
 * re-established connection; otherwise they turn the SQL failure into a DatabaseException.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.MetaDataObjectBeanFactory;
import com.callazo.green.trendframework.TrendDataAccessException;
import com.callazo.green.trendframework.resolver.api.TrendDbResolver;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Contains all support methods that are used for MetaData creation in the database
 */
public class TrendDBMetaDataSqlHelper {
    private static final CJTrace trace = new CJTrace(TrendDBMetaDataSqlHelper.class);

    /**
     * The database used for the SQL calls.
     */
    private final BaseDB trendDb;

    /**
     * Supplies the empty bean that each createMetaData call fills in.
     */
    final private MetaDataObjectBeanFactory metaDataObjectFactory;

    /**
     * Provide an interface for extracting the values positionally from the ResultSet
     */
    public interface MetaDataExtractor {
        /**
         * Reads only the row at the cursor's current position; extractListMetaData has already
         * advanced the cursor, so calling next here would skip rows.
         */
        MetaDataObjectBean extractMetaData(ResultSet rs) throws SQLException;
    }

    /**
     * Insert the MetaData into the configured DB (implementation specific)
     */
    public interface MetaDataInserter {

        /**
         * isAllocateTid is passed true when the criteria builder holds a negative TID; the caller
         * then reads the TID back from the bean, and createMetaData ignores the returned int.
         */
        int insertMetaData(DatabaseConnectionAdapter connector, MetaDataObjectBean metadata, boolean isAllocateTid) throws DatabaseException;
    }


    /**
     * Pairs a bind value with its SQL type; selectMetaDataHelper accepts only INTEGER with an
     * Integer value and STRING with a String value, and any other value class fails the cast at
     * bind time.
     */
    public static class ValueObject {
        final DBDataType type;
        final Object value;

        public ValueObject(DBDataType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    public TrendDBMetaDataSqlHelper(@NotNull TrendDB trendDb,
                                    @NotNull MetaDataObjectBeanFactory metaDataObjectFactory) {
        this.trendDb = trendDb;
        this.metaDataObjectFactory = metaDataObjectFactory;
    }

    public TrendDBMetaDataSqlHelper(@NotNull TrendDbResolver tDbResolver,
                                    @NotNull MetaDataObjectBeanFactory metaDataObjectFactory) {
        // The resolver is asked for its trend DB once, here, and the helper keeps that reference.
        this(tDbResolver.getTrendDB(), metaDataObjectFactory);
    }

    /**
     * Reads column 1 of the first row as a long and ignores any further rows; an empty result
     * throws TrendDataAccessException rather than returning a default.
     */
    public long execSelectSQLWithIntResult(@NotNull DatabaseConnectionAdapter connector,String selectSQL) 
                                                              throws DatabaseException, TrendDataAccessException {
        try(JdbcBridge.JdbcStatementContext stmtCtx = trendDb.bridge.executeQueryString(connector, selectSQL)){
                if(stmtCtx.getResultSet().next()){
                    return stmtCtx.getResultSet().getLong(1);
                } else {
                    throw new TrendDataAccessException("Data does not exist for given SQL [" + selectSQL + "]");
                }             
        }catch(SQLException ex){
            // After a successful reconnect the same SQL runs again as a fresh call on the same
            // connector; the user is notified only when no reconnect happened.
            if (trendDb.reestablishConnectionIfNeeded(connector,ex)) {
                return execSelectSQLWithIntResult(connector,selectSQL);
            }
            // reconnect not possible, so report and fail
            trendDb.notifyUser(ex);
            trace.error("SQL statement [" + selectSQL + "] failed: ", ex);
            throw new DatabaseException(ex.getMessage(), ex);            
        }
    }



    /**
     * Returns the stored bean with its final TID set, and leaves that TID in
     * metaDataCriteriaBuilder for later calls.
     */
    public MetaDataObjectBean createMetaData(DatabaseConnectionAdapter connector, MetaDataCriteriaBuilder metaDataCriteriaBuilder, String strSourcePath,
                                             long lEquipmentDbid, String strRelativePath,
                                             MetaDataInserter inserter, boolean commit
    ) throws DatabaseException {
        if (trace.general) {
            trace.info("Creating MetaData object: " + strSourcePath);
        }
        //  Initialize meta data entry
        Date epochTime = new Date(0); // initialize time to 01/01/1970 00:00:00.000 UTC
        
        MetaDataObjectBean metadata = metaDataObjectFactory.create();
        
        metadata.setTrendLogSourcePath(strSourcePath);
        metadata.setNewestSampleTime(epochTime);
        metadata.setOldestSampleTime(epochTime);
        metadata.setRecordCount(0);
        metadata.setDataType(0);
        metadata.setLastSequenceNumber(0);
        metadata.setProtocolString(metaDataCriteriaBuilder.getProtocolString());
        metadata.setSourceProperty(metaDataCriteriaBuilder.getTrendLogSourceProperty());
        metadata.setEquipmentDbid(lEquipmentDbid);
        metadata.setRelativePath(strRelativePath);

        try {
            // Zero or above means a fixed TID: for tidToUse 42 the bean gets TID 42 and the
            // inserter gets false. For -1 the bean's TID is left unset and the inserter gets true.
            if (metaDataCriteriaBuilder.getTidToUse() > -1) {
                metadata.setTID(metaDataCriteriaBuilder.getTidToUse());
            }
            inserter.insertMetaData(connector, metadata, (metaDataCriteriaBuilder.getTidToUse() < 0));
            // Writing the final TID back lets a later call with the same builder reuse it instead
            // of allocating again.
            metaDataCriteriaBuilder.setTidToUse(metadata.getTID());
            // With commit false the insert stays in the connector's open transaction, and the
            // caller must commit it.
            if (commit) {
                trendDb.bridge.commit(connector);
            }
            if (trace.general) {
                trace.info("MetaData object created successfully!");
            }
            if (trace.general) {
                trace.info("Source property: " + metadata.getSourceProperty());
            }
            return metadata;
        } catch (SQLException ex) {
            if (trace.general) {
                trace.error("SQLException: ", ex);
            }
            // Unlike the select methods, an insert failure gets no reconnect retry; the bridge
            // converts it and it is thrown straight away.
            throw trendDb.bridge.convertException(ex);
        }
    }


    public List<MetaDataObjectBean> selectMetaDataHelper(String sql, List<ValueObject> args
            , MetaDataExtractor extractor) throws DatabaseException {
        // Runs on the bridge's own connector.
        return selectMetaDataHelper(trendDb.getBridge().getBridgeConnector(),sql, args, extractor);
    }

    public List<MetaDataObjectBean> selectMetaDataHelper(DatabaseConnectionAdapter connector,String sql, List<ValueObject> args
        , MetaDataExtractor extractor) throws DatabaseException {
        PreparedStatement ps = null;
        try {
            try {
                ps = trendDb.bridge.getPreparedStatement(connector,sql);
                            
                // JDBC parameter indexes start at 1, and argCnt advances after each bind, so list
                // order gives placeholder order.
                short argCnt = 1;

                for (ValueObject arg : args) {

                    switch (arg.type) {

                        case INTEGER:
                            ps.setInt(argCnt++, (Integer)arg.value);
                            break;

                        case STRING:
                            ps.setString(argCnt++, (String)arg.value);
                            break;
                        default:
                            // This is a DatabaseException, not an SQLException, so it bypasses the
                            // reconnect retry; the finally block still releases the statement.
                            throw new DatabaseException("Values passed in the argument array are unknown/unsupported");
                    }
                
                }

                JdbcBridge.JdbcStatementContext stmtCtx = trendDb.bridge.executeQueryPreparedStmt(connector,ps);
                try (ResultSet rs = stmtCtx.getResultSet()) {
                    return extractListMetaData(rs, extractor);
                }
            } 
            finally {
                // Runs on success, on failure and before any retry, so each recursive retry
                // prepares its own statement.
                trendDb.bridge.finishPreparedStatement(connector,ps);
            }
            
        } catch (SQLException e) {
            if (trendDb.reestablishConnectionIfNeeded(connector,e)) {
                return selectMetaDataHelper(connector,sql, args, extractor);
            }
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            // ps is still null here if getPreparedStatement itself threw.
            throw trendDb.getDatabaseException(ps, e.getMessage(), e);
        } 
    }

    /**
     * An empty result set gives an empty list, never null.
     */
    private List<MetaDataObjectBean> extractListMetaData(ResultSet rs, MetaDataExtractor extractor) throws SQLException {
        List<MetaDataObjectBean> list = new ArrayList<>();

        while (rs.next()) {
            list.add(extractor.extractMetaData(rs));
        }
        return list;
    }
}
