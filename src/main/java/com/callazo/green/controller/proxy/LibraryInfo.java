/*
 * Holds the state of one library transfer: the opened zip library, the selected entry, the target
 * node, the paste context built for an import, and a listener that gathers import conflicts. An
 * instantiate or prepare method must run first. It opens or adopts the library and selects the
 * entry; for imports it also resets conflicts and builds the paste context. Later calls paste into
 * a data session, extract and reload reconciled components, or paste the chosen event templates.
 * Failures are kept as a single error text, the first one set, until clearError.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyEventTemplate;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.ProxyOperationInProgressException;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryExtractionException;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class LibraryInfo {
    public static final ReentrantLock clippingLock = new ReentrantLock();
    public static boolean clippingActive = false;
    
    private LongOperationInteractionInterface feedback;
    private ZipLibrary library = null;
    private ZipLibrary.Entry libraryEntry = null;
    private PasteContext pasteContext = null;
    private LibraryEntry entry = null;
    private CoreNode node = null;
    private ImportConflictListener postConflicts = null;
    private List<Library.Component> unreconciledComponents = null;
    private List<ProxyEventTemplate> eventTemplates = null;
    private String error;
    private boolean wasCanceled = false;

    public LibraryInfo(Locale currentLocale) {
        postConflicts = new ImportConflictListener(currentLocale);
    }

    /*
    * Preparation methods for export from a system.
    */

    public boolean instantiateForExport(LibraryEntry entry, CoreNode node) {
        try {
            // Opens the library for writing and copies the description and node type text onto the
            // selected entry; export builds no paste context.
            library = new ZipLibrary(entry.getLibraryFile().getAbsolutePath(), Library.LIBRARY_TYPE , Library.WRITE_MODE);
            ZipLibrary.Entry zipEntry = library.selectEntry(entry.getEntryName());
            zipEntry.setNotation(entry.getDescription());
            zipEntry.setNodeType(entry.getNodeTypeText());
            this.node = node;
            this.entry = entry;
            return true;
        }
        catch(Exception e) {
            // Records the exception text as the error.
            setError(e.toString());
            return false;
        }
    }

    public boolean instantiateForImport(LibraryEntry entry, CoreNode node, LongOperationInteractionInterface feedback) {
        try {
            library = new ZipLibrary(entry.getLibraryFile().getAbsolutePath(), Library.LIBRARY_TYPE , Library.READ_MODE);
            library.selectEntry(entry.getEntryName());
            this.node = node;
            this.entry = entry;
            // Clearing the cache makes getUnreconciledCompList extract and reconcile again for the
            // newly opened library.
            this.unreconciledComponents = null;
            getPostConflicts().resetConflicts();
            PasteRules rules = new PasteRules();
            rules.addRule(PasteRules.EVENT_TEMPLATES);
            rules.addRule(PasteRules.EVENTTEMPLATE_ADDIFNEW);
            // The paste context reports to the same listener, so conflicts found while pasting
            // appear in getPostConflicts.
            pasteContext = ProxyManager.createPasteContext(library, rules, getPostConflicts(), feedback);
            return true;
        } catch (LibraryInvalidException e) {
            // An invalid library is reported with the fixed version message instead of the
            // exception text; any other exception's text is recorded instead.
            setError(LibraryResource.WRONG_LIBRARY_VERSION);
        }
        catch(Exception e) {
            setError(e.toString());
        }
        return false;
    }

    public boolean prepareForSysfragImport(ZipLibrary l) {
        try {
            library = l;
            // The selected "sysfrag" entry is kept, so getZipLibraryEntry and
            // LibraryUtility.getFragmentsFromInfo can read its fragments.
            libraryEntry = library.selectEntry("sysfrag");
            this.unreconciledComponents = null;
            getPostConflicts().resetConflicts();
            PasteRules rules = new PasteRules();
            rules.applyAOpenRules();
            rules.addRule(PasteRules.PRESERVE_OBJECT_NAME);
            // The feedback used here is whatever setFeedback stored; it stays null unless
            // setFeedback was called before.
            pasteContext = ProxyManager.createPasteContext(library, rules, getPostConflicts(), feedback);
            return true;
        } catch (LibraryInvalidException e) {
            // Only LibraryInvalidException is caught here; anything else reaches the caller.
            setError(LibraryResource.WRONG_LIBRARY_VERSION);
        }
        return false;
    }

    public void applySystemClipping(CoreDataSession session) throws LibraryInvalidException, CoreExpressionException, PasteException, ProxyOperationInProgressException {
        // The clippings lock is released in finally, even when creation throws.
        ProxyManager.lockClippings();
        try {
            ProxyManager.create(pasteContext, session);
        } finally {
            ProxyManager.unlockClippings();
        }
    }

    public void applySystemClippingWithoutLock(CoreDataSession session) throws LibraryInvalidException, CoreExpressionException, PasteException, ProxyOperationInProgressException {
        // Same as applySystemClipping, but it neither takes nor releases the clippings lock.
        ProxyManager.create(pasteContext, session);
    }

    public boolean resolveFileConflicts(CoreDataSession session) throws Exception {
        // Uses the cached component list, extracts those components, then reloads any equipment,
        // driver or report definitions among them. Returns true when the list is not empty.
        List<Library.Component> componentList = getUnreconciledCompList();
        getZipLibrary().extractComponents(componentList);
        LibraryUtility.reloadUpdatedDefinitions(componentList, session);

        return !componentList.isEmpty();
    }

    public boolean resolveEventTemplates(CoreDataSession session) throws PasteException {
        List<ProxyEventTemplate> evTemps = getEventTemplates();
        // Requires setEventTemplates to have stored a list; the pasted templates are exactly the
        // ones in that list.
        if (!evTemps.isEmpty()) {
            ProxyEventTemplate.pasteList(pasteContext, session, evTemps);
            return true;
        } else
            return false;
    }

    public PasteContext getPasteContext() {
        return pasteContext;
    }


    public void setZipLibrary(ZipLibrary l) {
        library = l;
    }

    public ZipLibrary getZipLibrary() {
        return library;
    }

    public ZipLibrary.Entry getZipLibraryEntry() {
        return libraryEntry;
    }

    public CoreNode getNode() {
        return node;
    }

    public LibraryEntry getLibraryEntry() {
        return entry;
    }

    public ImportConflictListener getPostConflicts() {
        return postConflicts;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        // Only the first non-empty error is kept; later calls are ignored until clearError, though
        // an empty string can still be replaced.
        if (this.error == null || this.error.equals(""))
            this.error = error;
    }

    public void clearError() {
        error = null;
    }

    public boolean wasCanceled() {
        return wasCanceled;
    }

    public void setWasCanceled() {
        wasCanceled = true;
    }

    public boolean hasErrorOccurred() {
        // An empty error string still counts as an error here.
        return error != null;
    }

    public boolean hasConflicts() {
        return !getPostConflicts().getConflicts().isEmpty();
    }

    public List<Library.Component> getUnreconciledCompList() throws LibraryExtractionException {
        // Extraction runs once and the result is cached until an import instantiate or prepare
        // call sets it back to null.
        if (unreconciledComponents == null) {
            unreconciledComponents = library.extractAndReconcileComponents();
        }
        return unreconciledComponents;
    }

    public void setEventTemplates(List<ProxyEventTemplate> eventTemplateList) {
        eventTemplates = eventTemplateList;
    }

    public List<ProxyEventTemplate> getEventTemplates() {
        return eventTemplates;
    }

    public void setFeedback(LongOperationInteractionInterface feedback){
        this.feedback = feedback;
    }

    public boolean isClippingWithTrends(){
        return library.hasTrendData();
    }
}
