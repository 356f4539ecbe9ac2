/*
 * Builds an archive in memory and writes it in one pass on close. writeEntry only stores the name
 * and buffer and grows the running tableSize and archiveSize. close then gives each entry its
 * offset and writes the 20-byte header, the table and the data, in that order. Nothing reaches the
 * stream before close because the data offsets depend on the final table size.
 */
package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.ArchiveDataEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.ArchiveTableEntry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArchiveDataOutputter implements DataOutputter{
    /**
     * Written first in the header; ArchiveDataInputter and ArchiveDataLazyInputter reject any file
     * that does not start with it.
     */
    public static final int MAGIC_NUMBER = 0x99415243;
    public static final int VERSION_NUMBER = 1;
    /**
     * 4-byte magic + 4-byte version + 8-byte archive size + 4-byte table size.
     */
    public static final int HEADER_SIZE = 20;

    /**
     * Starts at the header size; each writeEntry adds its table record and data length.
     */
    protected long archiveSize = HEADER_SIZE;
    protected int tableSize = 0;

    protected List<ArchiveDataEntry> dataEntries = new ArrayList<ArchiveDataEntry>();
    protected List<ArchiveTableEntry> tableEntries = new ArrayList<ArchiveTableEntry>();

    protected OutputStream outputStream;

    public ArchiveDataOutputter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Example: the name a.xml (5 bytes) with a 100-byte buffer adds 25 to tableSize and 125 to
     * archiveSize, so a one-entry archive totals 20 + 25 + 100 = 145 bytes.
     */
    @Override
    public void writeEntry(String name, byte[] buffer) throws Exception {
        // table entry: name length (4) + name bytes + offset (8) + size (8)
        int tableEntrySize = HEADER_SIZE + name.getBytes().length;
        tableSize += tableEntrySize;
        archiveSize += tableEntrySize + buffer.length;

        dataEntries.add(new ArchiveDataEntry(name, buffer));
    }

    @Override
    public void close() throws IOException {
        createTableEntries();
        writeHeader();
        writeTable();
        writeData();
    }

    private void writeHeader() throws IOException {
        // The wrapper is flushed but not closed, so the underlying stream stays open and the later
        // table and data writes follow directly.
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        dataOutputStream.writeInt(MAGIC_NUMBER);
        dataOutputStream.writeInt(VERSION_NUMBER);
        dataOutputStream.writeLong(archiveSize);
        dataOutputStream.writeInt(tableSize);
        dataOutputStream.flush();
    }

    private void writeTable() throws IOException {
        Iterator<ArchiveTableEntry> tableIterator = tableEntries.iterator();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        while (tableIterator.hasNext()) {
            ArchiveTableEntry archiveTableEntry = tableIterator.next();

            // The name length written here is the byte count that writeEntry added to tableSize,
            // so the table's length matches the header.
            dataOutputStream.writeInt(archiveTableEntry.getNameLength());
            dataOutputStream.write(archiveTableEntry.getName().getBytes());
            dataOutputStream.writeLong(archiveTableEntry.getEntryOffset());
            dataOutputStream.writeLong(archiveTableEntry.getEntrySize());
        }

        dataOutputStream.flush();
    }

    private void writeData() throws IOException {
        for (ArchiveDataEntry archiveDataEntry : dataEntries) {
            outputStream.write(archiveDataEntry.getBuffer());
        }
    }

    /**
     * Data starts right after the header and table. With tableSize 50 and entries of 100 and 30
     * bytes, the offsets are 70 and 170.
     */
    private void createTableEntries() {
        long dataOffset = HEADER_SIZE + tableSize;

        for (ArchiveDataEntry archiveDataEntry : dataEntries) {
            ArchiveTableEntry archiveTableEntry = new ArchiveTableEntry(
                    archiveDataEntry.getName(),
                    archiveDataEntry.getName().getBytes().length,
                    dataOffset,
                    archiveDataEntry.getBuffer().length);
            tableEntries.add(archiveTableEntry);

            dataOffset += archiveDataEntry.getBuffer().length;
        }
    }


}
