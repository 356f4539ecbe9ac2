/*
 * Reads the same archive format as ArchiveDataInputter, but on demand from a RandomAccessFile.
 * Construction parses only the header and table; each getInputStream call seeks to the entry's
 * stored offset and reads its bytes. The file stays open until close is called. Entries are found
 * by name in a HashMap, so a repeated name keeps its last table record, and sizes are checked
 * against the real file length rather than the header's archive size.
 */
package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.ArchiveDataEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.ArchiveTableEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ArchiveDataLazyInputter implements DataInputter{
    private RandomAccessFile randomFile;
    private int tableSize;
    /**
     * Keyed by entry name; holds only locations and sizes, never entry data.
     */
    Map<String, ArchiveTableEntry> tableEntries = new HashMap<String, ArchiveTableEntry>();
    int version;
    long archiveSize;

    public ArchiveDataLazyInputter(File inputFile) throws IOException {
        randomFile = new RandomAccessFile(inputFile, "r");

        //load the header
        loadHeader();

        loadAllocationTable();
    }

    @Override
    public EntryInputStreamInfo getInputStream(String entryName) {
        try {
            ArchiveTableEntry tableEntry = tableEntries.get(entryName);

            if(tableEntry == null) {
                return null;
            }

            ArchiveDataEntry entry = getDataEntry(tableEntry);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(entry.getBuffer());

            return new EntryInputStreamInfo(inputStream, entry.getBuffer().length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private ArchiveDataEntry getDataEntry(ArchiveTableEntry tableEntry) throws IOException {

        //load entry
        long entryOffset = tableEntry.getEntryOffset();
        long entrySize = tableEntry.getEntrySize();
        // The entry must lie wholly inside the file: with a file length of 1000 and entrySize 200,
        // offsets up to 800 pass and 801 fails. Writing it as offset > length - size avoids the
        // overflow that offset + size could cause.
        if(entryOffset < 0 || entrySize < 0 || entrySize > Integer.MAX_VALUE || entryOffset > randomFile.length() - entrySize) {
            throw new IOException("Invalid archive entry: " + tableEntry.getName());
        }
        byte[] entryBytes = new byte[(int)entrySize];
        randomFile.seek(entryOffset);
        // One read call starting at the seek position.
        randomFile.read(entryBytes);

        return new ArchiveDataEntry(tableEntry.getName(), entryBytes);
    }

    private void loadHeader() throws IOException {
        //load header
        byte[] headerBytes = new byte[ArchiveDataOutputter.HEADER_SIZE];
        // The file pointer starts at 0, so this reads the header, and loadAllocationTable
        // continues right after it.
        randomFile.read(headerBytes);

        ByteBuffer byteBuffer = ByteBuffer.wrap(headerBytes);


        int magicNumber = byteBuffer.getInt();

        if(magicNumber != ArchiveDataOutputter.MAGIC_NUMBER) {
            throw new IOException("Invalid File Format.");
        }

        version = byteBuffer.getInt();
        archiveSize = byteBuffer.getLong();
        tableSize = byteBuffer.getInt();

        // Bounded by the actual file length after the header, so a table can never claim more
        // bytes than the file holds.
        if(tableSize < 0 || tableSize > randomFile.length() - ArchiveDataOutputter.HEADER_SIZE) {
            throw new IOException("Invalid File Format.");
        }
    }

    private void loadAllocationTable() throws IOException {

        //load table
        byte[] tableBytes = new byte[tableSize];
        int numberOfBytesRead = 0;

        randomFile.read(tableBytes);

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

            tableEntries.put(entryName, new ArchiveTableEntry(entryName, nameLength, entryOffset, entrySize));
        }
    }

    @Override
    public List<String> getEntryNames() {
        // A copy of the map's keys, in hash order.
        return new ArrayList<String>(tableEntries.keySet());
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(randomFile);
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
