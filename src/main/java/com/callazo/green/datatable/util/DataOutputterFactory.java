/*
 * Opens the given file for writing and wraps it first in buffering and then in zip encoding,
 * returning a ZipStreamDataOutputter so callers write serialized data into a zip archive.
 */
package com.callazo.green.datatable.util;

import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataOutputter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Creates zip data outputters writing to a file.
 */
public class DataOutputterFactory {

    public DataOutputter create(File file) throws FileNotFoundException {
        // FileOutputStream creates or truncates the file, and throws FileNotFoundException if it
        // cannot be opened for writing.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        BufferedOutputStream outputStream = new BufferedOutputStream( fileOutputStream );
        ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
        return new ZipStreamDataOutputter(zipOutputStream);
    }
}
