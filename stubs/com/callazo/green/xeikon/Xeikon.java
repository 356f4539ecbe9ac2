/*
 * Stand-in for com.callazo.green.xeikon.Xeikon, the converter between the legacy drawing tool's
 * binary .eiw/.sym files and their XML form (root "Xeikon" with FileInfo, Objects/MBICON ...).
 * The binary layout is not in this source tree, so this stand-in converts nothing: every
 * conversion is refused with an IOException and loadFileInfo reports the error and returns null,
 * as its callers expect of an unreadable file.
 */
package com.callazo.green.xeikon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;

/**
 * Refuses every conversion of the legacy binary format (see the note above).
 */
public class Xeikon {

    private static final String UNSUPPORTED =
            "the legacy binary .eiw format is not supported in this build";

    public void convertBinaryToXML(InputStream binaryInput, OutputStream xmlOutput) throws IOException {
        throw new IOException(UNSUPPORTED);
    }

    public void convertBinaryToXML(String binaryFilePath, OutputStream xmlOutput) throws IOException {
        throw new IOException(UNSUPPORTED + ": " + binaryFilePath);
    }

    public void convertBinaryToXML(String binaryFilePath, String xmlFilePath) throws IOException {
        throw new IOException(UNSUPPORTED + ": " + binaryFilePath);
    }

    public void convertXMLToBinary(InputStream xmlInput, String binaryFilePath) throws IOException {
        throw new IOException(UNSUPPORTED + ": " + binaryFilePath);
    }

    /**
     * Reads the file-info header of a binary file; here it prints the error and returns null.
     */
    public Document loadFileInfo(InputStream binaryInput) {
        System.out.println("Xeikon.loadFileInfo: " + UNSUPPORTED);
        return null;
    }
}
