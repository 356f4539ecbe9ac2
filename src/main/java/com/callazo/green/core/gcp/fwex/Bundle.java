/*
 * Pairs an Entry's manifest fields with a zip archive, so that the entry's content can be sized
 * and read from the archive under the entry's name.
 */
package com.callazo.green.core.gcp.fwex;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ZippedFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public class Bundle extends Entry {
    private final static CJTrace trace = new CJTrace(Bundle.class);
    private final ZippedFile zippedFile;

    public Bundle(Entry entry, ZippedFile zippedFile) {
        super(entry.getName(), entry.getVersion(), entry.getFileNumber(), entry.getActions(), entry.getStatusStr());
        this.zippedFile = zippedFile;
    }

    /**
     * Looks up the archive member with this entry's name and returns 0 when there is none;
     * otherwise returns the ZipEntry size narrowed to int, which is -1 when the archive does not
     * record it.
     */
    public int getSize() {
        ZipEntry entry = zippedFile.getEntry(getName());
        if(entry == null)
            return 0;
        else
            return (int) entry.getSize();
    }

    public InputStream getStream() throws IOException {
        return zippedFile.getInputStream(getName());
    }
}
