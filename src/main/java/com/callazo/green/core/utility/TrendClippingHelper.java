/*
 * Copies a list of node fragments into a temporary zip clipping library and pastes that clipping
 * back into the session a set number of times, creating duplicate node trees. makeClipping writes
 * the library while ProxyManager's clippings are locked. replicate then reopens the same file for
 * reading and calls importClipping once per copy; each call creates the nodes, then the trends,
 * then commits the session. The library field is shared: it holds the write-mode library during
 * makeClipping and the read-mode one during import, so initializeContext and the perform methods
 * need the library that replicate opened.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyException;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.ProxyObject;
import com.callazo.green.core.proxy.ProxyOperationInProgressException;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryCreationException;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TrendClippingHelper {

    private static final String DEFAULT_CLIPPING_NAME = "enhanced_trend";

    private CoreDataSession session;
    /**
     * Both reporters do nothing: conflicts and problems are dropped, progress is not shown and the
     * operation never reports a cancel.
     */
    private ProxyConflict conflictReporter = new TrendConflict();
    private LongOperationInteractionInterface progressReporter = new TrendProgress();

    /**
     * This name stays in use only if creating the temp file fails in the constructor.
     */
    private File libraryFile = new File("enhanced_trends.clipping");

    private ZipLibrary library;

    public TrendClippingHelper(CoreDataSession session) {
        this.session = session;
        try {
            // The temp file already exists once created, which is why initializeLibrary deletes it
            // before writing.
            libraryFile = File.createTempFile("enhanced_trend_", ".clipping");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void makeClipping(List<CoreNode> fragments, boolean includeTrendData) throws LibraryInvalidException, LibraryCreationException, CopyException, ProxyOperationInProgressException {

        // Geographic and network trees and equipment references are always copied; trend data only
        // on request.
        CopyRules cRules = new CopyRules();
        cRules.addGeographicTreeRule();
        cRules.addNetworkTreeRule();
        cRules.addRule(CopyRules.EQUIPMENT_REF);
        if (includeTrendData) {
            cRules.addRule(CopyRules.EquipmentRule.INCLUDE_TREND_DATA);
        }
        // Clippings are unlocked and the written library closed whether or not a step below throws.
        ProxyManager.lockClippings();
        // Set only after the library is created, so the finally block does not close anything when
        // initializeLibrary throws.
        ZipLibrary written = null;
        try {
            // Start from a fresh library
            initializeLibrary();
            written = library;

            // Register the fragments under ids so that they can be referenced on import
            initializeFragmentsForExport(fragments, library, cRules, session.getUserSession().getOperator().getUserLocale());

            // Create the copy context
            CopyContext copyContext = ProxyManager.createCopyContext(library, cRules, conflictReporter, progressReporter);

            // Copy it to the library
            ProxyManager.copy(copyContext);

            //commit the library; it is closed below
            library.commit();
        } finally {
            // The nested finally unlocks clippings even when close throws.
            try {
                if (written != null) {
                    written.close();
                }
            } finally {
                ProxyManager.unlockClippings();
            }
        }
    }

    private void initializeFragmentsForExport(List<CoreNode> fragments, ZipLibrary library, CopyRules cRules, Locale userLocale) throws LibraryInvalidException {
        // Every fragment is listed under the single entry that initializeContext selects again on
        // import.
        ZipLibrary.Entry entry = library.selectEntry(DEFAULT_CLIPPING_NAME);
        for (int i = 0; i < fragments.size(); i++) {
            CoreNode fragNode = fragments.get(i);
            // The ids frag0, frag1, … tie each top-level node to its FragmentInfo, which
            // initializeFragmentsForImport uses to find the proxy.
            String pid = "frag" + Integer.toString(i);

            cRules.addTopLevelNode(fragNode, pid);

            // The parent path is stored so that import can paste the copy back under the same
            // parent.
            ZipLibrary.FragmentInfo fragInfo = new ZipLibrary.FragmentInfo(pid, NodeType.toString(fragNode.getNodeType()), fragNode.getAttribute(CoreNode.DISPLAY_NAME, userLocale), fragNode.getParent().getPath());
            entry.addFragment(fragInfo);
        }
    }

    private void initializeLibrary() throws LibraryInvalidException {
        // Deleted so that the write-mode library starts from an empty file.
        if (libraryFile.exists()) {
            libraryFile.delete();
        }

        library = new ZipLibrary(libraryFile.getPath(), Library.SYSFRAG_TYPE, Library.WRITE_MODE);
    }

    private void initializeFragmentsForImport(ZipLibrary.Entry entry, PasteContext pasteContext) {
        List<ZipLibrary.FragmentInfo> list = entry.getFragments();
        for (ZipLibrary.FragmentInfo fi : list) {
            ProxyObject proxyObject = pasteContext.getProxyHandle().findProxyWithId(fi.id);
            try {
                // The stored parent path is evaluated from the session root to find where to
                // paste; if it fails, that fragment is skipped after the trace is printed.
                CoreNode fragmentRootNode = session.getRoot().evalToNode(fi.path);
                pasteContext.getRules().addTopLevelProxy(proxyObject, fragmentRootNode);
            } catch (CoreExpressionException e) {
                e.printStackTrace();
            }
        }
    }

    private void importClipping() throws LibraryInvalidException, CoreExpressionException, PasteException {

        // Create Paste Rules
        PasteRules pasteRules = new PasteRules();
        // Each import leaves parstamps unbumped and checks the device count limit.
        pasteRules.addRule(PasteRules.DONT_BUMP_PARSTAMP);
        pasteRules.addRule(PasteRules.CHECK_DEVICE_COUNT_LIMIT);

        // A fresh context per import, so each pass creates a new copy of every fragment.
        PasteContext pasteContext = initializeContext(pasteRules);

        // Create Nodes
        performNodeImport(pasteContext);

        // Add Trend Samples
        performTrendImport(pasteContext);

        // Committed once per import, after both nodes and trends exist.
        session.commit();
    }

    /**
     * Reads the entry from the library field, which must be open for reading, as replicate
     * arranges.
     */
    public PasteContext initializeContext(PasteRules pasteRules) throws LibraryInvalidException, CoreExpressionException {
        // Select the entry
        ZipLibrary.Entry entry = library.selectEntry(DEFAULT_CLIPPING_NAME);

        // Create the paste context
        PasteContext pasteContext = ProxyManager.createPasteContext(library, pasteRules, conflictReporter, progressReporter);

        // Initialize the paste context
        initializeFragmentsForImport(entry, pasteContext);

        return pasteContext;
    }

    public void performNodeImport(PasteContext pasteContext) throws PasteException {
        // Does the node creation
        ProxyManager.createNodes(pasteContext, session);
    }

    public void performTrendImport(PasteContext pasteContext) throws PasteException {
        // Does the trend historization
        ProxyManager.createTrends(pasteContext, session);
    }

    public void replicate(List<CoreNode> fragments, int numTimesToReplicate) {
        try {
            // Trend data is left out of the clipping used for replication.
            makeClipping(fragments, false);
            // Reopens the file just written, now for reading, replacing the closed write-mode
            // library.
            library = new ZipLibrary(libraryFile.getPath(), Library.SYSFRAG_TYPE, Library.READ_MODE);
            // A count of zero or less writes the clipping but imports nothing.
            for (int i = 0; i < numTimesToReplicate; i++) {
                importClipping();
            }
            library.close();
        } catch (LibraryInvalidException e) {
            e.printStackTrace();
        } catch (LibraryCreationException e) {
            e.printStackTrace();
        } catch (CopyException e) {
            e.printStackTrace();
        } catch (ProxyOperationInProgressException e) {
            e.printStackTrace();
        } catch (CoreExpressionException e) {
            e.printStackTrace();
        } catch (PasteException e) {
            e.printStackTrace();
        }
    }

    private class TrendConflict implements ProxyConflict {
        @Override
        public void conflictFound(ProxyConflictConstant code, CoreNode node, String oldValue, String newValue) {

        }

        @Override
        public void problemFound(ProxyConflictConstant code, CoreNode node, String message) {

        }
    }

    private class TrendProgress implements LongOperationInteractionInterface {

        @Override
        public void addSteps(int numberOfSteps) {

        }

        @Override
        public void stepComplete() {

        }

        @Override
        public void endingOperation() {
        }

        @Override
        public boolean hasCancelled() {
            // Always false, so no copy or paste step is stopped by a cancel.
            return false;
        }

        @Override
        public void operationHasBeenCanceled() {
        }
    }
}
