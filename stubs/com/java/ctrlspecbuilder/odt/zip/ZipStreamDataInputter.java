/*
 * Stand-in for the zip reader of the in-house ODT template library (com.java.ctrlspecbuilder.odt),
 * which no package registry serves. Only the members the spec renderer uses.
 */
package com.java.ctrlspecbuilder.odt.zip;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads every entry of a zip file (an ODT template) into memory, so the file may be deleted
 * right after construction. Entry order is kept.
 */
public class ZipStreamDataInputter {
    private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    public ZipStreamDataInputter(File zipFile) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory())
                    entries.put(entry.getName(), in.readAllBytes());
                in.closeEntry();
            }
        }
    }

    public List<String> getEntryNames() {
        return new ArrayList<String>(entries.keySet());
    }

    /**
     * @return the bytes of the entry, or null when there is no such entry
     */
    public byte[] getEntry(String name) {
        return entries.get(name);
    }

    /**
     * @return a stream over the entry, or null when there is no such entry
     */
    public InputStream getInputStream(String name) {
        byte[] data = entries.get(name);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
