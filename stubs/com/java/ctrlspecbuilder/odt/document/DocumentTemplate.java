/*
 * Stand-in for the document template interface of the in-house ODT template library
 * (com.java.ctrlspecbuilder.odt), which no package registry serves.
 */
package com.java.ctrlspecbuilder.odt.document;

import com.java.ctrlspecbuilder.odt.zip.ZipStreamDataInputter;

/**
 * Where a document's ODT template comes from.
 */
public interface DocumentTemplate {
    ZipStreamDataInputter getDocumentTemplateZipInputter();

    Document getDocument(String name);

    String getTemplateFileName();
}
