/*
 * Declares a named store with an existence check, deletion, and buffered text or byte access for
 * reading and writing; each I/O method may throw IOException.
 */
package com.callazo.green.addonsupport.access;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A simple key/value store of strings.
 */
public interface DataStore {
    String getName();

    boolean exists();

    void delete() throws IOException;

    /**
     * The UTF8 variants name their charset, while the plain reader and writer do not say which one
     * they use.
     */
    BufferedReader getReaderUTF8() throws IOException;

    BufferedReader getReader() throws IOException;

    BufferedInputStream getInputStream() throws IOException;

    PrintWriter getWriterUTF8() throws IOException;

    PrintWriter getWriter() throws IOException;

    BufferedOutputStream getOutputStream() throws IOException;
}
