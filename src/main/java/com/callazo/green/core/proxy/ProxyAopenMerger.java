/*
 * Exports the system into a zip clipping library that the AOpen importer can later read back. The
 * constructor resolves the target file and refuses an existing one unless deletion is forced.
 * performExport then takes the clipping lock and stops field communication while it works. It
 * builds the library, registers each fragment root with a numbered id, copies proxies and commits.
 * In its finally block it closes the library, ends the copy context and restarts communication
 * only if it stopped it. The clipping lock stays held until close is called.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.SubsystemManager;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryCreationException;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;
import com.callazo.green.core.trend.TrendHistorianAPIs;
import com.callazo.green.core.ui.Closeable;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ProxyAopenMerger implements Closeable {
    private static final CJTrace trace = new CJTrace(ProxyAopenMerger.class);

    String DEFAULT_CLIPPING_NAME = "sysfrag";

    /**
     * Filled in two stages: the constructor adds the merger rule set, and initializeFragments adds
     * one top-level node per fragment.
     */
    private CopyRules rules = new CopyRules();
    private File libraryFile = new File("aopenmerge.clipping");
    private CoreDataSession session;
    private ProxyConflict conflictReporter;
    private LongOperationInteractionInterface progressReporter;
    private boolean forceClippingFileDelete;
    private ZipLibrary library;

    /**
     * True from the moment lockClippings succeeds until close runs. performExport never releases
     * the lock itself, even when it throws.
     */
    private boolean hasLock = false;

    /**
     * Only resolves and checks the file and applies rules. No library is opened and no lock is
     * taken until performExport. With forced delete, an existing file is kept here and removed
     * later by initializeLibrary.
     */
    public ProxyAopenMerger(CoreDataSession session, boolean includeTrendData, File clippingFile,
                            ProxyConflict conflictReporter, LongOperationInteractionInterface progressReporter,
                            boolean forceClippingFileDelete)
            throws LibraryInvalidException, ProxyAopenMergerFileExistsException {
        if (trace.general) {
            trace.info("Instantiating");
        }
        this.conflictReporter = conflictReporter;
        this.progressReporter = progressReporter;
        this.session = session;
        this.forceClippingFileDelete = forceClippingFileDelete;

        // If the file is not an absolute path, use the system folder.
        if (!clippingFile.isAbsolute()) {
            libraryFile = new File(Core.getSystemDirectory(), clippingFile.getPath());
        } else {
            libraryFile = clippingFile;
        }

        // Don't allow the start of a new export if the export file already exists and you do not wish to delete it.
        if (!forceClippingFileDelete && libraryFile.exists()) {
            String msg = "Clipping file [" + libraryFile.getPath() + "] already exists.";
            if (trace.general) {
                trace.info(msg + " Cannot instantiate this instance.");
            }
            throw new ProxyAopenMergerFileExistsException(msg);
        }

        rules.applyAopenMergerRules(includeTrendData);
    }

    /**
     * This can only be called after system is ready/online
     *
     * @return A list of fragments to process that were found
     * @throws ProxyAopenMergerBadNetworkException
     *                                      Thrown when there is not exactly one top level network.
     * @throws ProxyAopenMergerBadSiteException
     *                                      Thrown when there is not exactly one top level site.
     */

    private List<CoreNode> generateClippingFragmentRoots()
            throws ProxyAopenMergerBadSiteException, ProxyAopenMergerBadNetworkException
    {
        // Fragment roots start with the children of $geo that have node type code 9, followed by
        // those in category 8192.
        List<CoreNode> fragments = session.getExpectedNode("$geo").getChildrenByType((short) 9);
        fragments.addAll(session.getExpectedNode("$geo").getChildrenByCategory(8192));

        //There should only be one top level site, but there may be multiple equipment nodes
        List<CoreNode> sites = session.getExpectedNode("$net").getChildrenByType((short) 105);

        // Discovered sites are dropped before the count check. For example, two sites where one is
        // discovered leaves one and passes.
        Iterator<CoreNode> iterator = sites.iterator();
        while (iterator.hasNext()) {
            CoreNode site = iterator.next();
            //Remove the site if it's a discovered BACnet site.
            if (site.isDiscovered()) {
                iterator.remove();
                if (trace.general) {
                    trace.info("Excluding site [" + site.getPath() +
                       "] as a system fragment for export since it appears to be discovered as part of the older BACnet discovery process.");
                }
            }
        }

        // Zero or several remaining sites abort the export before any fragment is registered in
        // the library.
        if (sites.size() != 1) {
            String msg = "Only one site is expected/allowed/required on an AOpen system. Found [" + sites.size() + "] sites.";
            if (trace.general) {
                trace.error(msg);
            }
            throw new ProxyAopenMergerBadSiteException(msg);
        }

        // The chosen site must likewise have exactly one child in category 32768.
        List<CoreNode> netNodes = sites.get(0).getChildrenByCategory(32768);
        if (netNodes.size() != 1) {
            String msg = "Only one top level network is expected/allowed/required on an AOpen system. Found [" + netNodes.size() + "] networks.";
            if (trace.general) {
                trace.error(msg);
            }
            throw new ProxyAopenMergerBadNetworkException(msg);
        }
        else {
            //include each HWEQOV device module in the export
            List<CoreNode> deviceFragmentNodes = netNodes.get(0).getChildrenByCategory(0x1100, true);

            Iterator iterator1 = deviceFragmentNodes.iterator();
            while (iterator1.hasNext()) {
                CoreHWDevice deviceNode = (CoreHWDevice)iterator1.next();
                // Devices whose default driver definition pattern equals this string, ignoring
                // case, are removed from the fragment list.
                if ("drv_autodiscovered_*".equalsIgnoreCase(deviceNode.getDefaultDriverDefinitionPattern())) {
                    iterator1.remove();
                    if (trace.general) {
                        trace.info("Excluding router [" + deviceNode.getPath() + "] as a system fragment for export since it is discovered but not yet uploaded.");
                    }
                }
            }

            // An empty device list is only logged; the export goes on with the $geo fragments
            // alone.
            if (deviceFragmentNodes.size() == 0) {
                trace.info("No device fragments exist nor selected for export. This is suspicious, but the export is still valid.");
            }

            fragments.addAll(deviceFragmentNodes);
        }

        if (trace.general)
            trace.info("Found [" + fragments.size() + "] system fragments for export.");
        return fragments;
    }

    private void initializeFragments(List<CoreNode> fragments, ZipLibrary library, Locale userLocale) throws LibraryInvalidException {
        ZipLibrary.Entry entry = library.selectEntry(DEFAULT_CLIPPING_NAME);

        // Ids are one-based by position: three roots become frag1, frag2 and frag3. Each
        // FragmentInfo records the parent's path. The importer looks up each proxy by this id and
        // evaluates that path from the session root to find where to paste it.
        for (int index = 0; index < fragments.size(); index++) {
            CoreNode fragNode = fragments.get(index);
            String pid = "frag" + (index + 1);
            rules.addTopLevelNode(fragNode, pid);
            entry.addFragment(new ZipLibrary.FragmentInfo(pid, NodeType.toString(fragNode.getNodeType()),
                    fragNode.getAttribute(CoreNode.DISPLAY_NAME, userLocale), fragNode.getParent().getPath()));
            if (trace.general)
                trace.info("Added fragment [" + fragNode.getPath() + "] to [" + libraryFile.getPath() + "]");
        }
    }

    /**
     * Must run before initializeFragments, which selects an entry from this library. The file
     * exists here only when deletion was forced, because the constructor rejects it otherwise.
     */
    private void initializeLibrary() throws LibraryInvalidException {
        if (forceClippingFileDelete && libraryFile.exists())
            libraryFile.delete();

        library = new ZipLibrary(libraryFile.getPath(), Library.SYSFRAG_TYPE, Library.WRITE_MODE);
    }

    /**
     *
     * @throws ProxyAopenMergerBadSiteException
     * @throws ProxyAopenMergerBadNetworkException
     * @throws LibraryInvalidException
     * @throws com.callazo.green.core.proxy.library.LibraryCreationException
     * @throws CopyException
     * @throws ProxyOperationInProgressException if an export is already in progress
     */
    public void performExport() throws ProxyAopenMergerBadSiteException, ProxyAopenMergerBadNetworkException,
            LibraryInvalidException, LibraryCreationException, CopyException, ProxyOperationInProgressException
    {
        boolean commStopped = false;

        if (trace.general) {
            trace.info("Performing export...");
        }

        // If this call throws, hasLock stays false, so close does nothing.
        ProxyManager.lockClippings();
        hasLock = true;

        CopyContext copyContext = null;
        try {
            // A failed trend upload from the embedded gateway is reported to the conflict reporter
            // as a warning, and the export continues.
            try {
                if (trace.general) {
                    trace.info("Uploading trends from internal CCN Gateway if there is one.");
                }
                TrendHistorianAPIs.logEmbeddedCcnGatewayTrends();
            } catch (CoreDatabaseException e) {
                conflictReporter.problemFound(ProxyConflictConstant.TREND_UPLOAD_ISSUE, null, "Warning: Failed to upload trends from the embedded CCN Gateway module.");
            }

            // Stop field communication while exporting.
            commStopped = stopFieldCommunication();

            // Must be called before intializing the context.
            initializeLibrary();

            // Do not call before initializing, library is required by this method.
            initializeFragments(generateClippingFragmentRoots(), library,
                    session.getUserSession().getOperator().getUserLocale());

            if (trace.general) {
                trace.info("Starting Proxy copy operation.");
            }

            // Built only after fragments are registered, so the copy sees every top-level node in
            // rules.
            copyContext = ProxyManager.createCopyContext(library, rules, conflictReporter, progressReporter);

            ProxyManager.copy(copyContext);

            if (trace.general) {
                trace.info("Proxy copy operation complete, committing changes.");
            }

            // Write any changes out to the clipping file.
            library.commit();

        } finally {

            // Cleanup runs in this order whether or not the export succeeded. Field communication
            // restarts only if this call stopped it, so a subsystem that was already down stays
            // down.
            if (library != null) {
                library.close();
            }

            //The CopyContext must be closed/completed specifically to clean up relevant temporary files
            if (copyContext != null && copyContext instanceof CopyContextImpl) {
                ((CopyContextImpl)copyContext).endingOperation();
            }

            if (commStopped) {
                startFieldCommunication();
            }
        }
    }

    /**
     * Safe to call repeatedly; only the first call after a successful lock releases it.
     */
    public void close()
    {
        if (hasLock) {
            ProxyManager.unlockClippings();
            hasLock = false;
        }
    }

    /**
     * Restarts the field communication subsystem if it is not running.
     */
    private void startFieldCommunication()
    {
        // Starts the subsystem only when it is not already running.
        SubsystemManager subsystemManager = CoreApp.getSubsystemManager();
        if (!subsystemManager.isSubsystemRunning(FieldComm.class)) {
            if (trace.general)
                trace.info("Restarting field comms.");
            subsystemManager.startSubsystem(FieldComm.class);
        }
    }

    /**
     * Stops the field communication subsystem if it is running.
     * @return true if the subsystem was stopped by this method.
     */
    private boolean stopFieldCommunication()
    {
        // The returned flag tells performExport's finally block whether a restart is owed.
        SubsystemManager subsystemManager = CoreApp.getSubsystemManager();
        if (subsystemManager.isSubsystemRunning(FieldComm.class)) {
            if (trace.general)
                trace.info("Stopping field comms.");
            subsystemManager.stopSubsystem(FieldComm.class);
            return true;
        }
        return false;
    }
}
