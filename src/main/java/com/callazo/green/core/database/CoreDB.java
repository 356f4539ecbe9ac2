/*
 * Maps an in-memory node tree and its side data onto seven relational tables through the inherited
 * bridge, and copies that data between databases for replication. Reads go through
 * selectNodeFromStatement or selectNodesFromStatement. These require the root session lock, reuse
 * cached nodes, build the rest with createNodeFromResultSet and then load attribute chunks from
 * ATTR. Writes flow through commit(RootDataSession), which inserts, updates and deletes nodes,
 * checks the lock, then commits. Values too long for a column are replaced by the "<extended>"
 * marker or split into numbered rows, and the readers reassemble them. Most public methods retry
 * once reestablishConnectionIfNeeded reports a reconnect.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DbNodeData;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.RootDataSession;
import com.callazo.green.core.data.RootNode;
import com.callazo.green.core.database.DatabaseDefinition.AllowNulls;
import com.callazo.green.core.database.DatabaseDefinition.PrimaryKey;
import com.callazo.green.core.database.DatabaseDefinition.TableDefinition;
import com.callazo.green.core.database.replicate.BaseReplicationConsumer;
import com.callazo.green.core.database.replicate.ColumnData;
import com.callazo.green.core.database.replicate.CoreReplicationConsumer;
import com.callazo.green.core.database.replicate.CoreReplicationProducer;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CoreDB extends BaseDB {
    /**
     * Every log call below is gated on the general, verbose or detail flag of this tracer, so
     * messages are only built when that level is on.
     */
    private static final CJTrace trace = new CJTrace(CoreDB.class);
    /**
     * Marker stored in NODE.ATTRIBUTES_ or in LINK.FROM_ and LINK.TO_ when the real value is
     * longer than the bridge allows; readers compare against it with equals and then fetch the
     * value from ATTR or LINK_PATH.
     */
    private static String extAttr = "<extended>";
    /**
     * The column order here fixes the positions read in createNodeFromResultSet (1 to 5) and the
     * positions bound by insertNodeByValuesStr.
     */
    private static final String attributeList = "DBID_, PARENT_DBID_, NODE_TYPE_," + "REFERENCE_NAME_, ATTRIBUTES_ ";
    /**
     * Ends in "Where" with no trailing space, so every suffix built on it begins with a space,
     * including the IN list made in selectNodesByType(short[]).
     */
    private static final String selectNodeStr = "Select " + attributeList + " From NODE Where";
    private static final String selectNodeByDbidStr = selectNodeStr + " DBID_ = ?";
    private static final String selectNodeByNameStr = selectNodeStr + " REFERENCE_NAME_ = ?";
    private static final String selectNodeByTypeStr = selectNodeStr + " NODE_TYPE_ = ?";
    private static final String selectNodesByParentStr = selectNodeStr + " PARENT_DBID_ = ?";
    private static final String insertNodeByValuesStr = "Insert Into NODE (" + attributeList + " ) Values (?,?,?,?,?)";
    /**
     * Ordering by SEQUENCE_NO_ makes the appended chunks come back in the order
     * insertExtAttributes numbered them, 0 upward.
     */
    private static final String selectExtAttributesStr = "Select VALUE_ From ATTR Where DBID_ = ? ORDER BY SEQUENCE_NO_";
    /**
     * BLOB_CHILDREN has MASTER_DBID_ as its primary key, so these three statements address at most
     * one row per master.
     */
    private static final String selectBlobNodeStr = "Select BLOB_DATA_ From BLOB_CHILDREN WHERE MASTER_DBID_ = ?";
    private static final String insertBlobNodeStr = "Insert Into BLOB_CHILDREN (MASTER_DBID_, BLOB_DATA_) VALUES (?, ?) ";
    private static final String updateBlobNodeStr = "Update BLOB_CHILDREN SET BLOB_DATA_ = ? WHERE MASTER_DBID_ = ?";

    /**
     * The table definitions are static and shared by every instance; the replication classes
     * compare against them by identity, so the same objects must be used when dispatching.
     */
    public static final TableDefinition nodeTD = new TableDefinition("NODE");
    public static final TableDefinition dbidTD;
    public static final TableDefinition attrTD;
    public static final TableDefinition blobChildrenTD;
    public static final TableDefinition historyTD;
    public static final TableDefinition linkTD;
    public static final TableDefinition linkPathTD;

    static {
        nodeTD.addColumn("DBID_",       PrimaryKey.TRUE,    DBDataType.INTEGER,    -1,     AllowNulls.FALSE);
        nodeTD.addColumn("PARENT_DBID_",PrimaryKey.FALSE,   DBDataType.INTEGER,    -1,     AllowNulls.TRUE);
        nodeTD.addColumn("NODE_TYPE_",  PrimaryKey.FALSE,   DBDataType.INTEGER,    -1,     AllowNulls.TRUE);
        // REFERENCE_NAME_ is limited to 60 characters; selectNodeByName lowercases its argument,
        // so it only matches names stored in lowercase.
        nodeTD.addColumn("REFERENCE_NAME_", PrimaryKey.FALSE, DBDataType.STRING,    60,      AllowNulls.TRUE);
        nodeTD.addColumn("ATTRIBUTES_", PrimaryKey.FALSE,   DBDataType.STRING,      -1,     AllowNulls.TRUE);
        // This index serves the select by PARENT_DBID_ in getChildren and the self join in
        // getOrphanedChildrenDbids.
        nodeTD.addIndex("PDBID_IDX", new String[]{"PARENT_DBID_"});

        // DBID has no primary key; selectCoreDbid reads only its first row and updateCoreDbid has
        // no Where clause, so it rewrites the base of every row.
        dbidTD = new TableDefinition("DBID");
        dbidTD.addColumn("DBID_BASE",   PrimaryKey.FALSE,   DBDataType.INTEGER,     -1,     AllowNulls.TRUE);
        dbidTD.addColumn("DBID_INCR",   PrimaryKey.FALSE,   DBDataType.INTEGER,     -1,     AllowNulls.TRUE);

        // ATTR holds one row per chunk, keyed by node and chunk number; the foreign key means a
        // node's NODE row must exist before its chunks are inserted and outlive their deletion,
        // which is the order insertPrimaryAttributes and deleteNode(CoreNode) follow.
        attrTD = new TableDefinition("ATTR");
        attrTD.addColumn("DBID_",           PrimaryKey.TRUE,  DBDataType.INTEGER,      -1,     AllowNulls.FALSE);
        attrTD.addColumn("SEQUENCE_NO_",    PrimaryKey.TRUE,  DBDataType.INTEGER,      -1,     AllowNulls.FALSE);
        attrTD.addColumn("VALUE_",          PrimaryKey.FALSE, DBDataType.STRING,       -1,     AllowNulls.FALSE);
        attrTD.addForeignKeyConstraint("attr_f_key", "DBID_", nodeTD, "DBID_");

        // One serialized blob per master node; because of the foreign key, commit inserts the NODE
        // row before insertSerializedData and deleteNode(CoreNode) removes the blob row first.
        blobChildrenTD = new TableDefinition("BLOB_CHILDREN");
        blobChildrenTD.addColumn("MASTER_DBID_",    PrimaryKey.TRUE,  DBDataType.INTEGER,       -1,     AllowNulls.FALSE);
        blobChildrenTD.addColumn("BLOB_DATA_",      PrimaryKey.FALSE, DBDataType.BLOB,          -1,     AllowNulls.TRUE);
        blobChildrenTD.addForeignKeyConstraint("blob_f_key", "MASTER_DBID_", nodeTD, "DBID_");

        // A history text split into several parts shares one DATE_ value, with SEQ_NUM_ counting
        // 0, 1, 2 and so on; the key allows only one part 0 per timestamp.
        historyTD = new TableDefinition("HISTORY");
        historyTD.addColumn("DATE_"     ,   PrimaryKey.TRUE,    DBDataType.TIMESTAMP,   -1,     AllowNulls.FALSE);
        historyTD.addColumn("SEQ_NUM_"     ,PrimaryKey.TRUE,    DBDataType.SHORT,       -1,     AllowNulls.FALSE);
        historyTD.addColumn("BUILD_",       PrimaryKey.FALSE,   DBDataType.STRING,      30,     AllowNulls.FALSE);
        historyTD.addColumn("OPERATION_",   PrimaryKey.FALSE,   DBDataType.STRING,      60,     AllowNulls.FALSE);
        historyTD.addColumn("TEXT_",        PrimaryKey.FALSE,   DBDataType.STRING,      -1,     AllowNulls.FALSE);

        // FROM_ and TO_ hold either the path itself or the marker; ID_ is the key used by every
        // link method.
        linkTD = new TableDefinition("LINK");
        linkTD.addColumn("ID_",             PrimaryKey.TRUE,    DBDataType.INTEGER,     -1,     AllowNulls.FALSE);
        linkTD.addColumn("FROM_",           PrimaryKey.FALSE,   DBDataType.STRING,      -1,     AllowNulls.TRUE);
        linkTD.addColumn("TO_",             PrimaryKey.FALSE,   DBDataType.STRING,      -1,     AllowNulls.TRUE);
        linkTD.addColumn("TYPE_",           PrimaryKey.FALSE,   DBDataType.SHORT,       -1,     AllowNulls.TRUE);
        linkTD.addColumn("FLAGS_",          PrimaryKey.FALSE,   DBDataType.SHORT,       -1,     AllowNulls.TRUE);

        // NAME_ is "from" or "to", which fits the 4-character limit, and PATH_ is a long string
        // read back through bridge.getLongString.
        linkPathTD = new TableDefinition("LINK_PATH");
        linkPathTD.addColumn("ID_", PrimaryKey.TRUE,   DBDataType.INTEGER,  -1, AllowNulls.FALSE);
        linkPathTD.addColumn("NAME_",       PrimaryKey.TRUE,    DBDataType.STRING,      4,      AllowNulls.FALSE);
        linkPathTD.addColumn("PATH_",       PrimaryKey.FALSE,   DBDataType.LONGSTRING,  -1,     AllowNulls.FALSE);
    }

    /**
     * Registers all seven tables with the inherited dbDefinition, including ATTR and LINK_PATH,
     * which the replication producer does not list as tables of its own.
     */
    public CoreDB(@NotNull JdbcBridgeFactory jdbcBridgeFactory) {
        super(DBType.CORE_DB, jdbcBridgeFactory);

        dbDefinition.addTable(nodeTD);
        dbDefinition.addTable(dbidTD);
        dbDefinition.addTable(attrTD);
        dbDefinition.addTable(blobChildrenTD);
        dbDefinition.addTable(historyTD);
        dbDefinition.addTable(linkTD);
        dbDefinition.addTable(linkPathTD);
    }

    /**
     * Each call returns a new producer bound to this database.
     */
    public CoreReplicationProducer getReplicationProducer() {
        return new CoreReplicationProducerImpl(this);
    }

    /**
     * Each call returns a new consumer that writes into this database.
     */
    public CoreReplicationConsumer getReplicationConsumer() {
        return new CoreReplicationConsumerImpl(this);
    }

    /**
     * Only the node with DBID_ 1 is probed; any other rows do not count. An SQLException, for
     * example when NODE does not exist yet, is logged and reported as empty.
     */
    public boolean isDatabaseEmpty() {
        String selectSql = "Select DBID_ From NODE Where DBID_ = 1";
        Statement stmt = null;
        try {
            stmt = bridge.executeQuery(selectSql);
            ResultSet rs = stmt.getResultSet();
            if (rs.next()) {
                return false;
            } else {
                return true;
            }
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("Exception during isDatabaseEmpty check :",e);
            }
            return true;
        } finally {
            bridge.closeStatement(stmt);
        }
    }

    /**
     * One logical history entry; text holds the concatenation of every SEQ_NUM_ part that
     * extractHistoryEntry gathered for it.
     */
    public static class HistoryEntry {
        public Date date;
        public String build;
        public String operation;
        public String text;
    }

    /**
     * Returns the cached node if the root session already has one for this dbid, a freshly built
     * node otherwise, or null when no row matches or the node has been deleted in the root
     * session.
     */
    public CoreNode selectNode(long dbid) throws DatabaseException {
        try {
            if (trace.verbose) {
                trace.info("Entering selectNode(long) method");
            }
            PreparedStatement ps = bridge.getPreparedStatement(selectNodeByDbidStr);
            // The cast keeps only the low 32 bits of the dbid, matching the INTEGER column.
            ps.setInt(1, (int) dbid);
            CoreNode node = selectNodeFromStatement(ps);
            if (trace.verbose) {
                trace.info("Exiting selectNode(long) method");
            }
            return node;
        } catch (SQLException e) {
            // When reestablishConnectionIfNeeded reports that it reconnected, the whole lookup is
            // repeated on the new connection; otherwise the failure is wrapped as a
            // DatabaseException.
            if (reestablishConnectionIfNeeded()) {
                return selectNode(dbid);
            }
            throw getDatabaseException("Encountered SQLException while selecting node by dbid: ", e);
        }
    }

    /**
     * A null refName fails at toLowerCase with a NullPointerException before any SQL runs.
     */
    public CoreNode selectNodeByName(String refName) throws DatabaseException {
        try {
            if (trace.verbose) {
                trace.info("Entering selectNodeByName(String) method");
            }

            PreparedStatement ps = bridge.getPreparedStatement(selectNodeByNameStr);
            ps.setString(1, refName.toLowerCase());
            CoreNode node = selectNodeFromStatement(ps);
            if (trace.verbose) {
                trace.info("Exiting selectNodeByName(String) method");
            }

            return node;
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return selectNodeByName(refName);
            }
            throw getDatabaseException("Encountered SQLException while selecting node by name: ", e);
        }
    }

    public List<CoreNode> selectNodesByType(short nodeType) throws DatabaseException {
        try {
            if (trace.verbose) {
                trace.info("Entering selectNodesByType(short) method");
            }
            PreparedStatement ps = bridge.getPreparedStatement(selectNodeByTypeStr);
            ps.setShort(1, nodeType);

            // Passing a prepared statement with a null SQL string tells selectNodesFromStatement
            // to run the statement rather than a plain query.
            List<CoreNode> results = selectNodesFromStatement(ps, null);
            if (trace.verbose) {
                trace.info("Exiting selectNodesByType(short) method");
            }

            return results;
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return selectNodesByType(nodeType);
            }
            throw getDatabaseException("Encountered SQLException while selecting nodes by type: ", e);
        }
    }

    /**
     * The types are written into the SQL as literals rather than bound. For {3, 17} the buffer
     * grows to "(3,17," and the last comma becomes ')', giving "NODE_TYPE_ in (3,17)".
     */
    public List<CoreNode> selectNodesByType(short[] nodeType) throws DatabaseException {
        try {
            if (trace.verbose) {
                trace.info("Entering selectNodesByType(short[]) method");
            }

            int numTypes = nodeType.length;
            //Reserve about 4 characters for each node type
            StringBuffer whereClause = new StringBuffer((numTypes * 4)).append('(');
            for (int i = 0; i < numTypes; i++) {
                whereClause.append(Integer.toString(nodeType[i])).append(',');
            }
            //Set the final comma to be a paren instead
            whereClause.setCharAt(whereClause.length() - 1, ')');
            // A null statement makes selectNodesFromStatement execute this SQL string as a plain
            // query and close it afterwards.
            List<CoreNode> results = selectNodesFromStatement(null, selectNodeStr + " NODE_TYPE_ in " + whereClause);
            if (trace.verbose) {
                trace.info("Exiting selectNodesByType(short[]) method");
            }
            return results;
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return selectNodesByType(nodeType);
            }
            throw getDatabaseException("Encountered SQLException while selecting nodes by set of types: ", e);
        }
    }

    /**
     * Blob masters get their children from the serialized blob, delta masters get null because
     * their children are applied into the session by deserialize, and other nodes get the NODE
     * rows whose PARENT_DBID_ is their dbid.
     */
    public List<CoreNode> getChildren(RootNode parent) throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering getChildren(CoreNode) method");
        }
        List<CoreNode> results;

        try {
            //The master nodes handle their serialized data in a special way
            if (parent.getIsBlobMaster()) {
                results = selectBlobChildren(parent);
            } else if (parent.getIsDeltaMaster()) {
                results = selectDeltaOverrides(parent);
            } else {
                PreparedStatement ps = bridge.getPreparedStatement(selectNodesByParentStr);
                ps.setInt(1, (int) parent.getDbid());
                results = selectNodesFromStatement(ps, null);
            }
        } catch (DatabaseException e) {
            // A DatabaseException is retried like an SQLException when the connection was
            // re-established; otherwise the user is notified and the same exception object is
            // rethrown.
            if (reestablishConnectionIfNeeded()) {
                return getChildren(parent);
            }
            notifyUser(e);
            if (trace.general) {
                trace.error("Exception selecting children for :" + parent + ": ", e);
            }
            throw e;
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return getChildren(parent);
            }
            throw getDatabaseException("Exception selecting children for :" + parent + ": ", e);
        }
        if (trace.verbose) {
            trace.info("Exiting getChildren(CoreNode) method");
        }
        return results;
    }

    /**
     * Returns the dbids of NODE rows whose nonzero PARENT_DBID_ names no existing NODE row, in the
     * order the database returns them.
     */
    public List<Long> getOrphanedChildrenDbids() throws DatabaseException {
        List<Long> results = new ArrayList<Long>();
        Statement stmt = null;
        try {
            // Oracle does not accept AS before a table alias, so the keyword is left out for
            // OracleBridge and kept for the other bridges.
            String sqlAs = bridge instanceof OracleBridge ? "" : "AS";
            // The left outer join leaves f.DBID_ null when no parent row exists. The != 0 test
            // drops rows whose parent is 0, the value insertPrimaryAttributes writes when no
            // parent is set, and it also drops rows whose parent is NULL.
            String sql = "SELECT e.DBID_ FROM NODE " + sqlAs + " e LEFT OUTER JOIN NODE " + sqlAs + " f ON e.PARENT_DBID_ = f.DBID_ WHERE f.DBID_ IS NULL AND e.PARENT_DBID_ != 0";
            stmt = bridge.executeQuery(sql);
            ResultSet rs = stmt.getResultSet();
            while (rs.next()) {
                results.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return getOrphanedChildrenDbids();
            }
            throw getDatabaseException("Exception getting orphaned dbids: ", e);
        } finally {
            bridge.closeStatement(stmt);
        }
        if (trace.verbose) {
            trace.info("Exiting getOrphanedChildrenDbids method");
        }
        return results;
    }

    /**
     * The serialized bytes are handed to the master's session together with the master; a missing
     * BLOB_CHILDREN row surfaces as the DatabaseException thrown by selectSerializedData.
     */
    private final List<CoreNode> selectDeltaOverrides(RootNode deltaMaster) throws DatabaseException {
        deltaMaster.getSession().deserialize(deltaMaster, selectSerializedData(deltaMaster));

        //All children of delta masters actually reside (logically) in the serialized data so we return null
        //instead of the list of children.

        return null;
    }

    /**
     * Returns the child list built by the session, either from its cache through the one-argument
     * deserialize or, when that gives null, from the bytes read from BLOB_CHILDREN.
     */
    private final List<CoreNode> selectBlobChildren(RootNode blobMaster) throws DatabaseException {
        //First of all, we'll check for the serialized form in the cache.  If it exists, we'll return the list
        //of children from it.  If not, we'll see if it's in the databases.
        List<CoreNode> result;
        result = blobMaster.getSession().deserialize(blobMaster);

        if (result == null) {
            result = blobMaster.getSession().deserialize(blobMaster, selectSerializedData(blobMaster));
        }
        return result;
    }

    /**
     * Unlike the public selects, this does not retry; an SQLException is wrapped at once. A
     * missing row throws, which updateSerializedData relies on to test existence, while a row
     * holding NULL, as insertEmptyBlobChild writes, returns null.
     */
    private final byte[] selectSerializedData(CoreNode master) throws DatabaseException {
        if (trace.verbose)  {
            trace.info("Entering selectSerializedData(int) method");
        }

        PreparedStatement ps = null;
        byte[] blobData = null;
        try {
            ps = bridge.getPreparedStatement(selectBlobNodeStr);

            ps.setInt(1, (int) master.getDbid());
            bridge.executeQuery(ps);
            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                blobData = rs.getBytes(1);
            } else {
                throw new DatabaseException("Could not find blob data for " + master + " (" +  master.getDbid() + ")");
            }
        } catch (SQLException e) {
            throw getDatabaseException("SQL Exception: ", e);
        } finally {
            bridge.finishPreparedStatement(ps);
        }

        if (trace.verbose)  {
            trace.info("Exiting selectSerializedData(int) method");
        }

        return blobData;
    }

    private void insertSerializedData(RootNode master) throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering insertBlobChildren(int, byte[]) method");
        }
        // The session turns the master and its children into bytes; this must run after
        // insertPrimaryAttributes has written the NODE row, because BLOB_CHILDREN has a foreign
        // key to it.
        byte[] serializedBytes = master.getSession().serialize(master);
        if (trace.detail) {
            trace.info("Inserting " + serializedBytes.length + " bytes in blob table for dbid " + master.getDbid() + " (" + master + ")");
        }
        insertSerializedDataHelper((int) master.getDbid(), serializedBytes);
        if (trace.verbose) {
            trace.info("Exiting insertBlobChildren(int, byte[]) method");
        }
    }

    /**
     * Streams the bytes with their exact length; an SQLException is logged and converted by the
     * bridge without a retry, so the caller's retry logic decides what happens next.
     */
    private void insertSerializedDataHelper(int masterDbid, byte[] serializedBytes) throws DatabaseException {
        PreparedStatement ps = null;
        try {
            ps = bridge.getPreparedStatement(insertBlobNodeStr);
            ps.setInt(1, masterDbid);
            ps.setBinaryStream(2, new ByteArrayInputStream(serializedBytes), serializedBytes.length);
            bridge.executeUpdate(ps);
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw bridge.convertException(e);
        } finally {
            bridge.finishPreparedStatement(ps);
        }
    }


    /**
     * Performs an update-or-insert of the master's blob row. Delta masters with no delta info are
     * skipped and keep whatever row they have.
     */
    private void updateSerializedData(RootNode master) throws DatabaseException {
        if (!shouldSerialize(master)) {
            return;
        }
        
        if (trace.verbose) {
            trace.info("Entering updateBlobChildren(int, byte[]) method");
        }

        //get the serialized bytes for this master and use a Binary Stream to get the bytes into the database.
        byte[] serializedBytes = master.getSession().serialize(master);

        PreparedStatement ps = null;
        int rowsUpdated;
        try {
            if (trace.detail) {
                trace.info("Updating " + serializedBytes.length + " bytes in blob table for dbid " + master.getDbid() + " (" + master + ")");
            }
            
            ps = bridge.getPreparedStatement(updateBlobNodeStr);
            ps.setBinaryStream(1, new ByteArrayInputStream(serializedBytes), serializedBytes.length);

            ps.setInt(2, (int) master.getDbid());

            // The bridge's row count decides the next step: 1 is success, 0 means no row existed
            // and triggers an insert, and -1 means the count is unknown.
            rowsUpdated = bridge.executeUpdate(ps);
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw bridge.convertException(e);
        } finally {
            bridge.finishPreparedStatement(ps);
        }
        if (rowsUpdated == -1) {
            //The driver doesn't tell us the number of rows updated, so we'll have to see
            //if a row existed before the updateBlobNode call
            try {
                // Example: a driver reports -1; if selectSerializedData finds the master's row,
                // the count is taken as 1 and nothing more happens, and if it throws because no
                // row exists, the count becomes 0 and the bytes are inserted below.
                selectSerializedData(master);
                rowsUpdated = 1;
            } catch (DatabaseException e) {
                rowsUpdated = 0;
            }
        }
        if (rowsUpdated == 0) {
            if (trace.detail) {
                trace.info("No existing data, so inserting " + serializedBytes.length + " bytes in blob table for dbid " + master.getDbid() + " (" + master + ")");
            }
            insertSerializedDataHelper((int) master.getDbid(), serializedBytes);
        } else if (rowsUpdated > 1) {
            // More than one updated row cannot come from a single master key in a well-formed
            // table, so it is reported as an error after the update has already run.
            throw new DatabaseException("Error updating serialized data, too many (" + rowsUpdated + ") rows updated");
        }
        if (trace.verbose) {
            trace.info("Exiting updateBlobChildren(int,  byte[]) method");
        }
    }

    /**
     * Removes the master's blob row without committing; the dbid is written into the SQL as a
     * literal.
     */
    private void deleteSerializedData(CoreNode master) throws DatabaseException  {
        if (trace.verbose) {
            trace.info("Entering deleteBlobChildren(int) method");
        }
        try {
            String sql = "Delete From BLOB_CHILDREN Where MASTER_DBID_ = " + master.getDbid();
            bridge.executeUpdate(sql);
        } catch (SQLException e) {
            if (trace.general) {
                trace.error("SQLException: ", e);
            }
            throw bridge.convertException(e);
        }
        if (trace.verbose) {
            trace.info("Exiting deleteBlobChildren(int) method");
        }
    }

    /**
     * Only updateSerializedData consults this; insertSerializedData writes every new blob or delta
     * master regardless.
     */
    private final boolean shouldSerialize(BaseNode master) {
        //We serialize if we're either not a delta master (which means we must be a normal node)
        //or we're a delta master and we actually have delta info.
        return !master.getIsDeltaMaster() || master.getDeltaInfo() != null;
    }

    /**
     * Writes a session's pending changes in a fixed order: inserts, then updates, then deletes,
     * then the lock check, and only then the commit, so a failed lock check leaves nothing
     * committed.
     */
    public void commit(RootDataSession session) throws DatabaseException {

        if (trace.verbose) {
            trace.info("Entering commit(CoreDataSession) method");
        }
        try {
            //First, do inserts.
            long start = System.currentTimeMillis();
            List<CoreNode> newNodes = session.getNewNodes();
            int size = newNodes.size();
            for (int i = 0; i < size; i++) {
                // Every entry is cast to RootNode, so each list must contain only RootNode
                // instances or a ClassCastException ends the commit.
                RootNode currentNode = (RootNode) newNodes.get(i);
                insertPrimaryAttributes(currentNode);
                if (currentNode.getIsBlobMaster() || currentNode.getIsDeltaMaster()) {
                    // The blob row is written right after the node's NODE row so the foreign key
                    // to NODE is satisfied.
                    insertSerializedData(currentNode);
                }
            }
            long stop = System.currentTimeMillis();
            if (trace.detail) {
                trace.info("Time taken to insert changes (" + size + " Nodes) in database: " + (stop - start));
            }

            //UPDATE PART
            start = System.currentTimeMillis();
            List<CoreNode> cows = session.getCows();
            size = cows.size();
            for (int i = 0; i < size; i++) {
                RootNode currentNode = (RootNode) cows.get(i);
                // Nodes that have a master are skipped entirely; only nodes without one get their
                // NODE row and blob rewritten.
                if (!currentNode.hasMaster()) {
                    updatePrimaryAttributes(currentNode);
                    if (currentNode.getIsBlobMaster() || currentNode.getIsDeltaMaster()) {
                        updateSerializedData(currentNode);
                    }
                }
            }
            stop = System.currentTimeMillis();
            if (trace.detail) {
                trace.info("Time taken to modify changes (" + size + " Nodes) in database: " + (stop - start));
            }


            //DELETE PART
            start = System.currentTimeMillis();
            List<BaseNode> deletedNodes = session.getDeletedNodes();
            size = deletedNodes.size();
            for (int i = 0; i < size; i++) {
                RootNode currentNode = (RootNode) deletedNodes.get(i);
                // Each deletion goes through deleteNode(CoreNode), which removes blob, ATTR and
                // NODE rows but leaves committing to the bridge.commit call below.
                deleteNode(currentNode);
            }
            if (trace.detail) {
                trace.info("Time taken to delete changes (" + size + " nodes) in database: " + (System.currentTimeMillis() - start));
            }

            /*
             * Make sure that the lock record we started with is still the one in the database
             * before committing.
             */
            if (!verifyLock()) {
                throw new DatabaseConcurrentModificationException();
            }
            bridge.commit();
        } catch (SQLException ex) {
            // On reconnection the whole session commit is started again from the inserts.
            if (reestablishConnectionIfNeeded()) {
                commit(session);
                return;
            }
            throw getDatabaseException("Exception while committing changes in database: ", ex);
        } catch (DatabaseConcurrentModificationException e) {
            // A lost lock rolls back the work done so far and rethrows the same exception
            // unchanged, so callers can recognise the concurrent change instead of a wrapped
            // message.
            bridge.acquireMonitorAndRollback();
            throw e;
        } catch (DatabaseException ex) {
            if (reestablishConnectionIfNeeded()) {
                commit(session);
                return;
            }
            notifyUser(ex);
            String msg ="Exception while committing changes in database: ";
            if (trace.general) {
                trace.error(msg, ex);
            }
            // Other database failures are reported to the user and wrapped with the commit message
            // prefix, keeping the original as the cause.
            throw new DatabaseException(msg + ex.getMessage(), ex);
        }
        if (trace.verbose) {
            trace.info("Exiting commit(CoreDataSession) method");
        }
    }


    /**
     * Adds a BLOB_CHILDREN row with NULL data for the node and commits at once, so later reads of
     * that master find a row instead of throwing; the values follow the table's column order,
     * MASTER_DBID_ then BLOB_DATA_.
     */
    public void insertEmptyBlobChild(CoreNode node) throws DatabaseException {
        try {
            StringBuffer sqlBuff = new StringBuffer("insert into blob_children values("+node.getDbid()+", null)");
            bridge.executeUpdate(sqlBuff.toString());
            commit();
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                insertEmptyBlobChild(node);
                return;
            }
            throw getDatabaseException("Exception while repairing blob_children table: ", e);
        }
    }

  /**
   * Removes the blob row, then the ATTR chunks, then the NODE row, so no row is left pointing at a
   * missing NODE row. Nothing is committed here; commit(RootDataSession) or the caller must
   * commit.
   */
  public void deleteNode(CoreNode node) throws DatabaseException  {
        try {
            //Handle the special cases of master nodes
            if (node.getIsBlobMaster() || node.getIsDeltaMaster()) {
                deleteSerializedData(node);
            }
            StringBuffer sqlBuff = new StringBuffer("delete from ATTR where DBID_ = " + node.getDbid());
            bridge.executeUpdate(sqlBuff.toString());
            sqlBuff = new StringBuffer("delete from NODE where DBID_ = " + node.getDbid());
            bridge.executeUpdate(sqlBuff.toString());
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                deleteNode(node);
                return;
            }
            throw getDatabaseException("Exception while deleting nodes from database: ", e);
        }
    }

    /**
     * Returns true only when a NODE row with this dbid was removed; only then are its ATTR chunks
     * deleted and the transaction committed. BLOB_CHILDREN is not touched.
     */
    public boolean deleteDbid(int dbid) throws DatabaseException {
        int deleted;
        try {
            deleted = deleteNode(dbid);
            if (deleted > 0) {
                deleteExtAttributes(dbid);
                commit();
            }
        } catch (SQLException e) {
            throw getDatabaseException("Exception while deleting extended attributes from database: ", e);
        }
        return (deleted > 0);
    }

    /**
     * Returns the bridge's update count, 0 when no row had this dbid; retried on reconnection like
     * the public methods.
     */
    private int deleteNode(int dbid) throws DatabaseException {
        PreparedStatement ps = null;
        try {
            ps = bridge.getPreparedStatement("DELETE FROM NODE WHERE DBID_ = ?");
            ps.setInt(1, dbid);
            return bridge.executeUpdate(ps);
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return deleteNode(dbid);
            }
            throw getDatabaseException("Exception while deleting nodes from database: ", e);
        } finally {
            bridge.finishPreparedStatement(ps);
        }
    }

    /**
     * Fills coreDbid from the first DBID row; when the table is empty both fields keep their
     * previous values.
     */
    public void selectCoreDbid(CoreDbid coreDbid) throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering selectCoreDbid() method");
        }

        try {
            Statement stmt = null;
            try {
                stmt = bridge.executeQuery("Select DBID_INCR, DBID_BASE From DBID");
                ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    // Column 1 is DBID_INCR and column 2 is DBID_BASE because of the select's
                    // column order, not the table's.
                    coreDbid.increment = rs.getInt(1);
                    coreDbid.base = rs.getInt(2);
                }
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                selectCoreDbid(coreDbid);
                return;
            }
            throw getDatabaseException("Exception occurred while selecting from Dbid table: ", e);
        }
        if (trace.verbose) {
            trace.info("Exiting selectCoreDbid() method");
        }
    }

    /**
     * Inserts a new DBID row from the object's increment and base and commits immediately, so the
     * row is visible even if later work is rolled back.
     */
    public void insertCoreDbid(CoreDbid coreDbid) throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering insertCoreDbid() method");
        }

        StringBuffer dbidBuff = new StringBuffer(120);
        dbidBuff.append("Insert INTO DBID (DBID_INCR, DBID_BASE) values ( ");
        dbidBuff.append(coreDbid.increment).append(',').append(coreDbid.base).append(')');

        try {
            bridge.executeUpdate(dbidBuff.toString());
            bridge.commit();
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                insertCoreDbid(coreDbid);
                return;
            }
            throw getDatabaseException("SQLException for statement: " + dbidBuff + ".  Reason: ", e);
        }

        if (trace.verbose) {
            trace.info("Exiting insertCoreDbid() method");
        }
    }

    /**
     * Only DBID_BASE is written; the increment in the table stays as it was. The change is
     * committed immediately.
     */
    public void updateCoreDbid(CoreDbid coreDbid) throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering updateCoreDbid() method");
        }

        StringBuffer dbidBuff = new StringBuffer(150);
        dbidBuff.append("Update DBID Set DBID_BASE = ").append(coreDbid.base);
        
        try {
            bridge.executeUpdate(dbidBuff.toString());
            bridge.commit();
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                updateCoreDbid(coreDbid);
                return;
            }
            throw getDatabaseException("SQLException for statement: " + dbidBuff + ".  Reason: ", e);
        }

        if (trace.verbose) {
            trace.info("Exiting updateCoreDbid() method");
        }
    }

    /**
     * Builds a node from the current NODE row and adds it to the root session cache, or returns
     * null when the root session has already deleted this dbid so callers drop it.
     */
    private CoreNode createNodeFromResultSet(Long dbidObject, ResultSet rs) throws SQLException  {
        if (CoreDataSession.getRootSession().hasNodeBeenDeleted(dbidObject)) {
            return null;
        }
        DbNodeData data = new DbNodeData();
        data.setDbidObject(dbidObject);
        data.setLong(CoreNode.PARENT_DBID, rs.getInt(2));
        data.setInt(CoreNode.NODE_TYPE, rs.getInt(3));
        // A null reference name is stored as an empty string
        String refName = rs.getString(4);
        // Reference names read as SQL NULL become "", the same default insertPrimaryAttributes
        // writes for a missing name.
        data.setString(CoreNode.REFERENCE_NAME, refName == null ? "" : refName);

        String extAttributes = rs.getString(5);
        // With the marker, only flag bit 1 is set here and the caller loads the chunks later; any
        // other value is parsed straight into the node data.
        if (extAttributes.equals(extAttr)) {
            // flag bit 1 marks attributes kept in the ATTR table
            data.setDbFlags((short) 1, true);
        } else {
            setExtAttributes(data, extAttributes);
        }
        CoreDataSession rootSession = CoreDataSession.getRootSession();
        // Caching the new node means later selects for the same dbid return this instance instead
        // of building another.
        CoreNode node = rootSession.getNodeFactory().createNode(data);
        rootSession.addToCache(node);
        return node;

    }

    /**
     * Uses only the first row of the statement. Attribute chunks are read only for a node built
     * here, and only after the NODE statement is finished, so the ATTR query never runs while it
     * is still open.
     */
    private CoreNode selectNodeFromStatement(PreparedStatement ps) throws SQLException {

        // Both the cache lookup and cache insertion below require the root session's lock held by
        // the calling thread; without it the call fails before touching the database.
        if (!CoreDataSession.getRootSession().currentThreadHoldsSessionLock()) {
            throw new IllegalStateException("Select can only be called when the root session's lock is held.");
        }

        CoreNode node = null;
        boolean tryExtended = false;

        try {
            bridge.executeQuery(ps);
            ResultSet rs = ps.getResultSet();
            if (rs.next()) {
                // DBID_ is read as an int and widened to long for the cache key.
                long dbidObject = rs.getInt(1);
                node = CoreDataSession.getRootSession().findInCache(dbidObject);
                if (node == null) {
                    node = createNodeFromResultSet(dbidObject, rs);
                    if (node != null) {
                        tryExtended = true;
                    }
                }
            }
        } finally {
            bridge.finishPreparedStatement(ps);
        }
        // tryExtended is true only when a node was created here, which also keeps node non-null at
        // this point; cached nodes are returned as they are.
        if (tryExtended && (node.getDbNodeData().getDbFlags() & 1) != 0) {
            selectExtAttributes(node.getDbNodeData());
        }

        return node;
    }

    /**
     * Exactly one of ps and sql is used: a non-null ps is executed and finished, otherwise sql
     * runs as a plain statement that is closed. Results keep the row order of the query.
     */
    private List<CoreNode> selectNodesFromStatement(PreparedStatement ps, String sql) throws SQLException {

        if (!CoreDataSession.getRootSession().currentThreadHoldsSessionLock()) {
            throw new IllegalStateException("Select can only be called when the root session's lock is held.");
        }


        List<CoreNode> results = new ArrayList<CoreNode>();
        List<CoreNode> needsExtended = new ArrayList<CoreNode>();
        Statement stmt = null;

        try {
            ResultSet rs;
            if (ps != null) {
                bridge.executeQuery(ps);
                rs = ps.getResultSet();
            } else {
                stmt = bridge.executeQuery(sql);
                rs = stmt.getResultSet();
            }

            while (rs.next()) {
                // Each row either reuses the cached node or builds a new one; rows for nodes
                // deleted in the root session give null and are left out of the results.
                long dbidObject = rs.getInt(1);
                CoreNode node = CoreDataSession.getRootSession().findInCache(dbidObject);
                if (node == null) {
                    node = createNodeFromResultSet(dbidObject, rs);
                    if (node != null) {
                        // Only newly built nodes may need their ATTR chunks; they are gathered
                        // here and loaded after the result set is closed.
                        needsExtended.add(node);
                    }
                }
                if (node != null) {
                    results.add(node);
                }
            }
        } finally {
            if (ps != null) {
                bridge.finishPreparedStatement(ps);
            } else {
                bridge.closeStatement(stmt);
            }
        }

        // create the list first then read the extended attributes

        for (CoreNode node : needsExtended) {
            if ((node.getDbNodeData().getDbFlags() & 1) != 0) {
                selectExtAttributes(node.getDbNodeData());
            }
        }
        return results;
    }

    private void selectExtAttributes(DbNodeData data) throws SQLException  {
        // Reads the node's chunks, joins them and parses the joined string exactly like an inline
        // ATTRIBUTES_ value.
        long dbid = data.getLong(CoreNode.DBID, 0);
        String extAttrs = selectExtAttributes(dbid);
        setExtAttributes(data, extAttrs);
    }

    /**
     * Appends every chunk for the dbid in SEQUENCE_NO_ order; a dbid with no chunks yields "".
     */
    private String selectExtAttributes(long dbid) throws SQLException  {
        StringBuffer extAttributesBuff = new StringBuffer();
        PreparedStatement ps = null;

        try {
            ps = bridge.getPreparedStatement(selectExtAttributesStr);
            ps.setInt(1, (int) dbid);
            bridge.executeQuery(ps);
            ResultSet rs = ps.getResultSet();
            while (rs.next()) {
                extAttributesBuff.append(rs.getString(1));
            }
        } finally {
            bridge.finishPreparedStatement(ps);
        }
        return extAttributesBuff.toString();
    }

    /**
     * Parses "flags|key=value|key=value" into the node data. With "5|a=1|b=x\|y" the flags become
     * 5, the loop handles "a=1", and the tail "b=x\|y" is handled after the loop because its
     * escaped pipe does not end the segment. The string must hold at least one unescaped pipe and
     * every pair an '=', which computeAttributesString always produces.
     */
    private void setExtAttributes(DbNodeData data, String extAttributes) {
        int fromIndex = 0, toIndex;
        toIndex = findNextUnescapedPipe(extAttributes, fromIndex);
        // The first segment is the whole flag word, parsed as a decimal integer and set in one
        // step.
        data.setAllFlagBits(Integer.parseInt(extAttributes.substring(fromIndex, toIndex)));
        fromIndex = toIndex + 1;
        toIndex = findNextUnescapedPipe(extAttributes, fromIndex);
        while (toIndex != -1) {
            String keyValue = extAttributes.substring(fromIndex, toIndex);
            // Only the first '=' splits key from value, so values may contain '=' but keys may
            // not.
            int index = keyValue.indexOf('=');
            String key = keyValue.substring(0, index);
            NodeAttribute attr = NodeAttribute.lookup(key, true);
            // Any key beginning with "text_" is stored under CoreNode.TEXT whatever the lookup
            // returned, so several such keys overwrite one another and the last one read wins.
            if (key.startsWith("text_")) {
                attr = CoreNode.TEXT;
            }
            String value = unescapeDbString(keyValue.substring(index + 1));
            if (trace.verbose) {
                trace.info("Setting attribute (" + key + "): " + attr + "=" + value);
            }
            // keys without a known attribute are skipped
            if (attr != null) {
                data.setString(attr, value);
            }
            fromIndex = toIndex + 1;
            toIndex = findNextUnescapedPipe(extAttributes, fromIndex);
        }
        // The last pair has no pipe after it, since computeAttributesString deletes the final
        // separator, so it is parsed here with the same rules as the loop body.
        String keyValue = extAttributes.substring(fromIndex);
        int index = keyValue.indexOf('=');
        String key = keyValue.substring(0, index);
        NodeAttribute attr = NodeAttribute.lookup(key, true);
        if (key.startsWith("text_")) {
            attr = CoreNode.TEXT;
        }
        String value = unescapeDbString(keyValue.substring(index + 1));
        if (trace.verbose) {
            trace.info("Setting attribute (" + key + "): " + attr + "=" + value);
        }
        // keys without a known attribute are skipped
        if (attr != null) {
            data.setString(attr, value);
        }
    }

    /**
     * Returns the index of the next '|' at or after fromIndex that has no backslash before it, or
     * -1. For "a\|b|c" from 0, the pipe at 2 is skipped and 4 is returned.
     */
    private int findNextUnescapedPipe(String str, int fromIndex) {
        int toIndex = str.indexOf('|', fromIndex);
        while (toIndex != -1 && str.charAt(toIndex -1) == '\\') {
            //Skip pipes that are preceded by a backslash
            toIndex = str.indexOf('|', toIndex + 1);
        }
        return toIndex;
    }

    /**
     * Builds the string setExtAttributes reads: flag bits, then VALUE if set, SORT always (0 by
     * default), CHILDREN_CATS if nonzero, then each generic attribute with a value. With flags 0,
     * sort 3 and nothing else the result is "0|" plus the SORT key, "=3".
     */
    private String computeAttributesString(DbNodeData dnd) {
        StringBuffer attrList = new StringBuffer(200);
        attrList.append(Integer.toString(dnd.getAllFlagBits()));
        attrList.append('|');
        String value = dnd.getString(CoreNode.VALUE, null);
        if (value != null) {
            attrList.append(CoreNode.VALUE.getKey()).append('=').append(escapeDbString(value)).append('|');
        }
        int sort = dnd.getInt(CoreNode.SORT, 0);
        // SORT is written even when it is 0, so there is always at least one pair and the final
        // deleteCharAt removes a pair separator, never the one after the flags.
        attrList.append(CoreNode.SORT.getKey()).append('=').append(Integer.toString(sort)).append('|');
        int cats = dnd.getInt(CoreNode.CHILDREN_CATS, 0);
        if (cats != 0) {
            attrList.append(CoreNode.CHILDREN_CATS.getKey()).append('=').append(Integer.toString(cats)).append('|');
        }
        short[] attrIds = dnd.getAttrIds();
        if (attrIds != null) {
            String[] attrValues = dnd.getAttrValues();
            // The id array may be longer than the number of attributes in use; the first zero id
            // ends the list, and attrValues is read at the same index.
            for (int i = 0; i < attrIds.length && attrIds[i] != 0; i++) {
                if (attrValues[i] != null) {
                    attrList.append(NodeAttribute.lookup(attrIds[i]).getKey()).append('=')
                        .append(escapeDbString(attrValues[i]));
                    if (trace.verbose) {
                        trace.info("The key-value pair is :"+NodeAttribute.lookup(attrIds[i]).getKey()+ "=" +attrValues[i]);
                    }
                    attrList.append('|');
                }
            }
        }
        // Drops the pipe after the last pair, which setExtAttributes expects.
        attrList.deleteCharAt(attrList.length() - 1);
        return attrList.toString();
    }

    /**
     * Inserts the node's NODE row with bound values in attributeList order. An attribute string up
     * to the bridge maximum is stored inline; a longer one is replaced by the marker and stored as
     * chunks.
     */
    private void insertPrimaryAttributes(CoreNode currentNode) throws SQLException {
        DbNodeData newData = currentNode.getDbNodeData();
        PreparedStatement ps = null;
        String attrs;
        try {
            ps = bridge.getPreparedStatement(insertNodeByValuesStr);
            ps.setInt(1, newData.getInt(CoreNode.DBID, 0));
            ps.setInt(2, newData.getInt(CoreNode.PARENT_DBID, 0));
            ps.setInt(3, newData.getInt(CoreNode.NODE_TYPE, 0));
            ps.setString(4, newData.getString(CoreNode.REFERENCE_NAME, ""));
            attrs = computeAttributesString(newData);
            if (attrs.length() <= (bridge.getMaxStringLength())) {
                ps.setString(5, attrs);
            } else {
                ps.setString(5, extAttr);
            }
            bridge.executeUpdate(ps);
        } finally {
            bridge.finishPreparedStatement(ps);
        }
        // attrs is assigned inside the try, and an exception there skips this line, so it only
        // runs after the NODE row exists, which the ATTR foreign key requires.
        if (attrs.length() > (bridge.getMaxStringLength())) {
            insertExtAttributes(newData, attrs);
            // Setting flag bit 1 records that this node's attributes now live in ATTR, which
            // updatePrimaryAttributes checks before rewriting them.
            newData.setDbFlags((short) 1, true);
        }
    }

    /**
     * Rewrites all four data columns of the NODE row in one UPDATE with literal values. A result
     * looks like "Update NODE Set PARENT_DBID_ = 4,NODE_TYPE_ = 2,REFERENCE_NAME_ =
     * 'x',ATTRIBUTES_ = '...'  Where DBID_ = 9".
     */
    private void updatePrimaryAttributes(BaseNode currentNode) throws SQLException {
        StringBuffer sql = null;
        DbNodeData realData = currentNode.getRealNodeData();
        DbNodeData activeData = currentNode.getDbNodeData();

        // Parent and type go in unquoted, read back as strings from the active data with "0" as
        // the default.
        sql = updateOnePrimaryAttribute(sql, "PARENT_DBID_ = ", activeData.getString(CoreNode.PARENT_DBID, "0"), false);
        sql = updateOnePrimaryAttribute(sql, "NODE_TYPE_ = ", activeData.getString(CoreNode.NODE_TYPE, "0"), false);
        String activeRefName = activeData.getString(CoreNode.REFERENCE_NAME, "");
        sql = updateOnePrimaryAttribute(sql, "REFERENCE_NAME_ = ", bridge.escapeDbSpecific(activeRefName), true);

        String attrs = computeAttributesString(activeData);
        // The stored (real) data decides whether old chunks exist; they are deleted and the flag
        // cleared on the active data before the new attribute string is placed.
        if ((realData.getDbFlags() & 1) != 0) {
            // drop the old extended attributes; they are written again below if still needed
            deleteExtAttributes(activeData.getLong(CoreNode.DBID, -1l));
            activeData.setDbFlags((short) 1, false);
        }
        // Strings shorter than the bridge maximum stay inline; a string of exactly the maximum
        // length or more is written to ATTR as chunks and the column gets the marker.
        if (attrs.length() < (bridge.getMaxStringLength())) {
            sql = updateOnePrimaryAttribute(sql, "ATTRIBUTES_ = ", bridge.escapeDbSpecific(attrs), true);
        } else {
            insertExtAttributes(activeData, attrs);
            activeData.setDbFlags((short) 1, true);
            sql = updateOnePrimaryAttribute(sql, "ATTRIBUTES_ = ", extAttr, true);
        }
        // updateOnePrimaryAttribute creates the buffer on its first call, so sql is non-null here;
        // the trailing comma is turned into a space before the Where clause.
        if (sql != null) {
            if (sql.length() > 0 && sql.charAt(sql.length() - 1) == ',') {
                sql.setCharAt(sql.length() - 1, ' ');
            }
            sql.append(" Where DBID_ = ").append(currentNode.getDbid());
            bridge.executeUpdate(sql.toString());
        }
    }

    /**
     * Appends "key value," to the UPDATE, creating the buffer with its "Update NODE Set " prefix
     * on first use; null data becomes empty, and quoting is left to the caller's escaping.
     */
    private StringBuffer updateOnePrimaryAttribute(StringBuffer buf, String keyString, String data, boolean addQuotes) {
        if (buf == null) {
            buf = new StringBuffer(200).append("Update NODE Set ");
        }
        buf.append(keyString);
        if (addQuotes) {
            buf.append('\'');
        }
        buf.append(data == null ? "" : data);
        if (addQuotes) {
            buf.append('\'');
        }
        buf.append(',');
        return buf;
    }

    private void insertExtAttributes(DbNodeData data, String attrs) throws SQLException {
        insertExtAttributes(data.getInt(CoreNode.DBID, 0), attrs);
    }

    /**
     * Splits attrs into pieces sized by getStringParts against the bridge's maximum string length
     * and inserts one ATTR row per piece, numbering them from 0 so selectExtAttributes rejoins
     * them in order.
     */
    private void insertExtAttributes(int dbid, String attrs) throws SQLException {
        StringBuffer buff;
        String insertAttrStr = "Insert into ATTR (DBID_, VALUE_, SEQUENCE_NO_ ) values (";
        String[] parts = getStringParts(attrs, bridge.getMaxStringLength());
        for (int k = 0; k < parts.length; k++) {
            buff = new StringBuffer(200);
            String escapeString = bridge.escapeDbSpecific(parts[k]);
            // The column order in this insert is DBID_, VALUE_, SEQUENCE_NO_, so k lands in
            // SEQUENCE_NO_.
            buff.append(insertAttrStr).append(dbid).append(',').append('\'').append(escapeString).append('\'').append(',').append(Integer.toString(k)).append(")");
            if (trace.verbose) {
                trace.info("The ext.attribute insert stmt is " + buff);
            }
            bridge.executeUpdate(buff.toString());
        }
    }

    /**
     * Removes every chunk for the node in one statement; not committed here.
     */
    private void deleteExtAttributes(long ownerDbid) throws SQLException {
        StringBuffer delAttrStr = new StringBuffer(80);
        delAttrStr.append("Delete From ATTR Where DBID_ = ").append(ownerDbid);
        if (trace.verbose) {
            trace.info("The extended attribute delete stmt. is " + delAttrStr);
        }
        bridge.executeUpdate(delAttrStr.toString());
    }

    /**
     * Stamps the entry with the current time and build version and applies escapeDbString before
     * storing, so history texts are stored in that escaped form.
     */
    public void insertHistoryEntry(String operation, String text) throws DatabaseException {
        //Must escape the text string
        insertHistoryEntry(System.currentTimeMillis(), CJProduct.getBuildVersion(), operation, escapeDbString(text));
    }

    /**
     * Writes one entry, splitting its text into as many HISTORY rows as getStringParts returns,
     * then commits. A text split into three parts becomes rows 0, 1 and 2 under one timestamp,
     * operations "op", "op [cont]", "op [cont]".
     */
    private void insertHistoryEntry(long date, String build, String operation, String text) throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering insertHistoryEntry(long, String, String, String) method");
        }
        // Both strings are required; the build is not checked here.
        if (operation == null || text == null) {
            throw new NullPointerException("argument cannot be null");
        }

        String insertHistoryStr = "Insert Into HISTORY (DATE_, SEQ_NUM_, BUILD_, OPERATION_, TEXT_) VALUES (";
        String dateStr = JdbcUtils.toTSEscapeFormat(date);
        StringBuffer buff;
        try {
            String[] parts = getStringParts(text, bridge.getMaxStringLength());
            String operationCont = null;
            if (parts.length > 1) {
                //If the text has to be split into more than one part, the first entry keeps the
                //operation string and the continuations get an operation string of '<operation string> [cont]'.
                operationCont = operation + " [cont]";
            }
            for (int k = 0; k < parts.length; k++) {
                buff = new StringBuffer(insertHistoryStr);
                // Each part shares the same escaped timestamp and takes its index as SEQ_NUM_;
                // build, operation and part are escaped by the bridge before quoting.
                buff.append(dateStr).append(',').append(Integer.toString(k)).append(",\'")
                        .append(bridge.escapeDbSpecific(build)).append("\',\'")
                        .append(bridge.escapeDbSpecific(k == 0 ? operation : operationCont)).append("\',\'")
                        .append(bridge.escapeDbSpecific(parts[k])).append("\')");
                if (trace.verbose) {
                    trace.info("The history insert stmt is " + buff);
                }
                bridge.executeUpdate(buff.toString());
            }
            // Commits once after every part is written, so the parts of one entry are committed
            // together.
            bridge.commit();
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                insertHistoryEntry(operation, text);
                return;
            }

            throw getDatabaseException("SQL Exception: ", e);
        }

        if (trace.verbose) {
            trace.info("Exiting insertHistoryEntry(long, String, String, String) method");
        }
    }

    /**
     * Returns every logical entry in date order, each with its parts rejoined; ordering by DATE_
     * then SEQ_NUM_ keeps an entry's parts adjacent, which extractHistoryEntry depends on.
     */
    public List<HistoryEntry> selectAllHistoryEntries() throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering selectAllHistoryEntries() method");
        }
        String selectHistoryStr = "Select * From HISTORY Order By DATE_, SEQ_NUM_";
        List<HistoryEntry> results = new ArrayList<HistoryEntry>();
        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery(selectHistoryStr);
                ResultSet rs = stmt.getResultSet();
                HistoryEntry entry;
                while ((entry = extractHistoryEntry(rs)) != null) {
                    results.add(entry);
                }
            } finally {
                // Clearing the look-ahead in finally keeps a half-read row from leaking into the
                // next extraction, even after an exception.
                doneExtractingHistoryEntries();
                bridge.closeStatement(stmt);
            }
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return selectAllHistoryEntries();
            }
            throw getDatabaseException("SQL Exception: ", e);
        }

        if (trace.verbose) {
            trace.info("Exiting selectAllHistoryEntries() method");
        }
        return results;
    }

    /**
     * Look-ahead shared between calls of extractHistoryEntry: the part-0 row that ended the
     * previous entry and starts the next. Because it lives on the instance, only one history
     * extraction can run at a time on a CoreDB.
     */
    private HistoryEntry lastEntryPart;

    /**
     * Finds the newest DATE_ and returns the entry stored under it, or null when HISTORY is empty
     * and MAX gives NULL. The key allows one part 0 per timestamp, so those rows form exactly one
     * entry.
     */
    public HistoryEntry selectLastHistoryEntry() throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering selectLastHistoryEntry() method");
        }
        String selectHistoryStr;
        String selectMaxSeqNumStr = "Select MAX(DATE_) From HISTORY";
        Date maxDate = null;
        Statement seqNumStmt = null;
        try {
            seqNumStmt = bridge.executeQuery(selectMaxSeqNumStr);
            ResultSet rs = seqNumStmt.getResultSet();
            if (rs.next()) {
                maxDate = rs.getTimestamp(1);
            }
        } catch (SQLException e) {
            if (reestablishConnectionIfNeeded()) {
                return selectLastHistoryEntry();
            }
            throw getDatabaseException("SQL Exception: ", e);
        } finally {
            bridge.closeStatement(seqNumStmt);
        }

        HistoryEntry entry = null;
        if (maxDate != null) {
            String tsDate = JdbcUtils.toTSEscapeFormat(maxDate);
            // The timestamp is written as a JDBC escape literal so the equality test matches the
            // stored DATE_ value.
            selectHistoryStr = "Select * From HISTORY Where DATE_ = " + tsDate + " Order By SEQ_NUM_";
            Statement stmt = null;
            try {
                stmt = bridge.executeQuery(selectHistoryStr);
                ResultSet rs = stmt.getResultSet();
                entry = extractHistoryEntry(rs);
            } catch (SQLException e) {
                if (reestablishConnectionIfNeeded()) {
                    return selectLastHistoryEntry();
                }
                throw getDatabaseException("SQL Exception: ", e);
            } finally {
                doneExtractingHistoryEntries();
                bridge.closeStatement(stmt);
            }
        }

        if (trace.verbose) {
            trace.info("Exiting selectLastHistoryEntry() method");
        }
        return entry;
    }

    private void doneExtractingHistoryEntries() {
        lastEntryPart = null;
    }

    /**
     * Returns the next logical entry from rows ordered by DATE_ then SEQ_NUM_, or null at the end.
     * For rows (t1,0,"ab"), (t1,1,"cd"), (t2,0,"ef") the first call returns "abcd" and keeps "ef"
     * in lastEntryPart, the second returns "ef", and the third returns null.
     */
    private HistoryEntry extractHistoryEntry(ResultSet rs) throws SQLException {
        HistoryEntry curEntry = lastEntryPart;

        while (rs.next()) {
            final Date date = rs.getTimestamp(1);
            int seqNum = rs.getInt(2);
            String build = rs.getString(3);
            String operation = rs.getString(4);
            String text = rs.getString(5);

            // A part 0 row starts a new entry; if one is already being built, the new one is
            // parked for the next call and the finished one returned.
            if (seqNum == 0) {
                HistoryEntry newEntry = new HistoryEntry();
                newEntry.date = date;
                newEntry.build = build;
                newEntry.operation = operation;
                newEntry.text = text;
                if (curEntry != null) {
                    lastEntryPart = newEntry;
                    return curEntry;
                } else {
                    curEntry = newEntry;
                }
            } else {
                // Continuation rows append their text to the entry in progress.
                curEntry.text += text;
            }
        }
        // When the rows run out the look-ahead is cleared, so the next call starts with nothing
        // and returns null.
        lastEntryPart = null;

        return curEntry;
    }

    /**
     * Receives each link row with its paths already resolved from LINK_PATH; returning false stops
     * selectLinkData.
     */
    public interface LinkDataConsumer {
        boolean process(int id, String from, String to, short type, byte flags) throws SQLException;
    }

    /**
     * Streams LINK rows with ID_ at or above startId in ascending order to the consumer, resolving
     * any marker to the stored path first. A retry after reconnection restarts at lastId
     * inclusive.
     */
    public void selectLinkData(int startId, LinkDataConsumer consumer) throws DatabaseException {
        Statement stmt = null;
        int lastId = startId;
        try {
            try {
                stmt = bridge.executeQuery("SELECT ID_, FROM_, TO_, TYPE_, FLAGS_ FROM LINK WHERE ID_ >= " + startId +
                                           " ORDER BY ID_ ASC");
                ResultSet rs = stmt.getResultSet();

                String from;
                String to;
                short type;
                byte flags;

                while (rs.next()) {
                    lastId = rs.getInt(1);
                    from = rs.getString(2);
                    // TO_ is trimmed, which turns the single space updateLinkData stores for an
                    // empty target back into ""; FROM_ is not trimmed.
                    to = rs.getString(3).trim();
                    type = rs.getShort(4);
                    // FLAGS_ is stored as a SHORT but narrowed to a byte, keeping its low 8 bits.
                    flags = (byte) rs.getShort(5);

                    boolean reexecuteStatement = false;

                    // if the path(s) are stored in the LINK_PATH table, close the current statement,
                    // query the path and then reexecute the select for the remaining rows

                    if (from.equals(extAttr)) {
                        // reexecuteStatement is false here on the first check; the second check
                        // keeps the statement from being closed twice when both paths spilled.
                        if (!reexecuteStatement) {
                            bridge.closeStatement(stmt);
                            stmt = null;
                        }

                        // The open LINK statement is closed before this LINK_PATH query runs.
                        from = selectLinkPath(lastId, "from");
                        reexecuteStatement = true;
                    }

                    if (to.equals(extAttr)) {
                        if (!reexecuteStatement) {
                            bridge.closeStatement(stmt);
                            stmt = null;
                        }

                        to = selectLinkPath(lastId, "to");
                        reexecuteStatement = true;
                    }

                    if (reexecuteStatement) {
                        // The remaining rows are fetched again starting after the current id, and
                        // the new result set replaces the closed one for the next rs.next().
                        stmt = bridge.executeQuery("SELECT ID_, FROM_, TO_, TYPE_, FLAGS_ FROM LINK WHERE ID_ > " +
                                                   lastId + " ORDER BY ID_ ASC");
                        rs = stmt.getResultSet();
                    }

                    // if we get false from the consumer, stop processing
                    if (!consumer.process(lastId, from, to, type, flags)) {
                        break;
                    }
                }
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                selectLinkData(lastId, consumer);
                return;
            }
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw getDatabaseException(ex);
        }
    }

    /**
     * Returns the spilled path stored under this link and name, or "" when no row exists.
     */
    public String selectLinkPath(int id, String name) throws DatabaseException {
        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery("SELECT PATH_ FROM LINK_PATH WHERE ID_ = " + id + " AND NAME_ = '" + bridge.escapeDbSpecific(name) + "'");
                ResultSet rs = stmt.getResultSet();
                return rs.next() ? bridge.getLongString(rs, 1) : "";
            } finally {
                bridge.closeStatement(stmt);
            }
        } catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                return selectLinkPath(id, name);
            }
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw getDatabaseException(ex);
        }
    }




    /**
     * Upserts one link: UPDATE first, INSERT when no row matched, then LINK_PATH for any spilled
     * path. A path longer than the bridge maximum goes into LINK as the marker and into LINK_PATH
     * under "from" or "to". Nothing here commits.
     */
    public void updateLinkData(int id, String from, String to, short type, byte flags) throws DatabaseException {

        // most paths are short and fit in the LINK table, but paths longer than the column limit are
        // stored in the LINK_PATH table and replaced here by a marker.

        String spilloverFrom = null;
        String spilloverTo = null;

        try {
            if (from.length() > bridge.getMaxStringLength()) {
                spilloverFrom = from;
                from = extAttr;
            }

            if (to.length() > bridge.getMaxStringLength()) {
                spilloverTo = to;
                to = extAttr;
            } else if (to.isEmpty()){  //Should not be empty, so put a string
                // An empty target is stored as a single space, which selectLinkData trims back to
                // "".
                to = " ";
            }

            String escapedFrom = bridge.escapeDbSpecific(from);
            String escapedTo = bridge.escapeDbSpecific(to);

            int rowsUpdated = bridge.executeUpdate("UPDATE LINK SET " +
                                                   "FROM_ = '" + escapedFrom + "', " +
                                                   "TO_ = '" + escapedTo + "', " +
                                                   "TYPE_ = " + type + ", " +
                                                   "FLAGS_ = " + flags + " " +
                                                   "WHERE ID_ = " + id);

            if (rowsUpdated == 0) {
                bridge.executeUpdate("INSERT INTO LINK (ID_, FROM_, TO_, TYPE_, FLAGS_) VALUES (" +
                                     id + ", '" + escapedFrom + "', '" + escapedTo + "', " + type + ", " + flags + ")");
            }
        } catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                // The retry uses the original paths, so the spilled paths are written by it.
                updateLinkData(id, spilloverFrom != null ? spilloverFrom : from,
                               spilloverTo != null ? spilloverTo : to, type, flags);
                return;
            }
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw getDatabaseException(ex);
        }

        // The LINK_PATH rows are written only after the LINK row exists, each with the same
        // update-then-insert pattern.
        if (spilloverFrom != null) updateLinkPath(id, "from", spilloverFrom);
        if (spilloverTo != null) updateLinkPath(id, "to", spilloverTo);
    }

    /**
     * Upserts one spilled path under (id, name), refusing escaped paths longer than the
     * long-string maximum: those are logged with the full path through CJProduct.logFault and
     * rejected with a DatabaseException before any SQL runs.
     */
    private void updateLinkPath(int id, String name, String path) throws DatabaseException {
        try {
            String escapedPath = bridge.escapeDbSpecific(path);
            if(escapedPath != null){
                if(escapedPath.length() > bridge.getMaxLongStringLength()) {
                    String msg = "Cannot insert excessively long path (length: " + escapedPath.length() + ") in LINK_PATH_ column";
                    CJProduct.logFault(msg + ", Path: " + escapedPath);
                    throw new DatabaseException(msg);
                }
            }
            String escapedName = bridge.escapeDbSpecific(name);
            int rowsUpdated = bridge.executeUpdate("UPDATE LINK_PATH " +
                                                   "SET PATH_ = '" + escapedPath + "' " +
                                                   "WHERE ID_ = " + id + " AND NAME_ = '" + escapedName + "'");

            if (rowsUpdated == 0) {
                bridge.executeUpdate("INSERT INTO LINK_PATH (ID_, NAME_, PATH_) VALUES (" +
                                     id + ", '" + escapedName + "', '" + escapedPath + "')");
            }

        } catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                updateLinkPath(id, name, path);
                return;
            }
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw getDatabaseException(ex);
        }

    }

    public void deleteLinkData(int id) throws DatabaseException {
        try {
            // The LINK_PATH rows go first, then the LINK row; neither is committed here.
            bridge.executeUpdate("DELETE FROM LINK_PATH WHERE ID_ = " + id);
            bridge.executeUpdate("DELETE FROM LINK WHERE ID_ = " + id);

        } catch (SQLException ex) {
            if (reestablishConnectionIfNeeded()) {
                deleteLinkData(id);
                return;
            }
            if (trace.general) {
                trace.error("SQLException", ex);
            }
            throw getDatabaseException(ex);
        }
    }

    /**
     * Commits the current transaction without a retry; a failure is logged and converted by the
     * bridge with this message.
     */
    public void commit() throws DatabaseException {
        try {
            bridge.commit();
        } catch (SQLException e) {
            String msg = "Exception while commiting to core database: ";
            if (trace.general) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
    }

    /**
     * Reads this database's tables and feeds them to a consumer. ATTR and LINK_PATH are not in the
     * table list; their contents travel through consumeNodeAttrs and consumeLinkPaths after the
     * NODE and LINK tables.
     */
    private class CoreReplicationProducerImpl extends BaseReplicationProducerImpl implements CoreReplicationProducer {
        private CoreReplicationProducerImpl(BaseDB database) {
            super(database);
        }

        @Override
        public void replicateTo(CoreReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
            super.replicateTo(consumer, feedback);
        }

        protected List<TableDefinition> getReplicationTables() {
            return Arrays.asList(
                    nodeTD,
                    dbidTD,
                    blobChildrenTD,
                    historyTD,
                    linkTD);
        }

        /**
         * Dispatch is by identity against the static definitions; tables without special handling,
         * such as DBID and BLOB_CHILDREN, use the base copying.
         */
        @Override
        protected void replicateTable(TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
            if (tableDef == nodeTD) {
                replicateNodeTable((CoreReplicationConsumer)consumer);
            } else if (tableDef == historyTD) {
                replicateHistoryTable((CoreReplicationConsumer)consumer);
            } else if (tableDef == linkTD) {
                replicateLinkTable((CoreReplicationConsumer)consumer);
            } else {
                super.replicateTable(tableDef, consumer);
            }

        }

        /**
         * Sends every NODE row; rows whose ATTRIBUTES_ is the marker go out with a null value and
         * their dbid queued. After the NODE statement is closed, each queued node's chunks are
         * joined and sent. Each node counts one progress step, at row time or at attribute time.
         */
        protected void replicateNodeTable(CoreReplicationConsumer consumer) throws Exception {
            List<Integer> extAttrDbid = new ArrayList<Integer>();
            ColumnData[] coldata = createColumnData(nodeTD);
            String selectSQL = buildMigrationSelectStatement(nodeTD);

            consumer.startTable(nodeTD);

            Statement selectNodeStmt = null;
            try {
                selectNodeStmt = bridge.executeQuery(selectSQL);
                ResultSet rs = selectNodeStmt.getResultSet();
                while(rs.next()) {
                    boolean progressed = true;
                    for (int i=0; i<coldata.length; i++) {
                        coldata[i].read(bridge, rs, i+1);
                    }
                    // coldata follows nodeTD's column order, so the last entry is ATTRIBUTES_ and
                    // the first is DBID_.
                    ColumnData.String attrsColData = (ColumnData.String)coldata[coldata.length - 1];
                    if (attrsColData.getValue().equals(extAttr)) {
                        //If this is an extended attribute string, we will defer it to later
                        ColumnData.Integer dbidColData = (ColumnData.Integer)coldata[0];
                        extAttrDbid.add(dbidColData.getValue());
                        // The null tells the consumer that the attributes follow later;
                        // consumeNodeRow writes the marker in their place meanwhile.
                        attrsColData.setValue(null);
                        progressed = false;
                    }
                    consumer.consumeRow(coldata);
                    if (progressed) {
                        stepComplete();
                    }
                }
            } finally {
                bridge.closeStatement(selectNodeStmt);
            }
            consumer.finishTable();

            consumer.startNodeAttrs();
            for(int dbid : extAttrDbid) {
                String extAttrsStr = selectExtAttributes(dbid);
                consumer.consumeNodeAttrs(dbid, extAttrsStr);
                stepComplete();
            }
            consumer.finishTable();
        }

        /**
         * Sends one call per logical history entry, with its parts already rejoined, using the
         * same ordered read and look-ahead as selectAllHistoryEntries.
         */
        protected void replicateHistoryTable(CoreReplicationConsumer consumer) throws Exception {
            String selectSQL = buildMigrationSelectStatement(historyTD) + " Order By DATE_, SEQ_NUM_";

            consumer.startHistoryTable();

            Statement stmt = null;
            try {
                stmt = bridge.executeQuery(selectSQL);
                ResultSet rs = stmt.getResultSet();
                HistoryEntry entry;
                while ((entry = extractHistoryEntry(rs)) != null) {
                    consumer.consumeHistoryRow(entry.date, entry.build, entry.operation, entry.text);
                    stepComplete();
                }
            } finally {
                doneExtractingHistoryEntries();
                bridge.closeStatement(stmt);
            }

            consumer.finishTable();
        }

        /**
         * Sends every LINK row as read, marker included, and queues the ids whose FROM_ or TO_ is
         * the marker; the spilled paths are sent after the table is finished. Columns 0, 1 and 2
         * are ID_, FROM_ and TO_.
         */
        protected void replicateLinkTable(CoreReplicationConsumer consumer) throws Exception {
            List<Integer> extToId = new ArrayList<Integer>();
            List<Integer> extFromId = new ArrayList<Integer>();
            ColumnData[] coldata = createColumnData(linkTD);
            String selectSQL = buildMigrationSelectStatement(linkTD);

            consumer.startTable(linkTD);

            Statement selectLinkStmt = null;
            try {
                selectLinkStmt = bridge.executeQuery(selectSQL);
                ResultSet rs = selectLinkStmt.getResultSet();
                while (rs.next()) {
                    boolean progressed = true;
                    for (int columnNumber = 0; columnNumber < coldata.length; columnNumber++) {
                        coldata[columnNumber].read(bridge, rs, columnNumber + 1);
                    }
                    ColumnData.String fromColData = (ColumnData.String)coldata[1];
                    if (fromColData.getValue().equals(extAttr)) {
                        //If this is an extended attribute string, we will defer it to later
                        ColumnData.Integer idColData = (ColumnData.Integer)coldata[0];
                        extFromId.add(idColData.getValue());
                        progressed = false;
                    }
                    ColumnData.String toColData = (ColumnData.String)coldata[2];
                    if (toColData.getValue().equals(extAttr)) {
                        //If this is an extended attribute string, we will defer it to later
                        ColumnData.Integer idColData = (ColumnData.Integer)coldata[0];
                        extToId.add(idColData.getValue());
                        progressed = false;
                    }
                    consumer.consumeRow(coldata);
                    if (progressed) {
                        stepComplete();
                    }
                }
            } finally {
                bridge.closeStatement(selectLinkStmt);
            }
            consumer.finishTable();

            consumer.startLinkPaths();

            for(Integer id : extFromId) {
                String extFromStr = selectLinkPath(id, "from");
                consumer.consumeLinkPaths(id, "from", extFromStr);
                // A link with both paths spilled takes its single progress step in the "to" loop,
                // so every link counts exactly one step. For id 7 with both spilled, the "from"
                // pass skips the step and the "to" pass takes it.
                if (!extToId.contains(id)) {
                    stepComplete();
                }
            }
            for(int id : extToId) {
                String extToStr = selectLinkPath(id, "to");
                consumer.consumeLinkPaths(id, "to", extToStr);
                stepComplete();
            }

            consumer.finishTable();
        }
    }


    /**
     * Writes replicated rows into this database. NODE and LINK rows get special handling for long
     * values, while other tables use the base insert prepared in currentTableSQL.
     */
    private class CoreReplicationConsumerImpl extends BaseReplicationConsumerImpl implements CoreReplicationConsumer {
        private CoreReplicationConsumerImpl(BaseDB database) {
            super(database);
        }

        @Override
        public void consumeRow(ColumnData[] coldata) throws SQLException, DatabaseException {
            if (currentTable == nodeTD) {
                consumeNodeRow(coldata);
            } else if (currentTable == linkTD) {
                consumeLinkRow(coldata);
            } else {
                super.consumeRow(coldata);
            }
        }

        /**
         * Inserts one NODE row. A null attribute value, which the producer sends for deferred
         * attributes, becomes the marker; a value longer than this database allows also becomes
         * the marker and is written as chunks once the NODE row exists, so source and target may
         * have different limits.
         */
        public void consumeNodeRow(ColumnData[] coldata) throws SQLException {
            String extAttrsStr = null;
            PreparedStatement insertNodePS = null;
            try {
                insertNodePS = bridge.getPreparedStatement(currentTableSQL);
                ColumnData.String attrsColData = (ColumnData.String)coldata[coldata.length - 1];
                if (attrsColData.getValue() == null) {
                    attrsColData.setValue(extAttr);
                } else if (attrsColData.getValue().length() > bridge.getMaxStringLength()) {
                    extAttrsStr = attrsColData.getValue();
                    attrsColData.setValue(extAttr);
                }
                for (int i=0; i<coldata.length; i++) {
                    bytesWritten += coldata[i].write(bridge, insertNodePS, i+1);
                }
                bridge.executeUpdate(insertNodePS);
            } finally {
                bridge.finishPreparedStatement(insertNodePS);
            }
            // The ATTR chunks are written only after the NODE row is inserted, as the ATTR foreign
            // key requires.
            commitIfNeeded(false);
            if (extAttrsStr != null) {
                ColumnData.Integer dbidColData = (ColumnData.Integer)coldata[0];
                consumeNodeAttrs(dbidColData.getValue(), extAttrsStr);
            }
        }

        @Override
        public void startNodeAttrs() throws Exception {
        }

        /**
         * Replaces the marker in the NODE row when the attributes fit this database's limit;
         * otherwise the NODE row keeps the marker and the string is stored as ATTR chunks.
         */
        @Override
        public void consumeNodeAttrs(int dbid, String attributes) throws SQLException {
            if (attributes.length() <= bridge.getMaxStringLength()) {
                PreparedStatement ps = null;
                try {
                    ps = bridge.getPreparedStatement("Update NODE Set ATTRIBUTES_ = ? Where " +
                                                     "DBID_ = ?");
                    ps.setString(1, attributes);
                    ps.setInt(2, dbid);
                    bytesWritten += attributes.length();
                    bridge.executeUpdate(ps);
                } finally {
                    bridge.finishPreparedStatement(ps);
                }
            } else {
                insertExtAttributes(dbid, attributes);
                bytesWritten += attributes.length();
            }
            commitIfNeeded(false);
        }

        @Override
        public void startHistoryTable() throws SQLException {
            commitIfNeeded(true);
        }

        /**
         * Reuses the private history insert with the source's timestamp and build, so the entry
         * keeps its original date. The text is passed as read, already in its stored escaped form,
         * and is split again by this database's limit; the call commits each entry itself.
         */
        @Override
        public void consumeHistoryRow(Date date, String build, String operation, String text) throws SQLException, DatabaseException {
            insertHistoryEntry(date.getTime(), build, operation, text);
            bytesWritten += 20 + build.length() + operation.length() + text.length();
            commitIfNeeded(false);
        }

        /**
         * Inserts one LINK row. Values already holding the marker are left alone because their
         * paths arrive later through consumeLinkPaths; other paths longer than this database
         * allows become the marker and are written to LINK_PATH after the insert.
         */
        public void consumeLinkRow(ColumnData[] coldata) throws SQLException, DatabaseException {
            String extFromStr = null;
            String extToStr = null;
            PreparedStatement insertNodePS = null;
            try {
                insertNodePS = bridge.getPreparedStatement(currentTableSQL);
                ColumnData.String fromColData = (ColumnData.String)coldata[1];
                if (!fromColData.getValue().equals(extAttr) && fromColData.getValue().length() > bridge.getMaxStringLength()) {
                    extFromStr = fromColData.getValue();
                    fromColData.setValue(extAttr);
                }
                ColumnData.String toColData = (ColumnData.String)coldata[2];
                if (!toColData.getValue().equals(extAttr) && toColData.getValue().length() > bridge.getMaxStringLength()) {
                    extToStr = toColData.getValue();
                    toColData.setValue(extAttr);
                }

                for (int i=0; i<coldata.length; i++) {
                    bytesWritten += coldata[i].write(bridge, insertNodePS, i+1);
                }
                bridge.executeUpdate(insertNodePS);
            } finally {
                bridge.finishPreparedStatement(insertNodePS);
            }
            commitIfNeeded(false);
            if (extFromStr != null) {
                ColumnData.Integer idColData = (ColumnData.Integer)coldata[0];
                consumeLinkPaths(idColData.getValue(), "from", extFromStr);
            }
            if (extToStr != null) {
                ColumnData.Integer idColData = (ColumnData.Integer)coldata[0];
                consumeLinkPaths(idColData.getValue(), "to", extToStr);
            }
        }

        @Override
        public void startLinkPaths() throws Exception {
        }

        /**
         * A path that fits is written straight into the LINK column named from the upper-cased
         * name plus "_", so "from" updates FROM_ and "to" updates TO_; a longer one goes to
         * LINK_PATH.
         */
        @Override
        public void consumeLinkPaths(int id, String name, String path) throws SQLException, DatabaseException {
            if (path.length() <= bridge.getMaxStringLength()) {
                PreparedStatement ps = null;
                try {
                    ps = bridge.getPreparedStatement("Update LINK Set "+name.toUpperCase()+"_ = ? Where " +
                                                     "ID_ = ?");
                    ps.setString(1, path);
                    ps.setLong(2, id);
                    bytesWritten += path.length();
                    bridge.executeUpdate(ps);
                } finally {
                    bridge.finishPreparedStatement(ps);
                }
            } else {
                // updateLinkPath updates an existing LINK_PATH row or inserts a new one
                updateLinkPath(id, name, path);
                bytesWritten += path.length();
            }
            commitIfNeeded(false);
        }
    }

    /**
     * Returns the raw joined ATTR chunks for a dbid without parsing them, for subclasses and the
     * package.
     */
    protected String ztest_selectExtAttributes(long dbid) throws SQLException {
        return selectExtAttributes(dbid);
    }
}
