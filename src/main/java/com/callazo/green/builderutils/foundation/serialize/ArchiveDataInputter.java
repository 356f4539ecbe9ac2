/*
 * Reads the uncompressed archive format written by ArchiveDataOutputter from a sequential
 * InputStream, all at once. The constructor runs loadHeader, loadAllocationTable and
 * loadAllEntries in that order because each consumes the next bytes of the stream. Entry data is
 * read back to back in table order, matching the outputter's layout of data right after the table;
 * the stored offsets are parsed but never used to seek. All entry buffers are then kept in
 * dataEntries keyed by name and served as ByteArrayInputStreams.
 */
package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.ArchiveDataEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.ArchiveTableEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ArchiveDataInputter implements ExtendedDataInputter {
    protected InputStream inputStream;
    protected int tableSize;
    List<ArchiveTableEntry> tableEntries = new ArrayList<ArchiveTableEntry>();
    /**
     * A HashMap keyed by name: a repeated name keeps only its last entry, and getEntryNames
     * returns names in hash order, not table order.
     */
    Map<String, DataEntry> dataEntries = new HashMap<String, DataEntry>();
    int version;
    long archiveSize;

    public ArchiveDataInputter(InputStream inputStream) throws IOException {
        this.inputStream = inputStream;

        //load the header
        loadHeader();

        loadAllocationTable();

        loadAllEntries();
    }

    @Override
    public EntryInputStreamInfo getInputStream(String entryName) {
        DataEntry entry = dataEntries.get(entryName);

        if(entry == null) {
            return null;
        }

        // A new stream for each call, so every caller starts reading the entry at position 0.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(entry.getBuffer());

        return new EntryInputStreamInfo(inputStream, entry.getBuffer().length);
    }

    private void loadAllEntries() throws IOException {
        for (ArchiveTableEntry archiveTableEntry : tableEntries) {
            dataEntries.put(archiveTableEntry.getName(), getDataEntry(archiveTableEntry));
        }

    }

    @Override
    public List<String> getEntryNames() {
        return new LinkedList<String>(dataEntries.keySet());
    }

    @Override
    public Map<String, DataEntry> getDataEntries() {
        return dataEntries;
    }

    protected ArchiveDataEntry getDataEntry(ArchiveTableEntry tableEntry) throws IOException {

        //load entry
        long entrySize = tableEntry.getEntrySize();
        // Each entry may be no larger than the space after the header and table: with archiveSize
        // 145 and tableSize 25, at most 145 - 20 - 25 = 100 bytes. The check is per entry, not a
        // running total.
        if(entrySize < 0 || entrySize > Integer.MAX_VALUE || entrySize > archiveSize - ArchiveDataOutputter.HEADER_SIZE - tableSize) {
            throw new IOException("Invalid archive entry: " + tableEntry.getName());
        }
        byte[] entryBytes = new byte[(int)entrySize];
        // readFully throws EOFException if the stream ends before the entry is complete.
        IOUtils.readFully(inputStream, entryBytes);

        return new ArchiveDataEntry(tableEntry.getName(), entryBytes);
    }

    private void loadHeader() throws IOException {
        //load header
        byte[] headerBytes = new byte[ArchiveDataOutputter.HEADER_SIZE];
        IOUtils.readFully(inputStream, headerBytes);

        ByteBuffer byteBuffer = ByteBuffer.wrap(headerBytes);


        int magicNumber = byteBuffer.getInt();

        if(magicNumber != ArchiveDataOutputter.MAGIC_NUMBER) {
            throw new IOException("Invalid File Format.");
        }

        version = byteBuffer.getInt();
        archiveSize = byteBuffer.getLong();
        tableSize = byteBuffer.getInt();

        // The table must fit in the declared archive size after the 20-byte header; a negative
        // size would also fail as an array length.
        if(tableSize < 0 || tableSize > archiveSize - ArchiveDataOutputter.HEADER_SIZE) {
            throw new IOException("Invalid File Format.");
        }
    }

    /**
     * Each record is an int name length, the name bytes, and two longs (offset, size), so 20 +
     * name bytes.
     */
    private void loadAllocationTable() throws IOException {

        //load table
        byte[] tableBytes = new byte[tableSize];
        int numberOfBytesRead = 0;

        IOUtils.readFully(inputStream, tableBytes);

        ByteBuffer byteBuffer = ByteBuffer.wrap(tableBytes);

        while (numberOfBytesRead < tableSize) {
            int nameLength = byteBuffer.getInt();
            numberOfBytesRead += 4;

            if(nameLength < 0 || nameLength > byteBuffer.remaining()) {
                throw new IOException("Invalid File Format.");
            }

            byte[] nameBytes = new byte[nameLength];
            byteBuffer.get(nameBytes);
            String entryName = new String(nameBytes);
            numberOfBytesRead += entryName.getBytes().length;

            long entryOffset = byteBuffer.getLong();
            numberOfBytesRead += 8;
            long entrySize = byteBuffer.getLong();
            numberOfBytesRead += 8;

            tableEntries.add(new ArchiveTableEntry(entryName, nameLength, entryOffset, entrySize));
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void close() {
        // closeQuietly ignores any error raised while closing.
        IOUtils.closeQuietly(inputStream);
    }

     @Override
    public boolean isEncrypted(String entryName) {
        return false;
    }

    @Override
    public boolean hasEncryptedEntries() {
        return false;
    }
}
