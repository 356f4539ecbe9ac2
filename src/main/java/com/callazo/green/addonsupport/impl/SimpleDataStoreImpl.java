/*
 * File-backed DataStore: the name is resolved against the store directory to one backing file, and
 * each call opens a new reader, writer or stream on it that the caller must close. Writers create
 * missing parent folders first; readers do not, so reading a missing store throws
 * FileNotFoundException.
 */
package com.callazo.green.addonsupport.impl;

import com.callazo.green.addonsupport.access.DataStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.jetbrains.annotations.NotNull;

class SimpleDataStoreImpl implements DataStore {
    private final String name;
    private final File backingFile;

    public SimpleDataStoreImpl(String name, File dir) {
        this.name = name;
        this.backingFile = new File(dir,name);
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean exists() {
        // An empty file counts as absent, so a store truncated by opening a writer without writing
        // reports false.
        return backingFile.exists() && backingFile.length() > 0;
    }

    public void delete() throws IOException {
        // The boolean result of File.delete is ignored, so a failed delete raises no exception.
        backingFile.delete();
    }

    @NotNull
    public BufferedReader getReaderUTF8() throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(backingFile),"UTF-8"));
    }

    @NotNull
    public BufferedReader getReader() throws IOException {
        // Uses the platform default charset, unlike getReaderUTF8.
        return new BufferedReader(new FileReader(backingFile));
    }

    @NotNull
    public BufferedInputStream getInputStream() throws IOException {
        return new BufferedInputStream(new FileInputStream(backingFile));
    }

    @NotNull
    public PrintWriter getWriterUTF8() throws IOException {
        backingFile.getParentFile().mkdirs();
        // Opening replaces any existing content, since FileOutputStream truncates by default.
        return new PrintWriter(new OutputStreamWriter(new FileOutputStream(backingFile),"UTF-8"));
    }

    @NotNull
    public PrintWriter getWriter() throws IOException {
        backingFile.getParentFile().mkdirs();
        return new PrintWriter(new FileWriter(backingFile));
    }

    @NotNull
    public BufferedOutputStream getOutputStream() throws IOException {
        backingFile.getParentFile().mkdirs();
        return new BufferedOutputStream(new FileOutputStream(backingFile));
    }
}
