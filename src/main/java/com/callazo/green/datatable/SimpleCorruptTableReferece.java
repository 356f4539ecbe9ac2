/*
 * Holds a fixed record of a table file that could not be loaded: its reference, its base name, a
 * state describing the failure, and the exception that was raised. Only the exception's message is
 * exposed.
 */
package com.callazo.green.datatable;

import com.callazo.green.datatable.engine.TableException;

public class SimpleCorruptTableReferece implements CorruptTableReference {
    private final String      corruptTableFileReference;
    private final String      corruptTableFileBasename;
    private final CorruptTableReferenceState corruptTableFileReferenceState;
    private final TableException corruptTableFileException;

    public SimpleCorruptTableReferece(String corruptTableFileReference, String corruptTableFileBasename, CorruptTableReferenceState corruptTableFileReferenceState, TableException corruptTableFileException) {
        this.corruptTableFileReference = corruptTableFileReference;
        this.corruptTableFileBasename = corruptTableFileBasename;
        this.corruptTableFileReferenceState = corruptTableFileReferenceState;
        this.corruptTableFileException = corruptTableFileException;
    }

    public String getCorruptTableFileReference() {
        return corruptTableFileReference;
    }

    public String getCorruptTableFileBasename() {
        return corruptTableFileBasename;
    }

    public CorruptTableReferenceState getCorruptTableReferenceState() {
        return corruptTableFileReferenceState;
    }

    /**
     * The message is read from the stored exception on each call, so a null exception given to the
     * constructor fails here rather than at construction.
     */
    public String getCorruptTableFileExceptionMessage() {
        return corruptTableFileException.getMessage();
    }
}
