/*
 * Opens the given file and wraps it first in buffering and then in zip decoding, handing the zip
 * stream to a ZipStreamDataInputter so callers read serialized data from a zip archive.
 */
package com.callazo.green.datatable.util;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataInputter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.zip.ZipInputStream;

/**
 * Creates zip data inputters reading from a file.
 */
public class DataInputterFactory {

    public DataInputter create(File file) throws FileNotFoundException {
        // Throws FileNotFoundException when the file is missing or cannot be opened for reading.
        FileInputStream fileInputStream = new FileInputStream(file);
        BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        return new ZipStreamDataInputter(zipInputStream);
    }
}
