package com.callazo.green.core.proxy;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.proxy.library.ZipLibrary;

import java.io.File;
import java.util.List;

/**
 * Imports an AOpen system clipping into the session. It first pastes nodes and then trends, and
 * uses PasteRules with the AOpen rules applied.
 */
public class ProxyAopenImporter
{
    private static final CJTrace trace = new CJTrace(ProxyAopenImporter.class);

    String DEFAULT_CLIPPING_NAME = "sysfrag";

    PasteRules rules = new PasteRules();
    private File libraryFile = new File( "aopenmerge.clipping" );
    private CoreDataSession session;
    private ProxyConflict conflictReporter;
    private LongOperationInteractionInterface progressReporter;
    private ZipLibrary library;
    private PasteContext pasteContext;

    public ProxyAopenImporter( CoreDataSession session, File clippingFile, ProxyConflict conflictReporter,
                               LongOperationInteractionInterface progressReporter )
            throws LibraryInvalidException, ProxyAopenExportFileDoesNotExistException
    {
        this.conflictReporter = conflictReporter;
        this.progressReporter = progressReporter;
        this.session = session;

        // If the file is not an absolute path, use the system folder.
        if( ! clippingFile.isAbsolute())
        {
            // Relative paths are resolved against the system directory, not the process working
            // directory.
            libraryFile = new File(Core.getSystemDirectory(), clippingFile.getPath());
        }
        else
        {
            libraryFile = clippingFile;
        }

        // Checked before the library is opened so that a missing file gets its own exception type
        // rather than LibraryInvalidException.
        if( ! libraryFile.exists() )
        {
            throw new ProxyAopenExportFileDoesNotExistException(
                "Clipping file [" + libraryFile.getPath() + "] does not exist" );
        }
        // The rules must be applied before initializeContext hands them to the paste context.
        rules.applyAOpenRules();

        // Initialize the library object here. This will open the zip file and throw
        // an exception if the file is not a valid zip library file.
        try
        {
            library = new ZipLibrary(libraryFile.getPath(), Library.SYSFRAG_TYPE, Library.READ_MODE);
        }
        catch( LibraryInvalidException e )
        {
            if(trace.general)
            {
                trace.info("The library file is invalid. Reason:[" + e.getMessage() + "]", e);
            }
            throw e; //rethrow the exception now so it can be handled. There's no point constructing this instance.
        }

    }

    /**
     * Call this method after rules are created and imported clipping library is loaded.
     * @param entry The entry for the system clipping information.
     * @param pasteContext The paste operation manager.
     * @throws CoreExpressionException This method throws the exception if the fragment paths can't be
     * resolved. The error is logged before it is rethrown.
     */
    private void initializeFragments(ZipLibrary.Entry entry, PasteContext pasteContext) throws CoreExpressionException
    {
        List<ZipLibrary.FragmentInfo> list = entry.getFragments();
        for (ZipLibrary.FragmentInfo fragmentInfo : list)
        {
            // Each fragment id from the clipping is mapped to a proxy. Its recorded parent path is
            // resolved against the current root, and that node becomes the parent of the pasted
            // fragment.
            ProxyObject po = pasteContext.getProxyHandle().findProxyWithId(fragmentInfo.id);
            try
            {
                CoreNode fragmentRootNode = session.getRoot().evalToNode(fragmentInfo.path);
                pasteContext.getRules().addTopLevelProxy(po, fragmentRootNode);
            }
            catch (CoreExpressionException e)
            {
                trace.error("Can't resolve fragment parent path to a CoreNode.", e);
                throw e;
            }
        }
    }

    /**
     * Runs the whole import. The paste context is rebuilt here, so any context from an earlier
     * initializeContext call is replaced.
     */
    public void performImport() throws LibraryInvalidException, CoreExpressionException, PasteException
    {
        if(trace.general)
        {
            trace.info("Performing import from [" + libraryFile.getPath() + "]");
        }

        // Construct the various objects needed for import functionality.
        pasteContext = initializeContext();
        // node restore operation
        performNodeImport(pasteContext);
        // trend restore operation
        performTrendImport(pasteContext);

        if(trace.general)
        {
            trace.info("Finished with import from [" + libraryFile.getPath() + "]");
        }
    }

    /**
     * Initialize the import objects into a usable state. The paste operation settings can now be set by the
     * caller of this method before the import operations are performed.
     * @return pasteContext The loaded data objects representing the import environment.
     * @throws LibraryInvalidException Method throws this exception if the clipping entry can't be selected.
     * @throws CoreExpressionException This method throws this exception if there's a problem determining the path
     * of the destination node to paste the fragment root.
     */
    public PasteContext initializeContext() throws LibraryInvalidException, CoreExpressionException
    {
        // Initialize the paste context with the library, rules, conflict reporter,
        // and the list of system fragments to import.
        ZipLibrary.Entry entry = library.selectEntry(DEFAULT_CLIPPING_NAME);

        // The context must exist before initializeFragments runs, since fragments are registered
        // on its handle and rules.
        pasteContext = ProxyManager.createPasteContext(library, rules, conflictReporter, progressReporter);
        initializeFragments(entry, pasteContext);
        return pasteContext;
    }

    /**
     * Call this method after the PasteContext has been initialized. This call is split from the trend import
     * so that nodes can be restored without restoring trend data.
     * @param pasteContext The context of the export dataset.
     * @throws PasteException if the node paste fails.
     */
    public void performNodeImport(PasteContext pasteContext) throws PasteException
    {
        // Must run after initializeContext and before performTrendImport, because trends attach to
        // the pasted nodes.
        ProxyManager.createNodes(pasteContext, session);
    }

    /**
     * Call this method in addition to performNodeImport to import the trend data (after the nodes are pasted).
     */
    public void performTrendImport(PasteContext pasteContext) throws PasteException
    {
        ProxyManager.createTrends(pasteContext, session);
    }

    /**
     * @return The paste context created by initializeContext, or null if it has not been created yet.
     */
    public PasteContext getPasteContext()
    {
        return pasteContext;
    }
}
