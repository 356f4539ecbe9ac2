/*
 * Serializes replication data for the core, event, trend and audit databases into a zip stream,
 * and replays it from a zipped file. Consumers write each table to its own zip entry named
 * namespace plus underscore plus table name, count the rows written, and finish by adding a
 * properties entry holding every table's row count and a database version. Producers load that
 * properties entry when built, then read each entry back for exactly the recorded number of rows
 * and feed each row to a consumer. Readers and writers must agree field by field, because nothing
 * in the entries marks where one row ends.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseConnectionAdapter;
import com.callazo.green.core.database.DatabaseDefinition;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.TrendDBBufferedCreatorImpl;
import com.callazo.green.core.main.Core;
import com.callazo.green.trendframework.history.TrendDataHistoryProcessor;
import com.callazo.green.trendframework.legacysupport.TrendLegacySupportCreatorImpl;
import com.callazo.green.trendframework.upgrade.TrendUpgradeAuditLogDb;
import com.callazo.green.trendframework.upgrade.TrendUpgradeAuditProgressDb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds only static factories and private helpers; the private constructor blocks instantiation.
 */
public final class FileReplicationHelper {
    private FileReplicationHelper() {
    }

    /**
     * The producer reads the meta-inf entry in its constructor, so a file without one fails here
     * rather than during replication.
     */
    public static CoreReplicationProducer getCoreReplicationProducer(final ZippedFile zfile, final String namespace) throws Exception {
        final class Producer extends BaseFileReplicationProducer implements CoreReplicationProducer {
            /**
             * Narrows the consumer to the core type required by the interface and hands it to the
             * base class's final replicateTo.
             */
            @Override
            public void replicateTo(CoreReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
                super.replicateTo(consumer, feedback);
            }

            private Producer(ZippedFile zfile, String namespace) throws Exception {
                super(zfile, namespace);
            }

            /**
             * Tables are replicated in this list order; attribute rows and link paths are not
             * listed because they travel inside the node and link steps.
             */
            protected List<DatabaseDefinition.TableDefinition> getReplicationTables() {
                return Arrays.asList(CoreDB.nodeTD,
                                     CoreDB.dbidTD,
                                     CoreDB.blobChildrenTD,
                                     CoreDB.historyTD,
                                     CoreDB.linkTD);
            }

            @Override
            protected void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
                // Dispatch compares by identity with the shared static table definitions; any
                // other table takes the generic column-by-column path.
                if (tableDef == CoreDB.nodeTD)
                    replicateNodeTable((CoreReplicationConsumer)consumer);
                else if (tableDef == CoreDB.historyTD)
                    replicateHistoryTable((CoreReplicationConsumer)consumer);
                else if (tableDef == CoreDB.linkTD)
                    replicateLinkTable((CoreReplicationConsumer)consumer);
                else
                    super.replicateTable(tableDef, consumer);
            }

            /**
             * Sends the generic node rows first, then a second entry of attribute rows, so the
             * consumer always gets attributes right after the nodes they belong to.
             */
            private void replicateNodeTable(CoreReplicationConsumer consumer) throws Exception {
                super.replicateTable(CoreDB.nodeTD, consumer);

                // write out the node attributes
                DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + CoreDB.attrTD.getName()));
                consumer.startNodeAttrs();
                // Integer.parseInt throws NumberFormatException when the count is missing, and a
                // count above the int range also fails to parse.
                int rows = Integer.parseInt(metainf.getProperty(CoreDB.attrTD.getName() + "-size"));
                for (int i = 0; i < rows; i++) {
                    // Java evaluates arguments left to right, so the int id is read before its
                    // string, the same order the consumer wrote them.
                    consumer.consumeNodeAttrs(dis.readInt(), readUTFHelper(dis));
                    stepComplete();
                }
                consumer.finishTable();
            }

            private void replicateLinkTable(CoreReplicationConsumer consumer) throws Exception {
                super.replicateTable(CoreDB.linkTD, consumer);

                // write out the link paths
                DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + CoreDB.linkPathTD.getName()));
                consumer.startLinkPaths();
                int rows = Integer.parseInt(metainf.getProperty(CoreDB.linkPathTD.getName() + "-size"));
                for (int i = 0; i < rows; i++) {
                    // Reads the link id, then source, then target, matching the write order in
                    // consumeLinkPaths.
                    consumer.consumeLinkPaths(dis.readInt(),
                                         readUTFHelper(dis), readUTFHelper(dis));
                    stepComplete();
                }
                consumer.finishTable();
            }

            /**
             * The history table skips the generic column path; each row is a long of epoch
             * milliseconds followed by three nullable strings.
             */
            private void replicateHistoryTable(CoreReplicationConsumer consumer) throws Exception {
                DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + CoreDB.historyTD.getName()));
                consumer.startHistoryTable();
                int rows = Integer.parseInt(metainf.getProperty(CoreDB.historyTD.getName() + "-size"));
                for (int i = 0; i < rows; i++) {
                    // The long is the value Date.getTime returned on the writing side, so the
                    // rebuilt Date is the same instant.
                    consumer.consumeHistoryRow(new Date(dis.readLong()), readUTFHelper(dis), readUTFHelper(dis), readUTFHelper(dis));
                    stepComplete();
                }
                consumer.finishTable();
            }
        }

        return new Producer(zfile, namespace);
    }

    /**
     * The caller must call startConsuming before any table is started, since finishTable flushes
     * the data stream that startConsuming creates.
     */
    public static CoreReplicationConsumer getCoreReplicationConsumer(final ZipOutputStream zos, final String namespace) {
        final class Consumer extends BaseFileReplicationConsumer implements CoreReplicationConsumer {
            private Consumer(ZipOutputStream zos, String namespace) {
                super(zos, namespace);
            }

            public void startHistoryTable() throws Exception {
                startTable(CoreDB.historyTD);
            }

            /**
             * The date must not be null; it is stored as eight bytes of epoch milliseconds, then
             * build, operation and computer as nullable strings.
             */
            public void consumeHistoryRow(Date date, String build, String operation, String computer) throws Exception {
                dos.writeLong(date.getTime());
                writeUTFHelper(dos, build);
                writeUTFHelper(dos, operation);
                writeUTFHelper(dos, computer);

                // This count becomes the table's size entry in meta-inf when the next table starts
                // or consuming finishes.
                rowsInCurrentTable++;
            }

            /**
             * Starting the attribute entry first closes the node entry and records the node row
             * count.
             */
            public void startNodeAttrs() throws Exception {
                startTable(CoreDB.attrTD);
            }

            public void consumeNodeAttrs(int dbid, String attrs) throws Exception {
                dos.writeInt(dbid);
                writeUTFHelper(dos, attrs);
                rowsInCurrentTable++;
            }

            public void startLinkPaths() throws Exception {
                startTable(CoreDB.linkPathTD);
            }

            public void consumeLinkPaths(int linkid, String source, String target) throws Exception {
                dos.writeInt(linkid);
                writeUTFHelper(dos, source);
                writeUTFHelper(dos, target);
                rowsInCurrentTable++;
            }

        }
        return new Consumer(zos, namespace);
    }

    /**
     * The event producer also loads meta-inf at construction and follows the same entry naming and
     * row count rules.
     */
    public static EventReplicationProducer getEventReplicationProducer(final ZippedFile zfile, final String namespace) throws Exception {
        final class Producer extends BaseFileReplicationProducer implements EventReplicationProducer {
            @Override
            public void replicateTo(EventReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
                super.replicateTo(consumer, feedback);
            }

            private Producer(ZippedFile zfile, String namespace) throws Exception {
                super(zfile, namespace);
            }

            protected List<DatabaseDefinition.TableDefinition> getReplicationTables() {
                return Arrays.asList(EventDB.eventRecordTD,
                                     EventDB.eventRecordTextTD,
                                     EventDB.reportingActionTD,
                                     EventDB.writeDbRaTD);
            }

            @Override
            protected void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
                // Event record rows and plain reporting action rows use the generic path; only the
                // two tables with text rows are special-cased.
                if (tableDef == EventDB.eventRecordTextTD)
                    replicateEventRecordTextTable((EventReplicationConsumer)consumer);
                else if (tableDef == EventDB.reportingActionTD)
                    replicateReportingActionTable((EventReplicationConsumer)consumer);
                else
                    super.replicateTable(tableDef, consumer);
            }

            /**
             * Each text row is a long record id followed by two nullable strings, with no generic
             * column data.
             */
            private void replicateEventRecordTextTable(EventReplicationConsumer consumer) throws Exception {
                DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + EventDB.eventRecordTextTD.getName()));
                consumer.startEventRecordText();
                int rows = Integer.parseInt(metainf.getProperty(EventDB.eventRecordTextTD.getName() + "-size"));
                for (int i = 0; i < rows; i++) {
                    consumer.consumeEventRecordText(dis.readLong(), readUTFHelper(dis), readUTFHelper(dis));
                    stepComplete();
                }
                consumer.finishTable();
            }

            /**
             * Reporting action rows go through the generic path first, then their text rows follow
             * from a separate entry.
             */
            private void replicateReportingActionTable(EventReplicationConsumer consumer) throws Exception {
                super.replicateTable(EventDB.reportingActionTD, consumer);

                DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + EventDB.reportingActionTextTD.getName()));
                consumer.startRAText();
                int rows = Integer.parseInt(metainf.getProperty(EventDB.reportingActionTextTD.getName() + "-size"));
                for (int i = 0; i < rows; i++) {
                    // Reads the key, then status, config and output, in the order consumeRAText
                    // wrote them.
                    consumer.consumeRAText(dis.readLong(), readUTFHelper(dis), readUTFHelper(dis), readUTFHelper(dis));
                    stepComplete();
                }
                consumer.finishTable();
            }
        }

        return new Producer(zfile, namespace);
    }

    public static EventReplicationConsumer getEventReplicationConsumer(final ZipOutputStream zos, final String namespace) {
        final class Consumer extends BaseFileReplicationConsumer implements EventReplicationConsumer {
            private Consumer(ZipOutputStream zos, String namespace) {
                super(zos, namespace);
            }

            public void startRAText() throws Exception {
                startTable(EventDB.reportingActionTextTD);
            }

            /**
             * Writes an eight-byte key then three nullable strings; a null status, for example,
             * takes a single flag byte.
             */
            public void consumeRAText(long key, String status, String config, String output) throws Exception {
                dos.writeLong(key);
                writeUTFHelper(dos, status);
                writeUTFHelper(dos, config);
                writeUTFHelper(dos, output);
                rowsInCurrentTable++;
            }

            public void startEventRecordText() throws Exception {
                startTable(EventDB.eventRecordTextTD);
            }

            /**
             * Writes the record id as eight bytes, then the known and unknown texts as nullable
             * strings.
             */
            public void consumeEventRecordText(long recordId, String known, String unknown) throws Exception {
                dos.writeLong(recordId);
                writeUTFHelper(dos, known);
                writeUTFHelper(dos, unknown);
                rowsInCurrentTable++;
            }
        }
        return new Consumer(zos, namespace);
    }

    /**
     * The trend producer's table list varies with a product flag, so a file is read with the list
     * current when the producer is used.
     */
    public static TrendReplicationProducer getTrendReplicationProducer(final ZippedFile zfile, final String namespace) throws Exception {
        final class Producer extends BaseFileReplicationProducer implements TrendReplicationProducer {
            @Override
            public void replicateTo(TrendReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
                super.replicateTo(consumer, feedback);
            }

            private Producer(ZippedFile zfile, String namespace) throws Exception {
                super(zfile, namespace);
            }

            protected List<DatabaseDefinition.TableDefinition> getReplicationTables() {
                // With the developer override on, the two legacy-support tables are replicated
                // right after the last id; otherwise only the last id and the buffered and upgrade
                // tables are.
                if (CJProduct.isDeveloperIgnoreOverride()) {
                    return Arrays.asList(TrendDB.lastTidTD,
                            TrendLegacySupportCreatorImpl.metaDataTD,
                            TrendLegacySupportCreatorImpl.trendDataTD,
                            TrendDBBufferedCreatorImpl.dataSourcesTD,
                            TrendDBBufferedCreatorImpl.dataSeriesTD,
                            TrendUpgradeAuditLogDb.UpgradeAuditLogTD,
                            TrendUpgradeAuditProgressDb.UpgradeAuditTD,
                            TrendDataHistoryProcessor.trendDataHistoryTD);
                }else {
                    return Arrays.asList(TrendDB.lastTidTD,
                            TrendDBBufferedCreatorImpl.dataSourcesTD,
                            TrendDBBufferedCreatorImpl.dataSeriesTD,
                            TrendUpgradeAuditLogDb.UpgradeAuditLogTD,
                            TrendUpgradeAuditProgressDb.UpgradeAuditTD,
                            TrendDataHistoryProcessor.trendDataHistoryTD);
                }
            }

            @Override
            protected void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
                // The last id has its own single-value format; every other trend table uses the
                // generic column path.
                if (tableDef == TrendDB.lastTidTD)
                    replicateLastTid((TrendReplicationConsumer)consumer);
                else
                    super.replicateTable(tableDef, consumer);
            }

            /**
             * The entry holds one int and no row loop, so this counts as exactly one step.
             */
            private void replicateLastTid(TrendReplicationConsumer consumer) throws Exception {
                DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + TrendDB.lastTidTD.getName()));
                consumer.consumeLastTid(dis.readInt());
                stepComplete();
            }
        }

        return new Producer(zfile, namespace);
    }

    public static TrendReplicationConsumer getTrendReplicationConsumer(final ZipOutputStream zos, final String namespace) {
        final class Consumer extends BaseFileReplicationConsumer implements TrendReplicationConsumer {
            private Consumer(ZipOutputStream zos, String namespace) {
                super(zos, namespace);
            }

            /**
             * No database stands behind this consumer, so it has no TrendDB to return.
             */
            public TrendDB getTrendDB() {
                return null;
            }

            /**
             * Data goes only to the zip, so the connector-based overloads throw
             * UnsupportedOperationException.
             */
            public void startTable(DatabaseConnectionAdapter connector, DatabaseDefinition.TableDefinition tableDef, String tableSuffix) throws SQLException {
                throw new UnsupportedOperationException("Cannot use DatabaseConnectionAdapter");
            }

            public void finishTable(DatabaseConnectionAdapter connector) throws SQLException {
                throw new UnsupportedOperationException("Cannot use DatabaseConnectionAdapter");
            }

            /**
             * Opens, writes and closes its own entry, so callers need no start or finish call; for
             * example a tid of 42 yields a four-byte entry and a recorded size of 1.
             */
            public void consumeLastTid(int tid) throws Exception {
                startTable(TrendDB.lastTidTD);
                dos.writeInt(tid);
                rowsInCurrentTable++;
                finishTable();
            }
        }
        return new Consumer(zos, namespace);
    }

    /**
     * Audit data is one table handled entirely by the generic column path.
     */
    public static AuditReplicationProducer getAuditReplicationProducer(final ZippedFile zfile, final String namespace) throws Exception {
        final class Producer extends BaseFileReplicationProducer implements AuditReplicationProducer {
            @Override
            public void replicateTo(AuditReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
                super.replicateTo(consumer, feedback);
            }

            private Producer(ZippedFile zfile, String namespace) throws Exception {
                super(zfile, namespace);
            }

            protected List<DatabaseDefinition.TableDefinition> getReplicationTables() {
                return Arrays.asList(AuditDB.auditLogDataTD);
            }
        }

        return new Producer(zfile, namespace);
    }

    /**
     * The base consumer's generic row writing is all the audit data needs.
     */
    public static AuditReplicationConsumer getAuditReplicationConsumer(final ZipOutputStream zos, final String namespace) {
        final class Consumer extends BaseFileReplicationConsumer implements AuditReplicationConsumer {
            private Consumer(ZipOutputStream zos, String namespace) {
                super(zos, namespace);
            }
        }
        return new Consumer(zos, namespace);
    }

    /**
     * Writes tables one after another into a single zip stream; only one entry is open at a time,
     * tracked by currentTable.
     */
    private static class BaseFileReplicationConsumer implements BaseReplicationConsumer {
        private BaseFileReplicationConsumer(ZipOutputStream zos, String namespace) {
            this.zos = zos;
            this.namespace = namespace;
        }

        protected final ZipOutputStream zos;
        protected final String namespace;
        /**
         * Null until startConsuming wraps the zip stream; every write and flush goes through it.
         */
        protected DataOutputStream dos;
        /**
         * Null when no table is open; finishTable records a row count only while this is set.
         */
        protected DatabaseDefinition.TableDefinition currentTable;
        /**
         * Reset to zero by finishTable, so each table's count starts fresh.
         */
        protected long rowsInCurrentTable;
        /**
         * Collects one size property per finished table, written out by insertMetaInf at the end.
         */
        protected final Properties metainf = new Properties();

        public final void startConsuming() throws Exception {
            dos = new DataOutputStream(zos);
        }

        /**
         * Closes the last open table so its count is recorded before meta-inf is written.
         */
        public final void finishConsuming() throws Exception {
            finishTable();
            insertMetaInf();
        }

        // each table goes into its own entry, named the way the producer reads it back
        public final void startTable(DatabaseDefinition.TableDefinition tableDef) throws Exception {
            startTable(tableDef, tableDef.getName());
        }

        /**
         * Closing the previous entry first lets callers start tables one after another without
         * finishing each one.
         */
        public void startTable(DatabaseDefinition.TableDefinition tableDef, String tableName) throws Exception {
            // Zip entries cannot nest, so the open entry must be closed before a new one is put.
            finishTable();
            currentTable = tableDef;
            zos.putNextEntry(new ZipEntry(namespace + "_" + tableName));
        }

        /**
         * Columns are written in array order, and the producer's generic path reads them back in
         * the same order.
         */
        public final void consumeRow(ColumnData[] coldata) throws Exception {
            // write out the data
            for (int i = 0; i < coldata.length; i++) {
                coldata[i].write(dos);
            }

            rowsInCurrentTable++;
        }

        /**
         * Rows with a live connector cannot be written to a file, so this overload throws
         * UnsupportedOperationException.
         */
        public void consumeRow(DatabaseConnectionAdapter connector, ColumnData[] coldata) throws Exception {
            throw new UnsupportedOperationException("Cannot use DatabaseConnectionAdapter");
        }

        /**
         * Flushing pushes bytes still held by the data stream into the current entry before the
         * entry is closed.
         */
        public final void finishTable() throws Exception {
            dos.flush();
            zos.closeEntry();

            // Calling this again with no table open records nothing, so repeated finishes do not
            // overwrite a count with zero.
            if (currentTable != null)
                metainf.setProperty(currentTable.getName() + "-size", Long.toString(rowsInCurrentTable));
            currentTable = null;
            rowsInCurrentTable = 0;
        }

        /**
         * Meta-inf is written last because it needs every table's final count.
         */
        private void insertMetaInf() throws Exception {
            zos.putNextEntry(new ZipEntry(namespace + "_meta-inf"));

            // The version string is the server revision, a dot, then the database.subversion
            // property.
            metainf.setProperty("db-version", Core.getServerRevision() + "." + Core.getProperty("database.subversion"));

            // Properties.store writes a date comment line even with a null comment, then one
            // key=value line per property.
            metainf.store(zos, null);
            zos.closeEntry();
        }
    }

    /**
     * Reads the layout BaseFileReplicationConsumer writes: one entry per table, named by namespace
     * and table name, with counts in meta-inf.
     */
    private static abstract class BaseFileReplicationProducer extends BaseReplicationProducer {
        protected final ZippedFile zfile;
        protected final String namespace;
        /**
         * Filled once in the constructor and only read after that.
         */
        protected final Properties metainf = new Properties();

        protected BaseFileReplicationProducer(ZippedFile zfile, String namespace) throws Exception {
            this.zfile = zfile;
            this.namespace = namespace;
            // Meta-inf is loaded before any table is read, because every table loop needs its row
            // count.
            readMetaInf();
        }

        /**
         * Returns an empty string when the file has no db-version entry.
         */
        public String getDatabaseVersion() {
            return metainf.getProperty("db-version", "");
        }

        public final void replicateTo(BaseReplicationConsumer consumer, LongOperationInteractionInterface feedback) throws Exception {
            super.replicateTo(consumer, feedback);
        }

        /**
         * Uses the recorded row count of the table itself; a missing count raises
         * NumberFormatException.
         */
        protected final int countMigrationSteps(DatabaseDefinition.TableDefinition tableDef) throws Exception {
            return Integer.parseInt(metainf.getProperty(tableDef.getName() + "-size"));
        }

        /**
         * Subclasses call this through super for the generic part of tables that also carry custom
         * entries.
         */
        protected void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception {
            // create the column data array for this entity
            ColumnData[] coldata = createColumnData(tableDef);

            // The entry name must match what startTable used on the writing side.
            DataInputStream dis = new DataInputStream(zfile.getInputStream(namespace + "_" + tableDef.getName()));
            consumer.startTable(tableDef);
            // The loop trusts this count; the entry itself marks no row boundaries.
            int rows = Integer.parseInt(metainf.getProperty(tableDef.getName() + "-size"));
            for (int i = 0; i < rows; i++) {
                // pull out the data one column at a time
                for (ColumnData columnData : coldata) {
                    // The same column array is reused for every row and refilled in place by each
                    // read.
                    columnData.read(dis);
                }

                // and replicate
                consumer.consumeRow(coldata);
                // One step per row lets the progress total match the table's recorded size.
                stepComplete();
            }
            // Closes the consumer's entry for this table and records its count there.
            consumer.finishTable();
        }

        private void readMetaInf() throws Exception {
            InputStream is = zfile.getInputStream(namespace + "_meta-inf");
            metainf.load(is);
            is.close();
        }
    }

    /**
     * Writes a flag byte, then the string only if it is not null; for example "ab" takes a false
     * byte, a two-byte length of 2 and two data bytes, five bytes in all.
     */
    private static void writeUTFHelper(DataOutputStream dos, String x) throws IOException {
        boolean isNull = x == null;
        dos.writeBoolean(isNull);
        if (!isNull) {
            // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
            dos.writeUTF(x);
        }
    }

    /**
     * Reads the flag byte first; when it is true no string bytes follow, so null comes back
     * without consuming more input.
     */
    private static String readUTFHelper(DataInputStream dis) throws IOException {
        boolean isNull = dis.readBoolean();
        return isNull ? null : dis.readUTF();
    }
}
