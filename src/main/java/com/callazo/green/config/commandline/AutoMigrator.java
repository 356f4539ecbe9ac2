/*
 * Migrates an existing system into a new one by creating fresh core, event, trend and audit
 * databases from the given connection settings and streaming the source databases into them.
 * autoMigrate initialises the product, opens the source system through CoreDatabaseServer, calls
 * replicate and closes the source. replicate depends on that open source, because every
 * replication producer comes from CoreDatabaseServer. While replication runs in the background,
 * the current system directory is copied to the destination and the new system's directories and
 * database.properties are written; then the call waits for replication to finish. Progress and
 * errors are sent through DockerAutoMigrate.emitMessage.
 */
package com.callazo.green.config.commandline;

import com.automatedlogic.messaging.EventEmitter;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.AuditDB;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.CoreJdbcBridgeFactoryImpl;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DBType;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.DatabaseOperationCancelledException;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.database.EventDB;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.database.replicate.ReplicationWorker;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.trend.MetaDataObjectBeanFactoryImpl;

import java.io.File;

public class AutoMigrator {

    /**
     * Progress listener for one replication pair or for the file copy, tagged with a topic
     * category. It counts steps and never reports a cancel.
     */
    private class Feedback implements LongOperationInteractionInterface {
        int totalSteps = 0, completedSteps = 0;
        private final String topicCategory;
        private final EventEmitter eventEmitter;

        public Feedback(String topicCategory, EventEmitter eventEmitter) {
            this.topicCategory = topicCategory;
            this.eventEmitter = eventEmitter;
        }

        @Override
        public synchronized void addSteps(int numberOfSteps) {
            totalSteps += numberOfSteps;
        }

        @Override
        public synchronized void stepComplete() {
            completedSteps++;
            // Emits on the first step and on every 1000th, so 2500 steps give messages at 1, 1000
            // and 2000. The total shown is whatever addSteps has summed by then.
            if (completedSteps == 1 || completedSteps % 1000 == 0) {
                DockerAutoMigrate.emitMessage("Completed replication step [" + completedSteps + "] of [" + totalSteps + "]", topicCategory, eventEmitter);
            }
        }

        @Override
        public void endingOperation() {
        }

        @Override
        public boolean hasCancelled() {
            return false;
        }

        public void operationHasBeenCanceled() {
        }
    }

    /**
     * When set, this one listener is used for every replication pair and for the file copy in
     * place of a new Feedback per category. Because it is static, all instances share it.
     */
    static LongOperationInteractionInterface feedback;

    public void autoMigrate(String sourceSystemName, String destSystemName, String dbType, String dbHost, String dbPort,
                            String dbLogin, String dbPw, boolean includeTrends, EventEmitter importEmitter,
                            String dbNameId) throws Exception {
        try {
            // The password is masked as **** in the message; every other connection setting is
            // shown.
            DockerAutoMigrate.emitMessage(
                    "Migrating from:[" + sourceSystemName + "] to [" + destSystemName + "]. " + dbType
                            + ":" + dbHost + ":" + dbPort + ":" + dbLogin + ":" + "****", "info",
                    importEmitter);
            CoreApp.initCJProduct();
            DBInfo.Set dbSet = getNewDatabaseInfoSet(destSystemName, dbType, dbHost, dbPort, dbLogin, dbPw, dbNameId);
            //only need to open, read and replicate, don't need to create, as this is the old system which already
            //exists
            DBInfo.Set sourceDbSet = buildSourceDbInfoSet(sourceSystemName);

            DockerAutoMigrate.emitMessage("created dbSets:[" + dbSet + "] [" + sourceDbSet + "]", "info", importEmitter);
            try {
                // Opening the source makes its core, event, trend and audit databases the
                // producers that replicate reads from.
                CoreDatabaseServer.open(sourceSystemName, true, true, CoreDatabaseServer.TOOLS_MODE, sourceDbSet);
            } catch (CoreDatabaseException e) {
                DockerAutoMigrate.emitMessage("Unable to open [" + sourceSystemName + "] for migration. " + e.getMessage(), "info", importEmitter);
                throw e;
            }
            DockerAutoMigrate.emitMessage("opened CoreDatabaseServer", "info", importEmitter);
            try {
                replicate(destSystemName, dbSet, includeTrends, importEmitter);
            } catch (Exception e) {
                DockerAutoMigrate.emitMessage("Unable to replicate [" + sourceSystemName + "] for migration. " + e.getMessage(), "error", importEmitter);
                throw e;
            }
            CoreDatabaseServer.close();
        } catch (Exception e) {
            // Every failure, including those the inner catches already reported, is reported again
            // as FATAL and rethrown unchanged.
            DockerAutoMigrate.emitMessage("FATAL: Unable to complete auto migration process: " + e.getMessage(), "error", importEmitter);
            throw e;
        }
    }

    /**
     * Reads the four DBInfo entries of an existing system through DatabaseProperties. If any
     * lookup fails, the message is printed and null is returned instead of a partial set.
     */
    public DBInfo.Set buildSourceDbInfoSet(String selectedSystem) {
        DBInfo.Set dbInfoSet = new DBInfo.Set();

        try {
            dbInfoSet.auditDb = DatabaseProperties.getAuditDBInfo(selectedSystem);
            dbInfoSet.coreDb = DatabaseProperties.getCoreDBInfo(selectedSystem);
            dbInfoSet.eventDb = DatabaseProperties.getEventDBInfo(selectedSystem);
            dbInfoSet.trendDb = DatabaseProperties.getTrendDBInfo(selectedSystem);
        } catch (CoreDatabaseException e) {
            System.out.println(e.getMessage());
            return null;
        }
        return dbInfoSet;
    }

    public void replicate(String targetSystem, DBInfo.Set dbSet, boolean includeTrends, EventEmitter emitter) throws Exception {
        CoreDB newCoreDB;
        EventDB newEventDB;
        TrendDB newTrendDB;
        AuditDB newAuditDB;

        try {
            // Each new database is created and then opened, in a fixed order. A
            // DatabaseOperationCancelledException is passed on as it is, while any other
            // DatabaseException is reported and wrapped in a CoreDatabaseException.
            newCoreDB = new CoreDB(new CoreJdbcBridgeFactoryImpl());
            newCoreDB.create(dbSet.coreDb);
            newCoreDB.open(dbSet.coreDb);

            newEventDB = new EventDB(new CoreJdbcBridgeFactoryImpl());
            newEventDB.create(dbSet.eventDb);
            newEventDB.open(dbSet.eventDb);

            newTrendDB = new TrendDB(dbSet.trendDb, new CoreJdbcBridgeFactoryImpl(), new MetaDataObjectBeanFactoryImpl());
            newTrendDB.create(dbSet.trendDb);
            newTrendDB.open(dbSet.trendDb);

            newAuditDB = new AuditDB(new CoreJdbcBridgeFactoryImpl());
            newAuditDB.create(dbSet.auditDb);
            newAuditDB.open(dbSet.auditDb);
        } catch (DatabaseOperationCancelledException e) {
            DockerAutoMigrate.emitMessage(e.getMessage(), "info", emitter);
            throw e;
        } catch (DatabaseException e) {
            DockerAutoMigrate.emitMessage(e.getMessage(), "info", emitter);
            throw new CoreDatabaseException(e.getMessage(), e);
        }

        try {
            ReplicationWorker repWorker = new ReplicationWorker();
            // Each pair reads from the open source database and writes to the matching new one.
            // Every pair gets its own Feedback tagged with its category unless the shared static
            // feedback is set.
            repWorker.addReplicationPair(CoreDatabaseServer.getCoreDB().getReplicationProducer(),
                    newCoreDB.getReplicationConsumer(), (feedback != null) ? feedback : new Feedback("core", emitter));
            repWorker.addReplicationPair(CoreDatabaseServer.getEventDB().getReplicationProducer(),
                    newEventDB.getReplicationConsumer(), (feedback != null) ? feedback : new Feedback("event", emitter));
            //optionally add TrendDB for replication...
            if (includeTrends) {
                // The trend database was still created and opened above and is versioned and
                // closed below, so the new system always has all four databases; no trend data is
                // replicated into it when includeTrends is false.
                repWorker.addReplicationPair(CoreDatabaseServer.getTrendDB().getReplicationProducer(),
                        newTrendDB.getReplicationConsumer(), (feedback != null) ? feedback : new Feedback("trend", emitter));
            }
            repWorker.addReplicationPair(CoreDatabaseServer.getAuditDB().getReplicationProducer(),
                    newAuditDB.getReplicationConsumer(), (feedback != null) ? feedback : new Feedback("audit", emitter));

            // start the replication in the background.
            DockerAutoMigrate.emitMessage("Starting the replication process in the background.", "info", emitter);
            // Replication runs in the background from here, so the file copy and directory setup
            // below overlap with it.
            repWorker.startReplication();

            File destSystem = new File(targetSystem);
            DockerAutoMigrate.emitMessage("Copying system file content from the temporary system [" + Core.getSystemDirectory() + "] to [" + destSystem + "]", "info", emitter);
            //Copy files from the current system directory into the destination system
            String dbType = CoreDatabaseServer.getCoreDB().getDbInfo().getType();
            // For a derby source, entries directly in the system directory are decided by name
            // alone: databases is left out and the other entries are copied without a message.
            // Every other entry is copied, and any directory among them is announced on the file
            // topic.
            CJFileUtils.fileCopy(Core.getSystemDirectory(), destSystem, false, true, (feedback != null) ? feedback : new Feedback("file", emitter), (dir, name) -> {
                //skip the databases folder of a derby system
                if (dbType.equalsIgnoreCase("derby") && dir.equals(Core.getSystemDirectory())) {
                    return !(name.equalsIgnoreCase("databases"));
                }
                File dirToCopy = new File(dir, name);
                if (dirToCopy.isDirectory()) {
                    DockerAutoMigrate.emitMessage("Copying directory contents [" + dirToCopy.getAbsolutePath() + "] to system [" + destSystem + "]", "file", emitter);
                }

                return true;
            });
            //Create the system directories and the database.properties file
            CoreDatabaseServer.createSystemDirectories(dbSet.coreDb.getSystemDir());
            // Writes the destination's database.properties from dbSet, so the new system points at
            // the databases created above.
            DatabaseProperties.createDbProperties(dbSet.coreDb.getSystemDir(), dbSet);

            // wait for the replication to complete
            repWorker.waitForDone();

            // Versions are set only after waitForDone returns, that is, once every replication
            // pair has finished.
            newCoreDB.setVersionToCurrent();
            newEventDB.setVersionToCurrent();
            newTrendDB.setVersionToCurrent();
            newAuditDB.setVersionToCurrent();

        } finally {
            // Runs whether replication succeeded or not and closes all four new databases; the
            // source stays open for autoMigrate to close.
            newCoreDB.close();
            newEventDB.close();
            newTrendDB.close();
            newAuditDB.close();
        }
    }

    public static DBInfo.Set getNewDatabaseInfoSet(String systemName, String dbType, String pgHost, String pgPort, String pgLogin,
                                                   String pgPw, String dbNameId) {
        DBInfo.Set dbSet = new DBInfo.Set();
        String destDir = systemName;
        // All four databases share host, port, login, password and the system directory, and each
        // is named dbNameId plus a suffix: "site1" gives site1core, site1event, site1trend and
        // site1audit.
        dbSet.coreDb = DatabaseProperties.createDBInfo(dbType, DBType.CORE_DB, pgHost, pgPort, dbNameId + "core", destDir, pgLogin, pgPw);
        dbSet.eventDb = DatabaseProperties.createDBInfo(dbType, DBType.EVENT_DB, pgHost, pgPort, dbNameId + "event", destDir, pgLogin, pgPw);
        dbSet.trendDb = DatabaseProperties.createDBInfo(dbType, DBType.TREND_DB, pgHost, pgPort, dbNameId + "trend", destDir, pgLogin, pgPw);
        dbSet.auditDb = DatabaseProperties.createDBInfo(dbType, DBType.AUDIT_DB, pgHost, pgPort, dbNameId + "audit", destDir, pgLogin, pgPw);

        return dbSet;
    }
}
