package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.io.File;

import org.jdom.Document;

/**
 * Base of the graphic converters: builds a document from the source file, then runs it through the
 * conversion into the process memory, which writes the view file.
 */
public abstract class PageConverter {

    protected File source;
    protected ProcessMemory memory;
    protected Document resultDoc;

    /**
     * Builds the document and processes it.
     * @return the memory holding the converted view
     */
    public ProcessMemory convertDocument() throws CJFatalGraphicsConversionException {
        // createDom must set resultDoc. A null document stops the conversion here, naming the
        // source file, before processDocument runs.
        createDom();
        if (resultDoc == null) {
            throw new CJFatalGraphicsConversionException("Could not read " + source.getName());
        }
        processDocument();
        // Returns the memory field as processDocument left it. It stays null unless a subclass
        // sets it.
        return memory;
    }

    protected abstract void createDom() throws CJFatalGraphicsConversionException;

    protected abstract void processDocument() throws CJFatalGraphicsConversionException;

    public Document getResultDocument() {
        return resultDoc;
    }
}
