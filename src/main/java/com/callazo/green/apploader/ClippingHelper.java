/*
 * Turns a clipping archive into an editable fragment document and later pastes it into the
 * database. The constructor loads the CSV configuration from the clipping, opens the archive and
 * extracts the fragment, then lets the config helper map its par rows onto that document. Both
 * hold the same document object, so values written through insertParData change what applyClipping
 * pastes. applyClipping rebuilds proxies from the document and binds each top-level fragment to
 * its destination node. It then extracts components, creates and commits everything in one
 * session, and detaches equipment listed in unattach rows. The constructor must finish before any
 * edit or apply call.
 */
package com.callazo.green.apploader;

import com.callazo.green.common.CJServerRevision;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.IntermediatePasteContext;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.ProxyObject;
import com.callazo.green.core.proxy.XMLInputException;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryExtractionException;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.jdom.Document;

/**
 * This class is responsible for bulding the fragment (aka "site dossier) from a clipping. It also
 * does general parsing of csv config file and provides methods for reading parts of the csv data
 * and accessing the fragment, when generating the GUI.
 */
public class ClippingHelper {
    /**
     * Archive and paste state filled by importClipping and read by applyClipping; entry lists the
     * fragments to place.
     */
    ZipLibrary zipLib;
    IntermediatePasteContext pasteContext;
    Document fragmentDoc;
    ZipLibrary.Entry entry;
    PasteRules rules;

    private static final String CSV_FILE = "config.csv";

    private ConfigFileHelper csvHelper = new ConfigFileHelper();

    List<String[]> getEditData() { return csvHelper.getEditData(); }
    List<String[]> getParData() { return csvHelper.getParData(); }
    List<String[]> getStatData() { return csvHelper.getStatData(); }
    List<String[]> getUnassignData() { return csvHelper.getUnassignData(); }
    List<String> getObjectIds() { return csvHelper.getObjectIds(); }
    boolean getUnitaryObjectNames() { return csvHelper.getUnitaryObjectNames(); }

    boolean hasEditData() { return csvHelper.hasEditData(); }
    boolean hasParData() { return csvHelper.hasParData(); }
    boolean hasObjectIds() { return csvHelper.hasObjectIds(); }
    boolean hasStatData() { return csvHelper.hasStatData(); }

    /**
     * Order matters: CSV rows are loaded before the import, and buildFieldMap needs the
     * fragmentDoc that importClipping assigns.
     */
    public ClippingHelper(File file, boolean useLatestDrivers) throws LibraryInvalidException, IOException {
        if (!file.exists()) throw new FileNotFoundException();

        String clippingFilePath = file.getPath();

        csvHelper.loadCsvData(clippingFilePath, CSV_FILE);

        importClipping(clippingFilePath, useLatestDrivers);

        csvHelper.buildFieldMap(fragmentDoc);
    }

    private void importClipping(String clippingFilePath, boolean useLatestDrivers) throws LibraryInvalidException {
        zipLib = new ZipLibrary(clippingFilePath, Library.SYSFRAG_TYPE, Library.READ_MODE);

        int dataVersion = zipLib.getVersion();

        // A clipping is rejected only when newer: data version 12 against a server revision of 11
        // throws, while an equal version is accepted.
        if (dataVersion > CJServerRevision.getServerRevision()) {
            throw new LibraryInvalidException("Clipping data version " + dataVersion+ " is newer than the highest supported data version of "+ CJServerRevision.getServerRevision());
        }

        entry = zipLib.selectEntry("sysfrag");

        // Rules are built once here and reused by applyClipping, which adds a top-level proxy to
        // them for each fragment.
        rules = new PasteRules();
        rules.addRule(PasteRules.EVENT_CATEGORIES);
        rules.addRule(PasteRules.CONNECTION_ADDIFNEW);
        rules.addRule(PasteRules.SCHEDULE_CATEGORIES);
        rules.addRule(PasteRules.SCHEDCAT_ADDIFNEW);
        rules.addRule(PasteRules.SOURCETREE_ADDIFNEW);
        rules.addRule(PasteRules.ALWAYS_DOWNLOAD_VIEWS);

        // clipping component version will automatically be used unless useLatestDrivers is set.
        if (useLatestDrivers) {
            rules.addRule(PasteRules.USE_LATEST_DRIVER);
        }

        // Conflicts and problems raised while pasting are reported through the shared output.
        ProxyConflict conflict = new ProxyConflict() {
            @Override
            public void conflictFound(ProxyConflictConstant code, CoreNode fromnode, String from, String to) {
                write("CONFLICT: " + code + " " + fromnode.getPath() + "  old value='"+from+"'  new value='"+to+"'");
            }

            public void problemFound(ProxyConflictConstant code, CoreNode fromnode, String message) {
                // Problems whose message mentions this recipient-list path are dropped unless
                // alarms are enabled in Apploader.
                if (!Apploader.isEnableAlarmsSelected() && message.contains("ncs/nc1/recipient_list/member")) {
                    return;
                }
                write("PROBLEM: " + code + " " + fromnode.getPath() + " " + message);
            }
        };

        pasteContext = ProxyManager.createIntermediatePasteContext(zipLib, rules, conflict, null);

        fragmentDoc = pasteContext.extractDoc();
    }

    public void applyClipping() throws CoreDatabaseException, CoreExpressionException, PasteException, XMLInputException, LibraryExtractionException {
        // Rebuilds the proxy tree from the possibly edited document, so values inserted since
        // construction are the ones pasted.
        pasteContext.extractHandleFromDoc(fragmentDoc);
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(5);
            for (ZipLibrary.FragmentInfo fragmentInfo : entry.getFragments()) {
                ProxyObject po = pasteContext.getProxyHandle().findProxyWithId(fragmentInfo.id);
                // A fragment id with no matching proxy aborts the paste; the finally block closes
                // the session without a commit.
                if (po == null) throw new PasteException("Invalid clipping: missing fragment with id " + fragmentInfo.id + " in structure.");
                CoreNode destnode = session.getRoot().evalToNode(fragmentInfo.path);
                rules.addTopLevelProxy(po, destnode);
            }

            zipLib.extractComponents(zipLib.extractAndReconcileComponents());

            ProxyManager.create(pasteContext, session);
            session.commit();

            zipLib.close();
        } finally {
            if (session != null) session.close();
        }
        // Detaching runs in its own session after this one is closed, and only when the commit
        // succeeded, since any exception above skips it.
        csvHelper.unattachIfNeeded();
    }

    public void insertParData(List<String> values) {
        csvHelper.insertParData(values);
    }

    public String getUseValue(int i, String[] parts) {
        return csvHelper.getUseValue(i, parts);
    }

    //
    // Write methods
    //

    private void write(String s) {
        Apploader.outputText(s);
    }


}
