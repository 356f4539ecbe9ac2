package com.callazo.green.core.proxy;

import com.callazo.green.core.proxy.library.LibraryInvalidException;

import org.jdom.Document;

/**
 * A paste context whose structure document is read and turned into proxies by the caller, which
 * may change the document in between (see ProxyManager.createIntermediatePasteContext).
 */
public interface IntermediatePasteContext extends PasteContext
{
    /**
     * Reads the structure document of the library, with its stylesheets applied.
     */
    public Document extractDoc() throws LibraryInvalidException;

    /**
     * Fills the proxy handle from a structure document.
     */
    public void extractHandleFromDoc(Document doc) throws XMLInputException;
}
