/*
 * Exports the geo and net trees of a running system into a library, and builds a new system from
 * such a library; a library is either a zip ".autolib" or a file inside a directory. For export,
 * doWork opens the existing system and calls exportSystem, which copies the trees into proxy data
 * and then writes the network settings into an XML config file beside the library. For import,
 * doWork calls createNewSystem, opens the server, restoreCommonConfiguration, readPasteData,
 * restoreNetworkConfiguration, copyFilesIfNecessary and pasteNewSystem, in that order.
 * pasteNewSystem also runs the include elements listed in the same config file. The static fields
 * hold settings shared by every instance and by the console and Swing entry points, and progress
 * is routed to whichever GUI bar is current.
 */
package com.callazo.green.core.tools;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.IOStreamTap;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.CoreSettingsManager;
import com.callazo.green.core.pagebuilders.ViewInfoCache;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyException;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyBaseNode;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.core.proxy.ProxyDeviceNode;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.ProxyNetworkNode;
import com.callazo.green.core.proxy.ProxyObject;
import com.callazo.green.core.proxy.ProxySiteNode;
import com.callazo.green.core.proxy.ProxySystemSettings;
import com.callazo.green.core.proxy.ProxyTree;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryCreationException;
import com.callazo.green.core.proxy.library.LibraryException;
import com.callazo.green.core.proxy.library.ZipLibrary;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.core.xml.CoreXml;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Each instance is bound to one library path and keeps the proxy data read from or written to it.
 * exportSystem or readPasteData must run before the network-configuration methods, which throw
 * IllegalStateException while proxyData is still null.
 */
public class AutoBuilder {

    /*
     *   Private members
     */

    private static final CJTrace trace = new CJTrace(AutoBuilder.class);

    /**
     * The same entry name is selected when writing in exportSystem and when reading in
     * readPasteData, so a zip library written by one is found by the other.
     */
    private static final String DEFAULT_CLIPPING_NAME = "autobuilder";

    /**
     * The library path is also the base for the sibling config file and for relative include
     * paths, since both are derived from it.
     */
    private String libraryName;
    /**
     * When true the library is opened as a ZipLibrary; otherwise the path is handed to the proxy
     * manager as a plain File, and copyFilesIfNecessary may copy its directory. Callers set it
     * from a ".autolib" file name.
     */
    private boolean useZip;
    /**
     * Set only after ProxyManager.copy returns, so close commits the library only after a finished
     * export; a read-mode library or a failed export is closed without a commit.
     */
    private boolean haveExported;
    /**
     * Passed into the copy and paste contexts and into system creation; it may be null when no
     * feedback was set.
     */
    private LongOperationInteractionInterface feedback;
    /**
     * Open from exportSystem or readPasteData until close. It stays null in directory mode, which
     * pasteNewSystem checks before extracting components.
     */
    private ZipLibrary library;
    /**
     * Set by readPasteData and used by pasteNewSystem, which must therefore be called afterwards.
     */
    private PasteContext pasteContext;
    /**
     * Holds the proxies copied from the database or read from the library; the
     * network-configuration methods walk its net tree.
     */
    private ProxyHandle proxyData;

    /**
     * When non-null, readPasteData writes it into the library's system-settings proxy as the
     * device instance; restoreCommonConfiguration always leaves it non-null.
     */
    public static Integer serverDeviceInstanceNumber = null;
    /**
     * Same handling as the device instance number, applied as the event recipient of the
     * system-settings proxy.
     */
    public static Integer eventRecipientIdNumber = null;
    /**
     * Adds the latest-driver paste rule both to the main paste and to every sysfrag include.
     */
    public static boolean useLatestDrivers = false;
    /**
     * When true, pasteNewSystem clears all download tasks after the includes have been imported.
     */
    public static boolean clearDownloadList = false;

    // access to current progress feedback objects
    private static Frame gui;
    /**
     * The anonymous feedback built in doWork forwards to this object. doWork switches it to the
     * create, read and build bars in turn, so the steps of each phase move the matching bar.
     */
    private static LongOperationInteractionInterface currentGuiFeedback = null;

    /*
     *    Constructor
     */

    private AutoBuilder(String library, boolean useZip) {
        // Runs before the null check, so it is started even when construction then fails.
        ViewInfoCache.start();
        if (library == null)
            throw new NullPointerException();
        // On Windows the stored path is lowercased, so every path derived from it later (the
        // config file, the include base directory, the file deleted by exportSystem) uses the
        // lowercase form; other systems keep the case as given.
        if (CJProduct.isOsWindows())
            libraryName = library.toLowerCase();
        else
            libraryName = library;
        this.useZip = useZip;
    }

    /**
     * The only way to construct an instance, because the constructor is private.
     */
    public static AutoBuilder createInstance(String library, boolean useZip) {
        return new AutoBuilder(library, useZip);
    }

    public void setFeedback(LongOperationInteractionInterface feedback) {
        this.feedback = feedback;
    }

    /**
     * Closing here means an instance dropped without close still commits an exported library when
     * it is collected. Any exception from close is discarded by the finalizer thread.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /*
     *  Action Methods.  export systems, create new systems
     */

    public void close() throws LibraryException {

        // The commit runs only after a finished export, but the finally block always closes the
        // library and nulls the field. A failed commit therefore still releases the file, and a
        // second call finds nothing to do.
        try {
            if (library != null && haveExported)
                library.commit();
        } finally {
            if (library != null) {
                library.close();
                library = null;
            }
        }
    }

    /**
     * Used by doWork's finally block, which runs even after close has already succeeded; the
     * second call then does nothing. Failures are only traced when general tracing is enabled.
     */
    public void closeQuiet() {
        try {
            close();
        } catch (Exception ex) {
            if (trace.general) trace.error("Error closing library: ", ex);
        }
    }

    /**
     * Throws LibraryCreationException before any session is opened if an existing file at the path
     * cannot be removed. The network configuration is stored only after the copy has returned,
     * because any exception propagates before that call.
     */
    public void exportSystem() throws CoreDatabaseException, LibraryException, CopyException {

        // delete the old library file
        File libraryFile = new File(libraryName);
        // Removing the old file first means the new library never starts from a previous export's
        // content.
        if (libraryFile.exists()) {
            if (!libraryFile.delete())
                throw new LibraryCreationException("Cannot delete existing library file " + '"' + libraryName + '"');
        }

        // setup the CopyRules
        CopyRules rules = new CopyRules();
        // The autobuilder rule set is applied before the top-level nodes are added, so both calls
        // act on the same rules object.
        rules.applyAutobuilderRules();

        // get the root session to the Green database which -- we hope --
        // is running
        CoreDataSession session = null;

        try {
            session = CoreDataSession.open();

            // add top-level rules and open the library
            rules.addTopLevelNode(session.getExpectedNode("$geo"), "geo");
            rules.addTopLevelNode(session.getExpectedNode("$net"), "net");

            // setup the copy context to read the system
            CopyContext cc;

            if (useZip) {
                // In zip mode every component category is inserted into the selected entry before
                // the copy context is created over the open library.
                library = new ZipLibrary(libraryName, Library.AUTOLIB_TYPE, Library.WRITE_MODE);
                library.selectEntry(DEFAULT_CLIPPING_NAME);
                library.insertComponent(ComponentType.ALL_GRAPHICS, "");
                library.insertComponent(ComponentType.ALL_PROGRAMS, "");
                library.insertComponent(ComponentType.ALL_VIEWS, "");
                library.insertComponent(ComponentType.ALL_EXTRAS, "");
                library.insertComponent(ComponentType.ALL_REPORTS, "");
                cc = ProxyManager.createCopyContext(library, rules, null, feedback);
            } else
                cc = ProxyManager.createCopyContext(new File(libraryName), rules, null, feedback);

            // reads the proxy data
            proxyData = ProxyManager.copy(cc);
            haveExported = true;
        } finally {
            // The session is closed before the network settings are stored; storing reads
            // proxyData, not the database.
            if (session != null)
                session.close();
        }

        storeNetworkConfiguration();
    }

    /**
     * Acts only in directory mode, and only when the library's directory is not already directly
     * under the systems directory. For example, the library libs/plantA/plant.lib has libDir
     * libs/plantA; its parent libs is not the systems directory, so the whole directory is copied
     * to the system root of systemName, or of "plantA" when systemName is null.
     */
    public void copyFilesIfNecessary(String systemName) throws IOException {
        if (!useZip) {
            // copy the library directory to the systems directory.
            File libFile = new File(libraryName);
            File libDir = libFile.getParentFile();
            if (!libDir.getParentFile().equals(CJProductDirectories.getSystemsDir())) {
                if (systemName == null)
                    systemName = libDir.getName();
                File destDir = DatabaseProperties.getSystemRootDir(systemName);
                CJFileUtils.fileCopy(libDir, destDir, true, true);
            }
        }
    }

    /**
     * Must run before restoreNetworkConfiguration and pasteNewSystem. It builds the paste rules,
     * opens the library for reading, creates the paste context, and registers each top-level
     * ProxyTree. It then patches the system-settings proxy with any configured numbers.
     */
    public PasteContext readPasteData(ProxyConflict conflictReporter) throws LibraryException {

        PasteRules rules = new PasteRules();
        rules.applyAutoBuilderRules();

        // load proxy data
        if (useZip) {
            // The read-mode library is kept in the field because pasteNewSystem later extracts its
            // components and close releases it.
            library = new ZipLibrary(libraryName, Library.AUTOLIB_TYPE, Library.READ_MODE);
            library.selectEntry(DEFAULT_CLIPPING_NAME);
            pasteContext = ProxyManager.createPasteContext(library, rules, conflictReporter, feedback);
        } else
            pasteContext = ProxyManager.createPasteContext(new File(libraryName), rules, conflictReporter, feedback);

        proxyData = pasteContext.getProxyHandle();

        // set top-level rules
        Iterator it = proxyData.findExplictTopLevelProxies().iterator();
        while (it.hasNext()) {
            ProxyObject object = (ProxyObject) it.next();
            if (object instanceof ProxyTree)
                rules.addTopLevelProxy(object, null);
        }

        // check if we should reset parts of the system settings proxy
        if (serverDeviceInstanceNumber != null || eventRecipientIdNumber != null) {
            // findSystemSettings returns null when the library has no ProxySystemSettings
            // top-level proxy, and the setters below are then skipped.
            ProxySystemSettings pss = findSystemSettings(proxyData);
            if (pss != null && serverDeviceInstanceNumber != null) {
                // Values are written as decimal strings; the default 249999 set by
                // restoreCommonConfiguration becomes "249999".
                pss.setDeviceInstance(String.valueOf(serverDeviceInstanceNumber));
            }
            if (pss != null && eventRecipientIdNumber != null) {
                pss.setEventRecipient(String.valueOf(eventRecipientIdNumber));
            }
        }

        return pasteContext;
    }

    /**
     * Depends on readPasteData having set pasteContext. Steps: add the driver rule, open a session
     * for the user, extract zip components, create the proxies and commit, import includes,
     * optionally clear downloads, then commit again. The session is closed even when a step fails.
     */
    public void pasteNewSystem(UserSession us) throws CoreDatabaseException, LibraryException, PasteException {

        // check if we should use newer drivers
        if (useLatestDrivers) {
            // The rule is added at paste time, so a change to useLatestDrivers made after
            // readPasteData still takes effect.
            pasteContext.getRules().addRule(PasteRules.USE_LATEST_DRIVER);
        }

        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(us, 33);
            if (library != null)
                library.extractComponents(library.extractAndReconcileComponents());
            ProxyManager.create(pasteContext, session);
            // The pasted proxies are committed before importIncludes, which opens a separate
            // session for each include.
            session.commit();

            // import any includes
            importIncludes();

            // Should we clear the download list?
            if (clearDownloadList) {
                // The downloader is closed in its own finally block even when clearing fails, and
                // the commit below persists the cleared list.
                Downloader downloader = new Downloader(us);
                try {
                    downloader.clearAllTasks(session);
                }
                finally { downloader.close(); }
            }

            session.commit();
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Reads the library's config file and processes its child elements in document order:
     * coreInclude, libraryInclude and sysfragInclude. Relative paths are resolved against the
     * library's directory, and a missing file aborts with PasteException. Each include uses its
     * own session and commit, so a failure in a later include leaves earlier ones committed.
     */
    private void importIncludes()
            throws CoreDatabaseException, LibraryException, PasteException {

        List includeEls;
        Element libraryEl;
        File libraryConfigFile;
        Document libraryDoc;
        CoreDataSession session;
        CoreNode locationNode;

        // get the elements in the library config file
        libraryConfigFile = getLibraryConfigFile(this.libraryName);
        libraryDoc = loadConfigFile(libraryConfigFile);
        libraryEl = libraryDoc.getRootElement();
        includeEls = libraryEl.getChildren();

        // iterate through the elements
        Iterator it = includeEls.iterator();
        while (it.hasNext()) {
            Element el = (Element) it.next();
            boolean isCoreImport = false;
            boolean isLibraryImport = false;
            boolean isSysfragImport = false;
            String filePath = null;
            String clipping = null;
            String locationStr = null;
            // For all three include kinds the element's own trimmed text is the file path;
            // coreInclude takes an optional location child.
            if (el.getName().equals("coreInclude")) {
                isCoreImport = true;
                filePath = el.getTextTrim();
                locationStr = el.getChildTextTrim("location");
            } else if (el.getName().equals("libraryInclude")) {
                isLibraryImport = true;
                filePath = el.getTextTrim();
                clipping = el.getChildTextTrim("clipping");
                locationStr = el.getChildTextTrim("location");
            } else if (el.getName().equals("sysfragInclude")) {
                isSysfragImport = true;
                filePath = el.getTextTrim();
            }
            // Any other element name, such as networkConfig, leaves filePath null and is skipped.
            if (filePath == null)
                continue;
            File includeFile = new File(filePath);

            // Example: with the library libs/plantA/plant.autolib and the text extra/io.xml, the
            // file resolves to libs/plantA/extra/io.xml.
            if (!includeFile.isAbsolute())
                includeFile = new File(new File(this.libraryName).getParentFile(), filePath);

            if (!includeFile.exists()) {
                String msg = "File " + '"' + includeFile + '"' + " not found";
                throw new PasteException(msg);
            }

            // create the database session
            session = null;
            try {
                session = CoreDataSession.open(1);
                // see if the location string was set
                locationNode = null;

                // The location expression is evaluated from the session root; an invalid
                // expression throws CoreExpressionException, which the catch below rewraps.
                if (locationStr != null)
                    locationNode = session.getRoot().evalToNode(locationStr);
                // A coreInclude without a location is read into the session root.
                if (isCoreImport) {
                    // import the file
                    if (locationNode == null)
                        locationNode = session.getRoot();
                    try {
                        CoreXml.readXMLAlternateRoot(includeFile, session, locationNode);
                    }
                    catch (Exception ex) {
                        throw new PasteException("Errors parsing include file: " + '"' + includeFile + '"' + " " + ex.getMessage(), ex);
                    }
                } else if (isLibraryImport) {

                    // libraryImport must have clipping and location
                    if (clipping == null)
                        throw new PasteException("libraryInclude elements MUST have a <clipping> child");
                    if (locationNode == null)
                        throw new PasteException("libraryInclude elements MUST have a <location> child");
                    ZipLibrary library = null;
                    try {
                        // This local variable shadows the field, so the instance's main library
                        // stays open. The clipping is pasted under locationNode with default rules
                        // and no conflict reporter or feedback.
                        library = new ZipLibrary(includeFile.getPath(), Library.LIBRARY_TYPE, Library.READ_MODE);
                        library.selectEntry(clipping);
                        library.extractComponents(library.extractAndReconcileComponents());
                        PasteContext pc = ProxyManager.createPasteContext(library, new PasteRules(), null, null);
                        ProxyManager.create(pc, locationNode);
                    } finally {
                        if (library != null)
                            library.close();
                    }
                } else if (isSysfragImport) {
                    ZipLibrary library = null;
                    try {
                        // Each fragment listed in the entry is looked up by id in the pasted proxy
                        // data, and its destination is evaluated from the fragment's path. Every
                        // fragment is registered as a top-level proxy, and a single create call
                        // then pastes them all.
                        library = new ZipLibrary(includeFile.getPath(), Library.SYSFRAG_TYPE, Library.READ_MODE);
                        // all sysfrags have the clipping name "sysfrag"
                        ZipLibrary.Entry sysfragEntry = library.selectEntry("sysfrag");
                        library.extractComponents(library.extractAndReconcileComponents());
                        PasteRules rules = new PasteRules();
                        // the standing rules plus some extra rules
                        if (useLatestDrivers) {
                            rules.addRule(PasteRules.USE_LATEST_DRIVER);
                        }
                        rules.addRule(PasteRules.EVENT_CATEGORIES);
                        rules.addRule(PasteRules.CONNECTION_ADDIFNEW);
                        rules.addRule(PasteRules.SCHEDULE_CATEGORIES);
                        rules.addRule(PasteRules.SCHEDCAT_ADDIFNEW);
                        rules.addRule(PasteRules.SOURCETREE_ADDIFNEW);
                        PasteContext pc = ProxyManager.createPasteContext(library, rules, null, null);
                        // paste each fragment one by one
                        for (Iterator fragIter = sysfragEntry.getFragments().iterator(); fragIter.hasNext();) {
                            ZipLibrary.FragmentInfo fragmentInfo = (ZipLibrary.FragmentInfo) fragIter.next();
                            ProxyObject po = pc.getProxyHandle().findProxyWithId(fragmentInfo.id);
                            // A missing id aborts this include before create runs, so none of its
                            // fragments are pasted.
                            if (po == null)
                                throw new PasteException("Invalid clipping: missing fragment with id " + fragmentInfo.id + " in structure.");
                            CoreNode destNode = session.getRoot().evalToNode(fragmentInfo.path);
                            rules.addTopLevelProxy(po, destNode);
                        }
                        ProxyManager.create(pc, session);
                    } finally {
                        if (library != null)
                            library.close();
                    }
                }
                // Each include is committed on its own before the next one opens a new session.
                session.commit();
            } catch (CoreExpressionException ex) {
                throw new CoreDatabaseException(ex.getMessage(), ex);
            } finally {
                if (session != null)
                    session.close();
            }
        }
    }

    /**
     * Database info comes from the properties file when one is given and from the type otherwise.
     * The new system is built from renewdb.xml in the XML files directory. When makeDefault is
     * set, the system name is saved as the default system.
     */
    public void createNewSystem(String systemName, String dbType, String dbPropName, boolean makeDefault) throws CoreDatabaseException {

        // create the new database
        File dbPropFile = dbPropName == null ? null : new File(dbPropName);
        DBInfo.Set dbSet = createDBInfo(dbType, dbPropFile);
        CoreDatabaseServer.createSystem(systemName, new File(CJProductDirectories.getXmlfilesDir(), "renewdb.xml"), true, dbSet, feedback);

        if (makeDefault)
            CoreSettingsManager.setAndSaveSystemStringQuietly(systemName);

    }

    /**
     * Runs the same sequence as doWork's import mode without restoreCommonConfiguration or a
     * conflict reporter. dbPropFile must be non-null because its absolute path is taken. The IP
     * network check is disabled only for the duration of the call, and any failure is logged
     * before it is rethrown.
     */
    public static void createSystemForUnitTest(String systemName, File libraryFile, String dbType, File dbPropFile,
                                               LongOperationInteractionInterface feedback) throws
            CoreDatabaseException, LibraryException, IOException, PasteException {

        AutoBuilder builder = AutoBuilder.createInstance(libraryFile.getAbsolutePath(), libraryFile.getName().endsWith(".autolib"));

        try {
            ProxyDeviceNode.disableIPNetworkCheck = true;
            builder.setFeedback(feedback);
            builder.createNewSystem(systemName, dbType, dbPropFile.getAbsolutePath(), false);
            CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
            // Setting this static flag affects the paste rules of this build and of any later
            // build in the same JVM, because it is not reset here.
            useLatestDrivers = true;
            builder.readPasteData(null);
            builder.restoreNetworkConfiguration();
            builder.copyFilesIfNecessary(systemName);
            // An empty anonymous subclass supplies a root-operator session for the paste.
            builder.pasteNewSystem(new UserSession(Operator.getRootOperator(), "test") {
            });
            CoreDataSession.getRootSession().commitRootToDB();
        } catch (Throwable ex) {
            logFailure("Failed to build system " + systemName + " from " + libraryFile, ex);
            throw ex;
        } finally {
            ProxyDeviceNode.disableIPNetworkCheck = false;
            CoreDatabaseServer.close();
            builder.close();
        }
    }

    /**
     * Writes the message and stack trace to the autobuilder file log and to stderr. A null
     * exception is replaced by a new Throwable, so the stack of the call site is printed instead.
     * If the log cannot be opened, a warning goes to stderr and the stderr output still follows.
     */
    private static void logFailure(String msg, Throwable excep) {
        String stack = CJIO.traceToString(excep == null ? new Throwable() : excep);

        try {
            FileLogger faultLog = FileLogger.getLogger(FileLogger.AUTOBUILDER);
            faultLog.println(new Date() + " " + msg);
            faultLog.println(stack);
        }
        catch (IOException ex) {
            System.err.println("\nSYSTEM WARNING - Cannot log fault:" + ex.getMessage() + "\n");
        }
        System.err.println(new Date() + " " + msg);
        System.err.println(stack);
    }

    /**
     * A properties file takes precedence over the type name; the type is used only when no file is
     * given.
     */
    private static DBInfo.Set createDBInfo(String dbType, File dbPropFile) throws CoreDatabaseException {
        if (dbPropFile != null) {
            return DatabaseProperties.getDBInfoSet(dbPropFile);
        } else {
            return DatabaseProperties.createDBInfoSet(dbType);
        }
    }

    /*
     *   Methods for saving and restoring configuration data
     */

    public static void storeCommonConfiguration() {

        // get the elements in the config document
        File commonConfigFile = getCommonConfigFile();
        // Loads the common file, or starts a new empty root, and writes the whole document back.
        // The two flags are always written, while the numbers are written only when set.
        Document commonDoc = loadConfigFile(commonConfigFile);
        Element commonEl = commonDoc.getRootElement();

        // update the parameter elements
        updateElementData(commonEl, "useLatestDrivers", useLatestDrivers);
        updateElementData(commonEl, "clearDownloadList", clearDownloadList);
        if (serverDeviceInstanceNumber != null)
            updateElementData(commonEl, "serverDeviceId", String.valueOf(serverDeviceInstanceNumber));
        if (eventRecipientIdNumber != null)
            updateElementData(commonEl, "eventRecipientId", String.valueOf(eventRecipientIdNumber));

        // write the data to the config file
        saveConfigFile(commonConfigFile, commonDoc);
    }

    /**
     * Does nothing when the proxy data has no network tree, and returns silently when an existing
     * config file is read-only, so an export still succeeds. Other children of the root, such as
     * include elements, are kept.
     */
    public void storeNetworkConfiguration() {
        if (proxyData == null)
            throw new IllegalStateException("Have not read data yet.");
        ProxyObject netTree = findNetTree(proxyData);
        if (netTree != null) {
            File libraryConfigFile = getLibraryConfigFile(this.libraryName);
            if(libraryConfigFile.exists() && !libraryConfigFile.canWrite())
                return;
            Document libraryDoc = loadConfigFile(libraryConfigFile);
            Element configEl = getOrCreateChild(libraryDoc.getRootElement(), "networkConfig");

            // clear the content and store the network tree
            configEl.getContent().clear();
            configurationHelper(true, configEl, netTree);

            saveConfigFile(libraryConfigFile, libraryDoc);
        }
    }

    /**
     * A non-numeric serverDeviceId or eventRecipientId makes Integer.parseInt throw
     * NumberFormatException, which doWork reports as an import error.
     */
    public static void restoreCommonConfiguration() {

        // read the common config file
        File commonConfigFile = getCommonConfigFile();
        Document commonDoc = loadConfigFile(commonConfigFile);
        Element commonEl = commonDoc.getRootElement();

        // Tracing the cases: with -uselatestdrivers the result is true regardless of the file;
        // without it, a missing element gives true, the text "false" gives false, and any other
        // text, for example "yes", also gives false.
        useLatestDrivers = useLatestDrivers || getElementData(commonEl, "useLatestDrivers", true);
        clearDownloadList = getElementData(commonEl, "clearDownloadList", false);
        String serverDevInstStr = getElementData(commonEl, "serverDeviceId", null);
        // Both numbers fall back to 249999 when absent, so after this call they are non-null and
        // readPasteData always patches the system settings.
        if (serverDevInstStr != null)
            serverDeviceInstanceNumber = Integer.parseInt(serverDevInstStr);
        else
            serverDeviceInstanceNumber = 249999;
        String eventRcptIdStr = getElementData(commonEl, "eventRecipientId", null);
        if (eventRcptIdStr != null)
            eventRecipientIdNumber = Integer.parseInt(eventRcptIdStr);
        else
            eventRecipientIdNumber = 249999;
    }

    /**
     * Only reads the config file and never saves it. If the networkConfig element is absent, an
     * empty one is created in memory; lookups with store false then find nothing, and the proxies
     * keep their library values.
     */
    public void restoreNetworkConfiguration() {
        if (proxyData == null)
            throw new IllegalStateException("Have not read data yet.");
        ProxyObject netTree = findNetTree(proxyData);
        if (netTree != null) {
            File libraryConfigFile = getLibraryConfigFile(this.libraryName);
            Document libraryDoc = loadConfigFile(libraryConfigFile);
            Element configEl = getOrCreateChild(libraryDoc.getRootElement(), "networkConfig");
            configurationHelper(false, configEl, netTree);
        }
    }

    /*
    *   methods for locating special nodes
     */

    private static ProxySystemSettings findSystemSettings(ProxyHandle handle) {
        // Returns the first top-level proxy of that type, or null when there is none.
        List proxies = handle.findExplictTopLevelProxies();
        for(Iterator it  = proxies.iterator(); it.hasNext();) {
            ProxyObject proxy = (ProxyObject) it.next();
            if(proxy instanceof ProxySystemSettings)
                return (ProxySystemSettings) proxy;
        }
        return null;
    }

    /**
     * Returns the first matching top-level tree, so only one network tree is stored or restored.
     */
    private static ProxyObject findNetTree(ProxyHandle handle) {
        List proxies = handle.findExplictTopLevelProxies();
        for(Iterator it  = proxies.iterator(); it.hasNext();) {
            ProxyObject proxy = (ProxyObject) it.next();
            // tree type 2 is the network tree
            if(proxy instanceof ProxyTree && proxy.getTreeType() == 2)
                return proxy;
        }
        return null;
    }

    /*
     *   Private methods for saving and restoring configuration information
     */

    private static void configurationHelper(boolean store, Element cfgEl, ProxyObject proxy) {
        // Walks the proxy tree recursively. A ProxyTree passes its own element to its children,
        // while a site, network or device node gets its own element, under which its children
        // nest: networkConfig > site > network > device. Other base nodes keep their parent's
        // element. When restoring and an element is not found, the helper returns null, and every
        // descendant then gets null, which skips that whole subtree.
        Element childCfgEl = cfgEl;
        List children = null;
        if (proxy instanceof ProxyTree) {
            children = ((ProxyTree) proxy).getChildren();
        } else if (proxy instanceof ProxyBaseNode) {
            children = ((ProxyBaseNode) proxy).getChildren();

            // update the parameters
            if (proxy instanceof ProxySiteNode) {
                childCfgEl = siteConfigurationHelper(store, cfgEl, (ProxySiteNode) proxy);
            } else if (proxy instanceof ProxyNetworkNode) {
                childCfgEl = networkConfigurationHelper(store, cfgEl, (ProxyNetworkNode) proxy);
            } else if (proxy instanceof ProxyDeviceNode) {
                childCfgEl = deviceConfigurationHelper(store, cfgEl, (ProxyDeviceNode) proxy);
            }
        }

        // iterate through children
        if (children != null) {
            for (Iterator it = children.iterator(); it.hasNext();)
                configurationHelper(store, childCfgEl, (ProxyObject) it.next());
        }
    }

    private static Element siteConfigurationHelper(boolean store, Element cfgEl, ProxySiteNode proxySite) {
        Element siteEl, siteNumEl;
        // The site element is matched by trimmed text equal to the ref name. Storing creates it
        // when missing; restoring returns null when missing.
        siteEl = getChildByText(cfgEl, "site", proxySite.getRefName(), store);
        siteNumEl = getChild(siteEl, "siteNumber", store);
        if (store) {
            String siteNumStr = String.valueOf(proxySite.getSiteNumber());
            siteNumEl.setText(siteNumStr);
        } else if (siteNumEl != null) {
            String numStr = siteNumEl.getTextTrim();
            try {
                proxySite.setSiteNumber(Integer.parseInt(numStr));
            } catch (NumberFormatException ex) {
                // ignore
            }
        }
        return siteEl;
    }

    private static Element networkConfigurationHelper(boolean store, Element cfgEl, ProxyNetworkNode proxyNet) {
        Element networkEl, netNumEl;
        networkEl = getChildByText(cfgEl, "network", proxyNet.getRefName(), store);
        // CM networks store and restore no networkNumber, but still get a network element so their
        // children nest under it.
        if (!proxyNet.isCMnet()) {
            netNumEl = getChild(networkEl, "networkNumber", store);
            if (store) {
                String netNumStr = String.valueOf(proxyNet.getNetworkNumber());
                netNumEl.setText(netNumStr);
            } else if (netNumEl != null) {
                String numStr = netNumEl.getTextTrim();
                try {
                    proxyNet.setNetworkNumber(Integer.parseInt(numStr));
                } catch (NumberFormatException ex) {
                    // ignore
                }
            }
        }
        return networkEl;
    }

    /**
     * Storing writes the device number and definition. An IP router also gets either a
     * moduleNumber or an address set (mac, subnet, gateway, autoBBMD, optional nat address); any
     * other device gets only a mac address. Restoring reads the same children back and leaves the
     * proxy's value in place for any child that is missing.
     */
    private static Element deviceConfigurationHelper(boolean store, Element cfgEl, ProxyDeviceNode proxyDev) {
        Element deviceEl, devNumEl, defnEl;
        deviceEl = getChildByText(cfgEl, "device", proxyDev.getRefName(), store);
        devNumEl = getChild(deviceEl, "deviceNumber", store);
        if (store) {
            devNumEl.setText(String.valueOf(proxyDev.getDeviceNumber()));
            if (proxyDev.isIPRouter()) {
                String modNum = proxyDev.getModuleNumber();
                if (modNum != null) {
                    Element modNumEl = getChild(deviceEl, "moduleNumber", store);
                    modNumEl.setText(modNum);
                } else {
                    String macAddr = proxyDev.getMacAddress();
                    String subnetAddr = proxyDev.getSubnetAddress();
                    String gatewayAddr = proxyDev.getGatewayAddress();
                    boolean autoBBMD = proxyDev.getUseAutomaticBBMD();
                    String natAddress = proxyDev.getNatAddress();
                    Element macAddrEl, subAddrEl, gateAddrEl, autoEl;
                    macAddrEl = getChild(deviceEl, "macAddress", store);
                    macAddrEl.setText(macAddr);
                    subAddrEl = getChild(deviceEl, "subnetAddress", store);
                    subAddrEl.setText(subnetAddr);
                    gateAddrEl = getChild(deviceEl, "gatewayAddress", store);
                    gateAddrEl.setText(gatewayAddr);
                    autoEl = getChild(deviceEl, "autoBBMD", store);
                    autoEl.setText(String.valueOf(autoBBMD));
                    if (natAddress != null) {
                        Element natAddrEl = getChild(deviceEl, "natAddress", store);
                        natAddrEl.setText(natAddress);
                    }
                }
            } else {
                Element macAddrEl = getChild(deviceEl, "macAddress", store);
                macAddrEl.setText(proxyDev.getMacAddress());
            }
            defnEl = getChild(deviceEl, "definition", store);
            defnEl.setText(proxyDev.getDefinition());
        } else {
            if (devNumEl != null) {
                String devNum = devNumEl.getTextTrim();
                try {
                    proxyDev.setDeviceNumber(Integer.parseInt(devNum));
                } catch (NumberFormatException ex) {
                    // ignore
                }
            }
            if (proxyDev.isIPRouter()) {
                // find out if the router settings are modNum or ip
                Element modNumEl = getChild(deviceEl, "moduleNumber", store);
                // The module-number form clears all address settings and turns automatic BBMD off.
                if (modNumEl != null) {
                    proxyDev.setModuleNumber(modNumEl.getTextTrim());
                    proxyDev.setMacAddress(null);
                    proxyDev.setSubnetAddress(null);
                    proxyDev.setGatewayAddress(null);
                    proxyDev.setUseAutomaticBBMD(false);
                    proxyDev.setNatAddress(null);
                }
                // When both forms are present, this branch runs second and sets the module number
                // back to null, so the address form wins.
                Element macAddrEl = getChild(deviceEl, "macAddress", store);
                if (macAddrEl != null) {
                    Element subAddrEl = getChild(deviceEl, "subnetAddress", store);
                    Element gateAddrEl = getChild(deviceEl, "gatewayAddress", store);
                    Element autoEl = getChild(deviceEl, "autoBBMD", store);
                    Element natAddressEl = getChild(deviceEl, "natAddress", store);
                    proxyDev.setModuleNumber(null);
                    proxyDev.setMacAddress(macAddrEl.getTextTrim());
                    if (subAddrEl != null)
                        proxyDev.setSubnetAddress(subAddrEl.getTextTrim());
                    if (gateAddrEl != null)
                        proxyDev.setGatewayAddress(gateAddrEl.getTextTrim());
                    if (autoEl != null)
                        proxyDev.setUseAutomaticBBMD(Boolean.parseBoolean(autoEl.getTextTrim()));
                    if (natAddressEl != null)
                        proxyDev.setNatAddress(natAddressEl.getTextTrim());
                }
            } else {
                Element macAddrEl = getChild(deviceEl, "macAddress", store);
                if (macAddrEl != null)
                    proxyDev.setMacAddress(macAddrEl.getTextTrim());
            }
            defnEl = getChild(deviceEl, "definition", store);
            if (defnEl != null)
                proxyDev.setDefinition(defnEl.getTextTrim());
        }
        return deviceEl;
    }

    /**
     * A single file in the user's home directory, shared by every library.
     */
    private static File getCommonConfigFile() {
        return new File(System.getProperty("user.home"), "autobuilder.config");
    }

    /**
     * Replaces the text after the last dot of the file name with "config": plant.autolib becomes
     * plant.config, and a name without a dot, such as plant, becomes plantconfig. Only the last
     * path segment is examined, so dots in directory names do not matter. A path with no parent
     * resolves against the working directory.
     */
    public static File getLibraryConfigFile(String library) {
        File configFile;
        File libraryFile = new File(library);
        String fileName = libraryFile.getName();
        int idx = fileName.lastIndexOf('.');
        if (idx != -1) {
            fileName = fileName.substring(0, idx + 1);
        }
        fileName = fileName + "config";
        configFile = new File(libraryFile.getParent(), fileName);
        return configFile;
    }

    /**
     * A missing file, or a file whose root is not autobuilderConfig, yields a new empty document;
     * a later save then replaces that file. Parse errors are thrown as CJRuntimeException. The
     * parser is non-validating, and external entities and external DTDs are turned off before
     * parsing.
     */
    private static Document loadConfigFile(File cfgFile) {
        Document doc;
        Element root;
        if (cfgFile.exists()) {
            try {
                SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser", false);
                // do not resolve external entities or DTDs
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                builder.setIgnoringElementContentWhitespace(true);
                doc = builder.build(cfgFile);
                root = doc.getRootElement();
                if (root.getName().equals("autobuilderConfig"))
                    return doc;
            } catch (Exception e) {
                e.printStackTrace();
                throw new CJRuntimeException("Error parsing config file: " + e.getMessage(), e);
            }
        }
        root = new Element("autobuilderConfig");
        root.setText(null);
        doc = new Document(root);
        return doc;
    }

    /**
     * Writes compact XML with a three-space indent and normalized text. A failed write gives
     * callers such as storeNetworkConfiguration no signal.
     */
    private static void saveConfigFile(File cfgFile, Document doc) {
        Format fmt = Format.getCompactFormat();
        fmt.setIndent("   ");
        fmt.setTextMode(Format.TextMode.NORMALIZE);
        XMLOutputter outputter = new XMLOutputter(fmt);
        FileOutputStream cfgFos = null;
        try {
            cfgFos = new FileOutputStream(cfgFile);
            outputter.output(doc, cfgFos);
        } catch (Exception e) {
            // write errors are ignored
        } finally {
            IOUtils.closeQuietly(cfgFos);
        }
    }

    /**
     * Returns the first child with that name whose trimmed text equals textValue, or appends one
     * when creation is requested. A null parent gives null, so restore passes cleanly through
     * missing branches.
     */
    private static Element getChildByText(Element parent, String xmlName, String textValue, boolean createIfNotFound) {
        if (parent == null)
            return null;
        Element childEl;
        List children = parent.getChildren(xmlName);
        for (Iterator it = children.iterator(); it.hasNext();) {
            childEl = (Element) it.next();
            if (childEl.getTextTrim().equals(textValue))
                return childEl;
        }
        if (createIfNotFound) {
            return JDomHelper.addChildWithText(parent, xmlName, textValue);
        }
        return null;
    }

    /**
     * Same null-tolerant contract as getChildByText, matching by name only and returning the first
     * child found.
     */
    private static Element getChild(Element parent, String xmlName, boolean createIfNotFound) {
        if (parent == null)
            return null;
        Element child = parent.getChild(xmlName);
        if (child == null && createIfNotFound) {
            child = JDomHelper.addChild(parent, xmlName);
        }
        return child;
    }

    /**
     * Has no null check, so parent must exist; callers pass a document root or the networkConfig
     * element.
     */
    private static Element getOrCreateChild(Element parent, String xmlName) {
        Element child = parent.getChild(xmlName);
        if (child == null) {
            child = JDomHelper.addChild(parent, xmlName);
        }
        return child;
    }

    /**
     * Returns true only when the trimmed existing text differed and was replaced.
     */
    private static boolean updateElementData(Element parent, String xmlName, String text) {
        Element child = getOrCreateChild(parent, xmlName);
        if (!child.getTextTrim().equals(text)) {
            child.setText(text);
            return true;
        }
        return false;
    }

    private static boolean updateElementData(Element parent, String xmlName, boolean text) {
        return updateElementData(parent, xmlName, String.valueOf(text));
    }

    /**
     * Returns the trimmed text of the first child, or defVal when the child is absent.
     */
    private static String getElementData(Element parent, String xmlName, String defVal) {
        Element child = parent.getChild(xmlName);
        return child == null ? defVal : child.getTextTrim();
    }

    private static boolean getElementData(Element parent, String xmlName, boolean defVal) {
        Element child = parent.getChild(xmlName);
        // Boolean.valueOf yields true only for "true", ignoring case, so any other text reads as
        // false rather than as the default.
        return child == null ? defVal : Boolean.valueOf(child.getTextTrim()).booleanValue();
    }

    /**
     * The exit code reflects doWork's result: normal on success, problem otherwise.
     */
    public static void main(String[] args) throws Exception {
        CoreApp.initCJProduct();
        if (doWork(args))
            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
        else
            CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_PROBLEM_NOW);
    }

    /**
     * Every unknown option is reported before returning false; then the required and existence
     * checks run, all of them reported before returning. Example: "-system:Plant1
     * -autolib:libs/plant.autolib -makedefault" selects import mode in zip mode and makes Plant1
     * the default system.
     */
    public static boolean doWork(String[] args) {
        final String EXPORT_OPTION = "-export";
        final String SYSTEM_OPTION = "-system:";
        final String LIBRARY_OPTION = "-autolib:";
        final String DEFAULT_OPTION = "-makedefault";
        final String DBPROP_OPTION = "-dbprop:";
        final String DBTYPE_OPTION = "-dbtype:";
        final String USE_LATEST_OPTION = "-uselatestdrivers";

        boolean hasError = false;
        boolean exportSystem = false;
        String systemName = null;
        File library = null;
        boolean makeDefault = false;
        File dbProp = null;
        // Used as the database type unless -dbtype: overrides it.
        String dbType = CoreDatabaseServer.getTurnkeyDatabaseType();

        // Read the command line arguments
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals(EXPORT_OPTION))
                exportSystem = true;
            else if (arg.startsWith(SYSTEM_OPTION))
                systemName = arg.substring(SYSTEM_OPTION.length());
            else if (arg.startsWith(LIBRARY_OPTION))
                library = new File(arg.substring(LIBRARY_OPTION.length()));
            else if (arg.equals(DEFAULT_OPTION))
                makeDefault = true;
            else if (arg.startsWith(DBPROP_OPTION))
                dbProp = new File(arg.substring(DBPROP_OPTION.length()));
            else if (arg.startsWith(DBTYPE_OPTION))
                dbType = arg.substring(DBTYPE_OPTION.length());
            else if (arg.equals(USE_LATEST_OPTION))
                useLatestDrivers = true;
            else {
                reportError("Unknown option: " + arg);
                hasError = true;
            }
        }
        if (hasError)
            return false;

        // check for required options
        if (systemName == null) {
            reportError("-system: is a required option.");
            hasError = true;
        }
        if (library == null) {
            reportError("-autolib: is a required option.");
            hasError = true;
        }
        // Existence is checked only in import mode, because export creates the library.
        if (!exportSystem && library != null && !library.exists()) {
            reportError("Specified library (" + library.getPath() + ") does not exist.");
            hasError = true;
        }
        if (!exportSystem && dbProp != null && !dbProp.exists()) {
            reportError("Specified database properties file (" + dbProp.getPath() + ") does not exist.");
            hasError = true;
        }
        if (hasError)
            return false;

        if (gui != null) {
            gui.setSystemName(systemName);
        }

        // Stays set for the rest of the process; unlike createSystemForUnitTest, doWork does not
        // reset it.
        ProxyDeviceNode.disableIPNetworkCheck = true;
        // Zip mode is chosen only when the file name ends exactly in ".autolib"; any other name
        // uses directory mode.
        AutoBuilder builder = AutoBuilder.createInstance(library.getAbsolutePath(), library.getName().endsWith(".autolib"));
        // Prints one dot per step on the console and forwards each call to the current GUI bar
        // when there is one. hasCancelled reports false, so cancellation is not requested through
        // this object; closing the window shuts the application down directly instead.
        builder.setFeedback(new LongOperationInteractionInterface() {
            public void addSteps(int numberOfSteps) {
                if (currentGuiFeedback != null) {
                    currentGuiFeedback.addSteps(numberOfSteps);
                }
            }

            public void stepComplete() {
                System.out.print('.');
                System.out.flush();
                if (currentGuiFeedback != null) {
                    currentGuiFeedback.stepComplete();
                }
            }

            public void endingOperation() {
                if (currentGuiFeedback != null) {
                    currentGuiFeedback.endingOperation();
                }
            }

            public boolean hasCancelled() {
                if (currentGuiFeedback != null) {
                    currentGuiFeedback.hasCancelled();
                }
                return false;
            }

            public void operationHasBeenCanceled() {
                if (currentGuiFeedback != null) {
                    currentGuiFeedback.operationHasBeenCanceled();
                }
            }
        });

        try {
            // operate in either export or import mode
            if (exportSystem) {
                try {
                    // Export opens the existing system in tools mode, and close then commits the
                    // written library.
                    CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
                    builder.exportSystem();
                    builder.close();
                } catch (Exception ex) {
                    reportError("Error exporting system", ex);
                    return false;
                }
            } else {
                try {
                    // Create the system
                    System.out.print("Creating new system");
                    System.out.flush();
                    if (gui != null) {
                        currentGuiFeedback = gui.getCreateProgressFeedback();
                    }
                    // Checked before anything is created, so a type that needs a connect string
                    // fails without a partial system.
                    if (CoreDatabaseServer.isConnectStringRequired(dbType) && dbProp == null) {
                        throw new Exception("Database type " + '"' + dbType + '"' + " requires a db properties file");
                    }
                    builder.createNewSystem(systemName, dbType, dbProp != null ? dbProp.getAbsolutePath() : null, makeDefault);
                    CoreDatabaseServer.open(systemName, true, true, CoreDatabaseServer.TOOLS_MODE);
                    System.out.println("Done.");

                    // Read the library data
                    System.out.print("Reading library data");
                    System.out.flush();
                    if (gui != null) {
                        currentGuiFeedback = gui.getReadProgressFeedback();
                    }
                    // Runs before readPasteData, so the numbers used to patch the system settings
                    // and the driver flag used by pasteNewSystem come from the common file and the
                    // options.
                    restoreCommonConfiguration();
                    builder.readPasteData(new MyConflictReporter());
                    // The stored network settings are applied to the proxies before the paste, so
                    // the pasted devices receive them.
                    builder.restoreNetworkConfiguration();
                    System.out.println("Done.");

                    // Build the system from library data
                    System.out.print("Building system from library data");
                    System.out.flush();
                    if (gui != null) {
                        currentGuiFeedback = gui.getBuildProgressFeedback();
                    }
                    // The library directory is copied before pasting, in directory mode only.
                    builder.copyFilesIfNecessary(systemName);
                    builder.pasteNewSystem(new MyUserSession());
                    CoreDataSession.getRootSession().commitRootToDB();
                    System.out.println("Done.");
                    builder.close();
                } catch (Exception ex) {
                    reportError("Error importing system", ex);
                    return false;
                }
            }
            // Reached only when the chosen mode returns normally; the database server is closed
            // only on this path.
            System.out.println("Completed successfully.");
            CoreDatabaseServer.close();
            return true;
        } finally {
            // Runs on every path, including the early returns from the catch blocks.
            builder.closeQuiet();
        }
    }

    private static void reportError(String msg) {
        reportError(msg, null);
    }

    /**
     * Prints to stdout, including the stack trace when there is one. With a GUI it also opens a
     * modal error dialog, which blocks until OK is pressed.
     */
    private static void reportError(String msg, Throwable exception) {
        System.out.println(msg);
        if (exception != null)
            exception.printStackTrace(System.out);
        if (gui != null) {
            gui.showErrorDialog(msg, exception);
        }
    }

    // Session to receive system-level user notifications
    private static class MyUserSession extends UserSession {
        private MyUserSession() {
            // Notifications arriving through this session go to the console and to the GUI issue
            // list.
            super(Operator.getRootOperator(), "core");
        }

        @Override
        public void handleUserNotification(ErrorManager manager, ErrorManager.ErrorMessage message) {
            // The prefix depends on infoOnly, for example "Info: " followed by the detail text.
            String msg = (message.infoOnly ? "Info: " : "Error: ") + message.detailText;
            if (gui != null) {
                gui.addIssue(msg);
            }
            System.out.println(msg);
        }
    }

    // custom proxy conflict reporter
    private static class MyConflictReporter implements ProxyConflict {

        @Override
        public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue
        ) {
            // Produces messages of the form: Found confict (CODE):  Node N had "old" changed to
            // "new".
            String msg = "Found confict (" + code.toString() + "): "+" Node " + node + " had " + '"' + oldValue + '"' + " changed to " + '"' + newValue + '"';
            if (gui != null) {
                gui.addIssue(msg);
            }
            System.out.println(msg);
        }

        @Override
        public void problemFound(ProxyConflictConstant code, CoreNode node, String message
        ) {
            // A null node is shown as "[none]", so problems without a node still produce a
            // readable line.
            String msg = "Found problem (" + code.toString() + "): "+" Node " + (node == null ? "[none]" : node) + ": " + message;
            if (gui != null) {
                gui.addIssue(msg);
            }
            System.out.println(msg);
        }
    }

    public static class Txt {
        /**
         * Console entry point: tracing is initialised and stdout is tapped into the autobuilder
         * file log before main runs; any Throwable prints its stack and exits with the problem
         * code.
         */
        public static void main(String[] args) {
            try {
                CJTrace.init();
                IOStreamTap ioTap = IOStreamTap.getInstance();
                ioTap.addOutTap(FileLogger.getLogger(FileLogger.AUTOBUILDER));
                AutoBuilder.main(args);
            } catch (Throwable t) {
                System.out.println();
                t.printStackTrace();
                CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_PROBLEM_NOW);
            }
        }
    }

    /**
     * Progress window and Swing entry point. Its main stores the instance in the static gui field,
     * which doWork, reportError, MyUserSession and MyConflictReporter check before reporting to
     * it.
     */
    public final static class Frame extends JFrame {
        private boolean closed = false;
        private JProgressBar createProgressBar;
        private JProgressBar readProgressBar;
        private JProgressBar buildProgressBar;
        private JTextArea issuesTextArea;

        private Frame() {
            super("AutoBuilder");
            // With the default close disabled, the listener sets closed, which the progress
            // feedbacks report through hasCancelled, and then shuts the application down with the
            // problem code.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closed = true;
                    CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_PROBLEM_NOW);
                }
            });
            setupUI();
        }

        private void setupUI() {
            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            // Each bar starts with a maximum of 0; addSteps grows the maximum as operations
            // announce their work.
            createProgressBar = new JProgressBar(0, 0);
            createProgressBar.setString("Creating System");
            createProgressBar.setStringPainted(true);
            readProgressBar = new JProgressBar(0, 0);
            readProgressBar.setString("Reading AutoBuilder Data");
            readProgressBar.setStringPainted(true);
            buildProgressBar = new JProgressBar(0, 0);
            buildProgressBar.setString("Building System");
            buildProgressBar.setStringPainted(true);

            JPanel issuesPanel = new JPanel();
            issuesPanel.setLayout(new BoxLayout(issuesPanel, BoxLayout.Y_AXIS));
            issuesPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
            JPanel labelPanel = new JPanel();
            labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
            JLabel issuesLabel = new JLabel("Issues:");
            labelPanel.add(issuesLabel);
            labelPanel.add(Box.createHorizontalGlue());
            issuesTextArea = new JTextArea(10, 10);
            issuesTextArea.setEditable(false);
            JScrollPane issuesSP = new JScrollPane(issuesTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            issuesPanel.add(labelPanel);
            issuesPanel.add(issuesSP);

            mainPanel.add(createProgressBar);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            mainPanel.add(readProgressBar);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            mainPanel.add(buildProgressBar);
            // The 350-pixel-wide rigid area keeps the vertical column at least that wide.
            mainPanel.add(Box.createRigidArea(new Dimension(350, 10)));
            mainPanel.add(issuesPanel);

            setContentPane(mainPanel);
        }

        /**
         * The window is shown before tracing starts and before the build runs, so the bars and
         * issue list exist from the first step. Any Throwable is shown in a message dialog before
         * exiting.
         */
        public static void main(String[] args) {
            try {
                gui = new Frame();
                gui.display();
                CJTrace.init();
                IOStreamTap ioTap = IOStreamTap.getInstance();
                ioTap.addOutTap(FileLogger.getLogger(FileLogger.AUTOBUILDER));
                AutoBuilder.main(args);
            } catch (Throwable t) {
                System.out.println();
                t.printStackTrace();
                JOptionPane.showMessageDialog(gui, t.getMessage(), "Fatal Error", JOptionPane.ERROR_MESSAGE);
                CoreApp.shutdown(CoreApp.ExitCode.SHUTDOWN_PROBLEM_NOW);
            }
        }

        private void display() {
            setSize(600, 350);
            setLocationRelativeTo(null);
            setVisible(true);
        }

        public void setSystemName(String name) {
            setTitle("AutoBuilder - Creating system " + name);
        }

        public void addIssue(String msg) {
            issuesTextArea.append(msg + "\n");
        }

        public LongOperationInteractionInterface getCreateProgressFeedback() {
            return getProgressFeedback(createProgressBar);
        }

        public LongOperationInteractionInterface getReadProgressFeedback() {
            return getProgressFeedback(readProgressBar);
        }

        public LongOperationInteractionInterface getBuildProgressFeedback() {
            return getProgressFeedback(buildProgressBar);
        }

        /**
         * addSteps raises the maximum, stepComplete adds one, and endingOperation fills the bar.
         * Example: addSteps(40) twice gives a maximum of 80, and after 20 steps the bar shows 25%.
         */
        private LongOperationInteractionInterface getProgressFeedback(final JProgressBar progressBar) {
            return new LongOperationInteractionInterface() {
                public void addSteps(int numberOfSteps) {
                    progressBar.setMaximum(progressBar.getMaximum() + numberOfSteps);
                }

                public void stepComplete() {
                    progressBar.setValue(progressBar.getValue() + 1);
                }

                public void endingOperation() {
                    progressBar.setValue(progressBar.getMaximum());
                }

                public boolean hasCancelled() {
                    return closed;
                }

                public void operationHasBeenCanceled() {
                }
            };
        }

        private void showErrorDialog(String msg, Throwable ex) {
            // A new modal dialog is built for each error.
            new ErrorDialog(this, "Error").showDialog(msg, ex);
        }
    }

    /**
     * A modal dialog with the message, an OK button, and a toggle that shows or hides the stack
     * trace below them.
     */
    private static class ErrorDialog extends JDialog {
        private static final String SHOW_TEXT = "Show Details";
        private static final String HIDE_TEXT = "Hide Details";

        private MultilineLabel msgLabel = new MultilineLabel();
        private JButton detailsButton = new JButton(SHOW_TEXT);
        private JTextArea detailsLabel = new JTextArea();

        ErrorDialog(Frame owner, String title) {
            super(owner, title, true);
            setupUI();
        }

        private void setupUI() {

            final JPanel detailsPanel = new JPanel();
            detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.X_AXIS));
            detailsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

            detailsPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            detailsLabel.setEditable(false);
            detailsPanel.add(new JScrollPane(detailsLabel));
            detailsPanel.setVisible(false);

            detailsButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            detailsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Dimension curSize = getSize();
                    final int widthAdj = 0;
                    // The window grows by the details panel's preferred height plus 33 pixels when
                    // shown and shrinks by the value computed at hide time; the width is
                    // unchanged. Example: a preferred height of 120 gives 153 pixels.
                    final int heightAdj = detailsPanel.getPreferredSize().height + 33;
                    if (detailsButton.getText().equals(SHOW_TEXT)) {
                        detailsButton.setText(HIDE_TEXT);
                        detailsPanel.setVisible(true);
                        setSize(curSize.width + widthAdj, curSize.height + heightAdj);
                    } else {
                        detailsButton.setText(SHOW_TEXT);
                        detailsPanel.setVisible(false);
                        setSize(curSize.width - widthAdj, curSize.height - heightAdj);
                    }
                    validate();
                }
            });
            JPanel detailsButtonPanel = new JPanel();
            detailsButtonPanel.setLayout(new BoxLayout(detailsButtonPanel, BoxLayout.X_AXIS));
            detailsButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            detailsButtonPanel.add(Box.createHorizontalGlue());
            detailsButtonPanel.add(detailsButton);

            JButton okButton = new JButton("OK");
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });
            JPanel okButtonPanel = new JPanel();
            okButtonPanel.setLayout(new BoxLayout(okButtonPanel, BoxLayout.X_AXIS));
            okButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            okButtonPanel.add(Box.createHorizontalGlue());
            okButtonPanel.add(okButton);
            okButtonPanel.add(Box.createHorizontalGlue());

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
            buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            buttonPanel.add(okButtonPanel);
            buttonPanel.add(detailsButtonPanel);

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            mainPanel.add(msgLabel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            mainPanel.add(Box.createVerticalGlue());
            mainPanel.add(buttonPanel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
            mainPanel.add(detailsPanel);

            setContentPane(mainPanel);
        }

        /**
         * With no exception the details toggle is hidden; otherwise the stack trace fills the
         * details area. The dialog opens at 500 by 250 centred on its owner, and because it is
         * modal, setVisible blocks until OK disposes it.
         */
        private void showDialog(String msg, Throwable e) {
            msgLabel.setText(msg);
            if (e == null) {
                detailsButton.setVisible(false);
            } else {
                detailsButton.setVisible(true);
                detailsLabel.setText(CJIO.traceToString(e));
            }
            setSize(500, 250);
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }
    }
}
