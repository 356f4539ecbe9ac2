/*
 * Checks whether a system's stored database version is behind the running product and upgrades it
 * in place by chaining XML upgrade documents from the stored revision and subversion up to the
 * current ones. upgradeSystemInPlace opens the database in upgrade mode, invalidates the version
 * and calls upgradeSystem. That method sets the shared static UpgradeContext, builds the document
 * chain, upgrades the schemas and runs every document's db steps. It then purges discovered sites
 * and runs the core steps, after which the caller commits. The context exists only during
 * upgradeSystem, so getUpgradeContext and checkForCancelled work only then. Parsed documents keep
 * each element's line:column for optional step timing, and debug-breakpoint helpers can halt the
 * upgrade.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJServerRevision;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.upgrade.common.step.SetRebuildLegacyGraphicsFlag;
import com.callazo.green.core.utility.CJAboutInfo;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.jdom.DefaultJDOMFactory;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.input.SAXHandler;
import org.xml.sax.Locator;

public class UpgradeUtility {
    private static final CJTrace trace = new CJTrace(UpgradeUtility.class);

    /**
     * Directory holding the upgrade_sr*.xml documents that getUpgradeDocuments looks up by
     * constructed file name.
     */
    private static final File upgradeXmlsDir = new File(CJProductDirectories.getXmlfilesDir(), "upgrade");
    /**
     * Context of the upgrade now running; set at the start of upgradeSystem and set back to null
     * in its finally block, so it is non-null only during that call.
     */
    private static UpgradeContext uCtx;

    /**
     * Returns the running upgrade's context; throws IllegalStateException when called outside
     * upgradeSystem, because uCtx is null then.
     */
    public static UpgradeContext getUpgradeContext() {
        if (uCtx == null) {
            throw new IllegalStateException("Upgrade is not in progress");
        }
        return uCtx;
    }

    /**
     * Lets long-running steps stop cooperatively: throws UpgradeCancelledException once the
     * reporter says the user cancelled, which upgradeSystemInPlace catches to write an abort
     * history entry and close the database.
     */
    public static void checkForCancelled() throws UpgradeCancelledException {
        if (getUpgradeContext().getReporter().hasCancelled()) {
            throw new UpgradeCancelledException();
        }
    }

    /**
     * Copies the whole old system directory tree, keeping timestamps, into the directory resolved
     * for newSystemDir so the copy can then be upgraded. Any existing target is deleted first; if
     * both paths resolve to the same canonical file nothing is copied or deleted.
     */
    public static void copySystemForUpgrade(File oldSystemRoot, String newSystemDir, UpgradeProgressReporter reporter) throws IOException {
        final File newSystemRoot = DatabaseProperties.getSystemRootDir(newSystemDir);

        // Canonical files are compared so that relative paths or '..' segments naming the same
        // directory are still recognised as one.
        if (newSystemRoot.getCanonicalFile().equals(oldSystemRoot.getCanonicalFile())) {
            // Trying to upgrade in place? This is already taken care of
            return;
        }

        // Deleting first means files left from an earlier system with the same name cannot mix
        // with the copied ones.
        try {
            if (newSystemRoot.exists())
                CJFileUtils.delete(newSystemRoot);
        } catch (IOException e) {
            throw new IOException("Cannot delete existing system named " + newSystemDir + ".  Reason: " + e.getMessage());
        }

        // File.mkdir creates only the last directory level, so the parent of the system root must
        // already exist or this throws.
        if (!newSystemRoot.mkdir())
            throw new IOException("Cannot create new system named " + newSystemDir);

        reporter.reportStateChange(0);
        CJFileUtils.fileCopyRecursiveKeepTimestamp(oldSystemRoot, newSystemRoot, reporter);
    }

    /**
     * Searches the system to see whether it needs to be upgraded.  The system's version is retrieved from the DB and
     * compared against the server revision number and the core.properties subversion value.
     * <p>
     * If the system has already been marked for SiteBuilder upgrade, this version is a test against the system's
     * prepared archive file version number, not the system itself.  In this case we assume this version newer and
     * allow upgrade to proceed.
     *
     * @param system the name of the system to be checked
     * @return true if this system needs to be upgraded, otherwise false
     * @throws CJException if the database version is invalid or the subversion value cannot be found
     */
    public static boolean systemNeedsUpgrade(String system) throws CJException {
        final float fromVersion;
        try {
            // A version whose subversion starts with '-' (the form upgradeSystem writes while an
            // upgrade runs) short-circuits to true before any float parsing.
            String version = CoreDatabaseServer.openAndGetDbVersion(system);
            if (isSiteBuilderUpgradeInProgress(version))
                return true;
            fromVersion = Float.valueOf(version);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new CJException("Invalid database version : " + e.getMessage());
        }

        final int serverRevision = CJServerRevision.getServerRevision();

        final int subversion = Core.getSubVersion();
        if (subversion == -1)
            throw new CJException("Error finding database.subversion value in core.properties");

        // The target is built as the float revision.subversion, e.g. revision 25 and subversion 3
        // give 25.3, and compared numerically with the stored version parsed the same way.
        float toVersion = Float.valueOf(serverRevision + "." + subversion);

        return (fromVersion < toVersion);
    }

    /**
     * Returns true if the version represents SiteBuilder archive file that will need upgrades,
     * otherwise false.
     *
     * @param version a version string
     * @return true if the version represents a SB archive file
     */
    private static boolean isSiteBuilderUpgradeInProgress(String version) {
        boolean upgradeInProgress = false;
        // A null or dotless version counts as not in progress.
        if (version != null && version.contains(".")) {
            // For a version such as '12.' split yields only ['12'], so index 1 throws
            // ArrayIndexOutOfBoundsException, which systemNeedsUpgrade turns into a CJException.
            String subversion = version.split("\\.")[1];
            upgradeInProgress = subversion.startsWith("-");
        }
        return upgradeInProgress;
    }

    /**
     * Determine whether or not a warning should be shown about remaining trend samples. Return the result
     *
     * @param trendInformation the trend database information
     * @return boolean Show/don'tshow warning
     */
    public static boolean shouldShowTrendUpgradeWarning(RemainingTrendInformation trendInformation) {
        boolean retVal = false;

        // A null trendInformation yields false. All three conditions must hold; e.g. version 6.4
        // and convertible but with 499,999,999 remaining samples still gives false.
        if (trendInformation != null) {
            // Only warn if the original (pre 6.5) db files are in place, the database is convertible and there are
            // potentially a LOT of samples to convert
            if ((trendInformation.getVersionNumber() < 6.5) &&
                    trendInformation.isConvertibleDatabase() &&
                    (trendInformation.getRemainingSamples() >= 500000000L)) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Stored version of a system as read by findDbVersions: server revision, subversion, and a
     * display version string.
     */
    public static class DbVersions {
        public int fromVersion;
        public int fromSubVersion;
        /**
         * Display version, e.g. '1.9' for revision 5, or the product version read from the
         * database for later revisions.
         */
        public String fromVersionNumber;
    }

    /**
     * Find the database versions for this system.
     *
     * @param system the system name
     * @return a databaseVersion object.
     * @throws UpgradeException  if an error occurred while opening the database
     */
    public static DbVersions findDbVersions(String system) throws UpgradeException {
        DbVersions dbVersions = new DbVersions();
        try {
            // The stored string is split into revision and subversion by the CoreDatabaseServer
            // conversion helpers.
            String fromVersionStr = CoreDatabaseServer.openAndGetDbVersion(system);
            dbVersions.fromVersion = CoreDatabaseServer.convertVersionToServerRevision(fromVersionStr);
            dbVersions.fromSubVersion = CoreDatabaseServer.convertVersionToSubVersion(fromVersionStr);

            // Revisions 0 through 6 map to fixed display versions; any other revision reads the
            // product version stored in the database instead.
            switch (dbVersions.fromVersion) {
            case 0:
                dbVersions.fromVersionNumber = "1.0";
                break;

            case 1:
                dbVersions.fromVersionNumber = "1.5";
                break;

            case 2:
                dbVersions.fromVersionNumber = "1.6";
                break;

            case 3:
                dbVersions.fromVersionNumber = "1.7";
                break;

            case 4:
                dbVersions.fromVersionNumber = "1.8";
                break;

            case 5:
                dbVersions.fromVersionNumber = "1.9";
                break;

            case 6:
                dbVersions.fromVersionNumber = "2.0";
                break;

            default:
                dbVersions.fromVersionNumber = CoreDatabaseServer.openAndGetProductVersion(system);
                break;
            }
        } catch (Exception e) {
            // Any failure opening the database or reading the versions, runtime exceptions
            // included, is wrapped in UpgradeException with the cause kept.
            throw new UpgradeException("Cannot open the system to upgrade. " + e.getMessage(), e);
        }

        // check that starting version >= 8, which is the 3.0 server revision number
        if (dbVersions.fromVersion < 8) {
            final String version = CJServerRevision.getProductVersion(17);
            throw new UpgradeException("Cannot upgrade from a version prior to 3.0.  First upgrade to 3.0 or later using any version before " +
                    version +
                    ", then upgrade to this version.");
        }

        // If bad minor upgrade happened in the past, attempt to fix it
        if (dbVersions.fromSubVersion < 0) {
            // e.g. a stored subversion of -3 becomes 3, so the chain of upgrade documents starts
            // from subversion 3 again.
            dbVersions.fromSubVersion = -dbVersions.fromSubVersion;
        }

        return dbVersions;
    }

    /**
     * Upgrade a system in place.
     *
     * @param systemToUpgrade the system directory (or name)
     * @param userSession the user session to use for all changes
     * @param reporter a progress reporter
     * @throws UpgradeException  if an error has occurred
     */
    public static void upgradeSystemInPlace(String systemToUpgrade, UserSession userSession, UpgradeProgressReporter reporter) throws UpgradeException {
        // startTime stays 0 when detail tracing is off; the finally block only reads it under the
        // same flag.
        long startTime = 0;
        if (trace.detail) {
            trace.info("Database upgrade is being timed.");
            startTime = System.currentTimeMillis();
        }

        // Versions are read through openAndGetDbVersion before the upgrade-mode open below; they
        // are also needed by every history entry written afterwards.
        final DbVersions dbVersions = findDbVersions(systemToUpgrade);

        try {
            // Open the system in upgrade mode.
            CoreDatabaseServer.open(systemToUpgrade, false, true, CoreDatabaseServer.UPGRADE_MODE);

            // START UPGRADE
            reporter.beginUpgrade(dbVersions.fromVersionNumber, CJProduct.getVersion());

            // While the database is open, rebuild system directories.
            CoreDatabaseServer.rebuildSystemDirectories(systemToUpgrade);

            // Invalidate the database version *after* the rebuild.
            CoreDatabaseServer.setInvalidDbVersion();

            // May throw UpgradeCancelledException, handled by the first catch, or any other
            // exception, which the second catch records and wraps.
            upgradeSystem(dbVersions.fromVersion, dbVersions.fromSubVersion, dbVersions.fromVersionNumber, userSession, reporter);

            // END UPGRADE
            reporter.endUpgrade();

            // COMMIT
            reporter.reportStateChange(4);
            // Commit and the new version stamp come only after every step succeeded; no path here
            // stamps the current version after a failure or cancel.
            CoreDataSession.getRootSession().commitRootToDB();
            CoreDatabaseServer.setCurrentDbVersionAndProduct();

            // Add history entry for upgrade

            // If we are upgrading within the current revision, we don't want the row to say
            // it's coming from an existing version of a prior revision. So if we detect such an
            // upgrade, adjust the comment added to the history table.
            if (dbVersions.fromVersion == CJProduct.getServerRevision()) {
                CoreDatabaseServer.insertHistoryEntry("Upgrade System", "System upgraded from previous release of " + dbVersions.fromVersionNumber + " (db version " + dbVersions.fromVersion + "." + dbVersions.fromSubVersion + ")");
            } else {
                CoreDatabaseServer.insertHistoryEntry("Upgrade System", "System upgraded from " + dbVersions.fromVersionNumber + " (db version " + dbVersions.fromVersion + "." + dbVersions.fromSubVersion + ")");
            }

            // Runs after commit and history entry; if it throws, the general catch below still
            // writes a failure history entry.
            new CJAboutInfo().writeSummary();
        } catch (UpgradeCancelledException e) {
            // The abort entry and close happen only if the database is still available; the
            // reporter is then told of the cancel and the method returns normally instead of
            // throwing.
            if (CoreDatabaseServer.isDatabaseAvailable()) {
                CoreDatabaseServer.insertHistoryEntry("Upgrade System", "User aborted during system upgrade from " + dbVersions.fromVersionNumber + " (db version " + dbVersions.fromVersion + "." + dbVersions.fromSubVersion + ")");
                CoreDatabaseServer.close();
            }
            reporter.reportMessage("Upgrade cancelled");
            reporter.operationHasBeenCanceled();
            return;
        } catch (Exception e) {
            if (trace.on) {
                trace.error("Encountered exception during upgrade.", e);
            }
            if (CoreDatabaseServer.isDatabaseAvailable()) {
                // If we are upgrading within the current revision, we don't want the row to say
                // it's coming from an existing version of a prior revision. So if we detect such an
                // upgrade, adjust the comment added to the history table.
                if (dbVersions.fromVersion == CJProduct.getServerRevision()) {
                    CoreDatabaseServer.insertHistoryEntry("Upgrade System", "Failure during upgrade from previous release of " + dbVersions.fromVersionNumber + " (db version " + dbVersions.fromVersion + "." + dbVersions.fromSubVersion + ")");
                } else {
                    CoreDatabaseServer.insertHistoryEntry("Upgrade System", "Failure during upgrade from " + dbVersions.fromVersionNumber + " (db version " + dbVersions.fromVersion + "." + dbVersions.fromSubVersion + ")");
                }
                CoreDatabaseServer.close();
            }

            // Every other failure reaches the caller as UpgradeException, with the original
            // exception as cause.
            throw new UpgradeException("Error upgrading system: " + e.getMessage(), e);
        } finally {
            // Runs on success, cancel and failure alike, so the reporter always sees the operation
            // end.
            reporter.endingOperation();

            if (trace.detail) {
                long endTime = System.currentTimeMillis();
                long elapsedTimeMillis = endTime - startTime;
                // e.g. 90,000 ms gives 1.5 minutes, printed as '1.5' by the 0.## pattern.
                float minutes = elapsedTimeMillis / (60.0f * 1000.0f);
                trace.info("Database upgrade took " + new DecimalFormat("0.##").format(minutes) + " minutes.");
            }
        }
    }

    /**
     * One worker thread per available processor; the pool is handed to UpgradeContext and is shut
     * down or cancelled by upgradeSystem.
     */
    private static ExecutorService createExecutor() {
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Performs the upgrade proper with the database already open in upgrade mode: schema upgrade
     * first, then the db steps of every document, the discovered-site purge, and finally the core
     * steps of every document.
     */
    private static void upgradeSystem(
            int fromVersion,
            int fromSubVersion,
            String fromVersionStr,
            UserSession userSession,
            UpgradeProgressReporter reporter) throws Exception {
        // The context must be set before any step or upgradeDbSchema runs, because both reach it
        // through getUpgradeContext.
        uCtx = new UpgradeContext(userSession, fromVersionStr, createExecutor(), reporter);
        try {
            List<UpgradeDocument> upgradeDocs = getUpgradeDocuments(fromVersion, fromSubVersion, fromVersionStr);

            // The total step count is given to the reporter before any step runs.
            reporter.addSteps(countStepsInUpgradeDocuments(upgradeDocs));

            // Record the original db version with a negative subversion while upgrading.
            CoreDatabaseServer.setDbVersion(fromVersion, -fromSubVersion, fromVersionStr);

            // Schema changes for the core, event, trend and audit databases are applied before any
            // db step.
            upgradeDbSchema();

            doUpgrades(true, upgradeDocs); // run the DB steps

            purgeDiscoveredSite(reporter); // take care of discovered site

            // doUpgrades returns true only if some document had core steps; only then is the
            // legacy graphics rebuild considered.
            if (doUpgrades(false, upgradeDocs))
                SetRebuildLegacyGraphicsFlag.performRebuildIfNecessary();
            // Reached only on success; the finally block cancels the executor on every path.
            uCtx.executorShutdown();
        } catch (UpgradeException | UpgradeCancelledException e) {
            // Upgrade and cancellation exceptions pass through without a fault log; other
            // exceptions are logged first and then rethrown unchanged.
            throw e;
        } catch (Exception e) {
            CJProduct.logFault("Error during upgrade: ", e);
            throw e;
        } finally {
            // The flag is reset and the executor cancelled before uCtx is cleared, since
            // getUpgradeContext throws once it is null.
            SetRebuildLegacyGraphicsFlag.resetFlag();
            uCtx.executorCancel();
            uCtx = null;
        }
    }

    /**
     * Sums db and core steps over all documents, e.g. two documents with 3+5 and 0+2 steps give
     * 10.
     */
    private static int countStepsInUpgradeDocuments(List<UpgradeDocument> upgradeDocs) {
        int numSteps = 0;
        for (UpgradeDocument doc : upgradeDocs) {
            numSteps += doc.dbStepList.size() + doc.coreStepList.size();
        }
        return numSteps;
    }

    /**
     * One parsed upgrade XML file. dbStepList comes from the root's 'db' child, or is empty
     * without one; coreStepList is built from the root itself with the name 'db' passed to
     * createStepList.
     */
    private static class UpgradeDocument {
        public Document doc;
        public String fromVersionStr;
        /**
         * For minor documents this is null outside a major transition and equals the from-version
         * inside one.
         */
        public String toVersionStr;
        /**
         * Set only by createMinorUpgradeDoc; passed to the reporter in beginVersionUpgrade.
         */
        public boolean isMinor;
        public StepList dbStepList;
        public StepList coreStepList;

        private UpgradeDocument(Document doc, String fromVersionStr, String toVersionStr) {
            this.doc = doc;
            this.fromVersionStr = fromVersionStr;
            this.toVersionStr = toVersionStr;
            Element stepElems = doc.getRootElement().getChild("db");
            if (stepElems != null) {
                dbStepList = ProcessorFactory.createStepList(stepElems, null);
            } else {
                dbStepList = new StepList();
            }
            coreStepList = ProcessorFactory.createStepList(doc.getRootElement(), new String[]{"db"});
        }

        public static UpgradeDocument createMajorUpgradeDoc(Document doc, String fromVersionStr, String toVersionStr) {
            return new UpgradeDocument(doc, fromVersionStr, toVersionStr);
        }

        public static UpgradeDocument createMinorUpgradeDoc(Document doc, String fromVersionStr, String toVersionStr) {
            UpgradeDocument result = new UpgradeDocument(doc, fromVersionStr, toVersionStr);
            result.isMinor = true;
            return result;
        }
    }

    /**
     * Builds the ordered chain from the stored version to the running revision and
     * database.subversion. Within a revision, minor files upgrade_srR_S_S+1.xml are taken while
     * they exist. Then the major file upgrade_srR_srR+1.xml, whose from-subversion must equal the
     * reached subversion, moves to revision R+1 at its to-subversion.
     */
    private static List<UpgradeDocument> getUpgradeDocuments(int fromVersion, int fromSubVersion, String fromVersionStr) throws IOException, JDOMException, UpgradeTransitionMissingException {
        int curVersion = fromVersion;
        int curSubVersion = fromSubVersion;
        String curVersionStr = fromVersionStr;
        String toVersionStr = null;

        int finalVersion = CJProduct.getServerRevision();
        int finalSubVersion = CJProduct.getIntProperty("database.subversion");
        List<UpgradeDocument> results = new ArrayList<UpgradeDocument>();

        // Loops until the revision matches and the subversion has reached the target; at the final
        // revision a subversion above the target also ends the loop.
        while (curVersion != finalVersion || curSubVersion < finalSubVersion) {
            File majorUpgradeFile = null;
            Document majorDoc = null;
            // The major file is parsed before this revision's minors so its from-subversion can be
            // checked once they run out, but it is added to the list after them.
            if (curVersion != finalVersion) {
                String majorUpgradeFilename = "upgrade_sr" + curVersion + "_sr" + (curVersion + 1) + ".xml";
                majorUpgradeFile = new File(upgradeXmlsDir, majorUpgradeFilename);
                if (!majorUpgradeFile.exists()) {
                    throw new UpgradeTransitionMissingException("Missing required upgrade file " + majorUpgradeFile.getName());
                }

                majorDoc = JDOMParse(majorUpgradeFile);
                toVersionStr = majorDoc.getRootElement().getAttributeValue("to-version");
            }

            // ProcessorFactory builds this revision's minor step lists under this package; it
            // switches to the next revision just before the major document is built.
            ProcessorFactory.setCodePackage("sr" + curVersion);
            while (true) {
                String minorUpgradeFilename = "upgrade_sr" + curVersion + "_" + curSubVersion + "_" + (curSubVersion + 1) + ".xml";
                File minorUpgradeFile = new File(upgradeXmlsDir, minorUpgradeFilename);
                if (!minorUpgradeFile.exists()) {
                    if (majorDoc != null) {
                        // Example: stored 20.2, with upgrade_sr20_2_3.xml and upgrade_sr20_3_4.xml
                        // present and upgrade_sr20_sr21.xml declaring from-subversion 4, adds both
                        // minors, then the major document, and continues at 21 with its
                        // to-subversion.
                        int requiredFromSubVersion = Integer.parseInt(majorDoc.getRootElement().getAttributeValue("from-subversion"));
                        if (curSubVersion != requiredFromSubVersion) {
                            throw new UpgradeTransitionMissingException("Upgrade file " + majorUpgradeFile.getName() +
                                    " requires version " + curVersion + "." + requiredFromSubVersion +
                                    " but current upgrade progress is at " + curVersion + "." + curSubVersion);
                        }

                        ProcessorFactory.setCodePackage("sr" + (curVersion + 1));
                        results.add(UpgradeDocument.createMajorUpgradeDoc(majorDoc, curVersionStr, toVersionStr));
                        curVersion++;
                        curVersionStr = toVersionStr;
                        curSubVersion = Integer.parseInt(majorDoc.getRootElement().getAttributeValue("to-subversion"));
                        break;
                    } else {
                        // At the final revision, running out of minor files before the target
                        // subversion is an error; e.g. stopping at 5 with a target of 7 throws.
                        if (curSubVersion != finalSubVersion) {
                            throw new UpgradeTransitionMissingException("Missing upgrade files to go from " + curVersion + "." + curSubVersion + " to " + finalVersion + "." + finalSubVersion);
                        }

                        break;
                    }
                }

                Document doc = JDOMParse(minorUpgradeFile);
                // Minor documents show the current version at both ends when a major transition is
                // pending, and no end version otherwise.
                results.add(UpgradeDocument.createMinorUpgradeDoc(doc, curVersionStr, (majorDoc == null) ? null : curVersionStr));
                curSubVersion++;
            }

        }

        return results;
    }

    /**
     * Runs one pass, db or core steps, over all documents in chain order, wrapping each non-empty
     * list in begin and end reporter calls. Empty lists get no reporter call. Returns whether any
     * list was run.
     */
    private static boolean doUpgrades(boolean forDb, List<UpgradeDocument> upgradeDocs) throws Exception {
        boolean foundSteps = false;
        for (UpgradeDocument doc : upgradeDocs) {
            StepList stepList = forDb ? doc.dbStepList : doc.coreStepList;
            if (!stepList.isEmpty()) {
                foundSteps = true;
                getUpgradeContext().getReporter().beginVersionUpgrade(forDb, doc.isMinor, doc.fromVersionStr, doc.toVersionStr);
                stepList.execute();
                // Skipped if execute throws; the exception leaves the pass at once and later
                // documents are not run.
                getUpgradeContext().getReporter().endVersionUpgrade();
            }
        }
        return foundSteps;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////  below this comment is code useful for doing optimization improvements

    private static final Map<Object, TimingInfo> timingMap = new LinkedHashMap<Object, TimingInfo>();

    /**
     * Per-object timing: the element position as line:column and the nanoseconds accumulated so
     * far.
     */
    private static class TimingInfo {
        public String lineColString;
        public long nanos;
    }

    /**
     * Receives status messages from the debug breakpoint helpers.
     */
    public interface BreakpointListener {
        public void message(String msg);
    }

    /**
     * Used in doing optimiztions, method to track which objects get hit on which line column information.
     * You will also need to construct the object with the Element informatin and managing flow.
     *
     * @param obj the object to be registered for timing
     * @param el  the element on which the timing object is based
     */
    public static void registerObject(Object obj, Element el) {
        // The element must come from a document parsed by JDOMParse, since only those are
        // LocationTrackingDocument instances and the cast fails otherwise.
        TimingInfo info = new TimingInfo();
        info.lineColString = ((LocationTrackingDocument) el.getDocument()).getElementLocation(el);
        timingMap.put(obj, info);
    }

    /**
     * Used in doing optimization, a method to track timing for the various steps against a Map.
     *
     * @param obj         the object registered.
     * @param timeToAdd the time measurement of the step
     */
    public static void updateTimingFor(Object obj, long timeToAdd) {
        // Accumulates only under detail tracing; the object must have been registered through
        // registerObject first.
        if (trace.detail) {
            // Synchronized on the map so concurrent callers do not lose each other's additions.
            synchronized (timingMap) {
                TimingInfo info = timingMap.get(obj);
                info.nanos += timeToAdd;
            }
        }
    }

    /**
     * Used in doing optimization, a method to print out trace prints for all the timing.  Stored in a Map.
     * This method also cleans the Map.
     */
    public static void printAndResetTimingInfo() {
        if (trace.detail) {
            // Entries are copied to a list so the map can be changed during the walk, which runs
            // from the last registered entry back to the first.
            List<Map.Entry<Object, TimingInfo>> entries = new ArrayList<Map.Entry<Object, TimingInfo>>(timingMap.entrySet());
            ListIterator<Map.Entry<Object, TimingInfo>> it = entries.listIterator(entries.size());
            while (it.hasPrevious()) {
                Map.Entry<Object, TimingInfo> entry = it.previous();
                TimingInfo info = entry.getValue();

                long millis = TimeUnit.MILLISECONDS.convert(info.nanos, TimeUnit.NANOSECONDS);
                // Entries under one whole millisecond are neither printed nor removed; e.g.
                // 999,999 ns converts to 0 ms and stays in the map to keep accumulating.
                if (millis > 0) {
                    trace.info(entry.getKey().getClass().getName() + " (file loc: " + info.lineColString + ") took " + millis + " ms");
                    timingMap.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Parses an upgrade XML file with Xerces into a LocationTrackingDocument that records, for
     * each element, the parser's line:column at the time the element was created, along with the
     * source file.
     */
    private static Document JDOMParse(File xmlFile) throws JDOMException, IOException {
        InputStream is = null;
        try {
            is = CJIoUtils.getStreamFromFile(xmlFile);

            // Builder that remembers its last content handler so element locations can be recorded.
            class MySAXBuilder extends SAXBuilder {
                /**
                 * Kept so the factory can ask the handler of the running parse for its Locator
                 * while elements are being built.
                 */
                SAXHandler lastHandler;

                MySAXBuilder(String s) {
                    super(s);
                }

                @Override
                protected SAXHandler createContentHandler() {
                    lastHandler = super.createContentHandler();
                    return lastHandler;
                }
            }

            // The SAX parser class is named by string and loaded by SAXBuilder when build runs.
            final MySAXBuilder builder = new MySAXBuilder("org.apache.xerces.parsers.SAXParser");

            builder.setFactory(new DefaultJDOMFactory() {
                // The document created for the running parse; each later element's position is
                // added to it.
                private LocationTrackingDocument lastDocument;

                @Override
                public Document document(Element element, DocType docType) {
                    lastDocument = new LocationTrackingDocument(element, docType);
                    lastDocument.setSourceFile(xmlFile);
                    return lastDocument;
                }

                @Override
                public Document document(Element element) {
                    lastDocument = new LocationTrackingDocument(element);
                    lastDocument.setSourceFile(xmlFile);
                    return lastDocument;
                }

                @Override
                public Element element(String s, Namespace namespace) {
                    // Each element overload records the position the same way; the four differ
                    // only in the name and namespace arguments passed on.
                    Element elem = super.element(s, namespace);
                    lastDocument.putElementLocation(elem, getCurrentLocation());
                    return elem;
                }

                @Override
                public Element element(String s) {
                    Element elem = super.element(s);
                    lastDocument.putElementLocation(elem, getCurrentLocation());
                    return elem;
                }

                @Override
                public Element element(String s, String s1) {
                    Element elem = super.element(s, s1);
                    lastDocument.putElementLocation(elem, getCurrentLocation());
                    return elem;
                }

                @Override
                public Element element(String s, String s1, String s2) {
                    Element elem = super.element(s, s1, s2);
                    lastDocument.putElementLocation(elem, getCurrentLocation());
                    return elem;
                }

                private String getCurrentLocation() {
                    // The position is formatted as line:column, e.g. '12:7'.
                    Locator loc = builder.lastHandler.getDocumentLocator();
                    return loc.getLineNumber() + ":" + loc.getColumnNumber();
                }
            });

            return builder.build(is);
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Deletes every site flagged as discovered, first listing its tree to the reporter. A failing
     * listing is reported and ignored. A failing delete aborts with UpgradeFailedException. A
     * database error opening the session or reading the sites is only logged.
     */
    private static void purgeDiscoveredSite(UpgradeProgressReporter reporter) {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(1);
            List<CoreSiteNode> sites = CoreSiteNode.getAllSites(session);
            for (CoreSiteNode siteNode : sites) {
                if (siteNode.isDiscovered()) {
                    reporter.reportMessage("Deleting discovered site so upgrade can function correctly", Color.BLUE);

                    // Prints each node's display name indented four spaces per level, starting at
                    // four for the site itself.
                    TreeWalker reportWalker = new TreeWalker(true) {
                        int indent = 4;

                        @Override
                        @SuppressWarnings("deprecation")
                        protected void process(CoreNode node) throws Exception {
                            //skip events
                            if (node.isInCategory(1048576))
                                return;
                            StringBuilder buf = new StringBuilder();
                            //noinspection ForLoopReplaceableByForEach
                            for (int i = 0; i < indent; i++)
                                buf.append(' ');
                            buf.append(node.getDisplayName());
                            reporter.reportMessage(buf.toString(), Color.BLUE);
                            // indent is raised around the recursive walk and restored after it, so
                            // siblings share one level.
                            indent += 4;
                            walkChildrenList(node.getChildrenByCategory(4));
                            indent -= 4;
                        }
                    };
                    try {
                        reportWalker.start(siteNode);
                    } catch (TreeWalkerException e) {
                        if (trace.on)
                            trace.error("Error writing discovered tree info", e);
                        reporter.reportMessage("    Error writing discovered tree info, continuing upgrade", Color.RED);
                    }
                    try {
                        siteNode.delete();
                        // Each site is committed on its own right after its delete.
                        session.commit();
                    } catch (CoreDatabaseException e) {
                        throw new UpgradeFailedException("Error deleting discovered site", e);
                    }
                }
            }
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Unexpected Exception: ", e);
        } finally {
            // The session is closed on every path once it was opened.
            if (session != null)
                session.close();
        }
    }

    /**
     * Upgrades the core, event, trend and audit schemas in that order, while a helper thread posts
     * a progress message if the work is still running after the delay.
     */
    private static void upgradeDbSchema() {
        class ProgressThread extends Thread {
            private final String progressMsg;
            private final long delayTime;
            /**
             * volatile so the value written by the upgrading thread is seen by the sleeping
             * thread.
             */
            private volatile boolean stepComplete;

            ProgressThread(String msg, long delay) {
                progressMsg = msg;
                delayTime = delay;
                stepComplete = false;
            }

            public void run() {
                try {
                    Thread.sleep(delayTime);
                } catch (InterruptedException e) {
                    // snooze was interrupted
                }
                // Reached after an interrupt or after the full sleep; the message is posted only
                // if markComplete has not yet run.
                if (!stepComplete) {
                    getUpgradeContext().getReporter().reportMessage(progressMsg);
                }
            }

            public void markComplete() {
                stepComplete = true;
                // Interrupting ends the sleep early so the helper thread exits at once instead of
                // waiting out the delay.
                this.interrupt();
            }
        }

        // 10000 ms, so schema upgrades that finish within ten seconds produce no message.
        ProgressThread progressThread = new ProgressThread("Upgrading database design... This may take a while ...", 10000L);

        progressThread.start();
        try {
            CoreDatabaseServer.getCoreDB().upgradeDatabase();
            CoreDatabaseServer.getEventDB().upgradeDatabase();
            CoreDatabaseServer.getTrendDB().upgradeDatabase();
            CoreDatabaseServer.getAuditDB().upgradeDatabase();
        } catch (Exception e) {
            CJProduct.logFault("Error upgrading database schema", e);
            // Any failure is logged and rethrown as UpgradeFailedException; markComplete still
            // runs in the finally block.
            throw new UpgradeFailedException(e.getMessage(), e);
        } finally {
            progressThread.markComplete();
        }
    }

    /**
     * Do not create
     */
    private UpgradeUtility() {
    }

    /**
     * Non-null while debug breakpoints are enabled; upgrade threads wait on it and stepping or
     * disabling notifies it.
     */
    private static Object breakpointObject = null;
    /**
     * Listeners that enabled breakpoints; breakpoints stay on until the last one is removed.
     */
    private static final List<BreakpointListener> breakpointListeners = new ArrayList<BreakpointListener>(1);

    /**
     * Called by upgrade code at breakpoint positions: when breakpoints are enabled, it messages
     * all listeners and then waits on breakpointObject until a step or disable notifies it, or the
     * thread is interrupted.
     */
    static void blockOnBreakpoint() {
        if (breakpointObject != null) {
            try {
                synchronized (breakpointListeners) {
                    for (BreakpointListener listener : breakpointListeners) {
                        listener.message("breakpoint encountered -- upgrade halted");
                    }
                }
                synchronized (breakpointObject) {
                    breakpointObject.wait();
                }
            } catch (InterruptedException | NullPointerException ignored) {
                // breakpoint was cancelled
            }
        }
    }

    /**
     * Wakes every thread waiting in blockOnBreakpoint with notifyAll, then messages all listeners
     * that the upgrade resumed.
     */
    public static void DO_NOT_USE_stepDebugBreakpoint() {
        if (breakpointObject != null) {
            try {
                synchronized (breakpointObject) {
                    breakpointObject.notifyAll();
                }
                synchronized (breakpointListeners) {
                    for (BreakpointListener listener : breakpointListeners) {
                        listener.message("breakpoint step issued -- upgrade resumed");
                    }
                }
            } catch (NullPointerException ignored) {
                // breakpoint was cancelled
            }
        }
    }

    /**
     * Adds the listener; only the first enabler creates the breakpoint object, and later enablers
     * are told breakpoints were already on.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void DO_NOT_USE_enableDebugBreakpoints(BreakpointListener listener) {
        synchronized (breakpointListeners) {
            breakpointListeners.add(listener);
        }
        if (breakpointObject == null) {
            breakpointObject = new Object();
            listener.message("upgrade breakpoints enabled");
        } else {
            listener.message("upgrade breakpoints previously enabled by other users");
        }
    }

    /**
     * Removes the listener; once none remain, waiting threads are released and the breakpoint
     * object cleared so blockOnBreakpoint stops waiting.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void DO_NOT_USE_disableDebugBreakpoints(BreakpointListener listener) {
        synchronized (breakpointListeners) {
            breakpointListeners.remove(listener);
        }
        if (breakpointListeners.isEmpty()) {
            if (breakpointObject != null) {
                synchronized (breakpointObject) {
                    breakpointObject.notifyAll();
                }
                breakpointObject = null;
            }
            listener.message("upgrade breakpoints disabled");
        } else {
            listener.message("upgrade breakpoints not disabled -- other users active");
        }
    }
}
