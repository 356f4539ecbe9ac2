/*
 * Reads a compressed archive through a pluggable DataSource: loadHeader parses a 20-byte header,
 * loadAllocationTable turns the entry table into tableEntries, and getDataEntry reads one entry's
 * bytes and inflates them with java.util.zip.Inflater. Subclasses supply initialize and
 * getInputStream, and must call loadHeader before loadAllocationTable because the table length
 * comes from the header. Every read through the data source adds its returned count to the static
 * TOTAL counter, which all instances share. Static helpers also inflate arbitrary byte arrays and
 * feed the .xml files of a directory to a DataOutputter.
 */
package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.builderutils.foundation.serialize.entries.CompressedArchiveTableEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class AbstractCompressedArchiveDataInputter implements ExtendedDataInputter {
    /**
     * Source of all archive bytes; getDataEntry passes the entry's stored offset as the start
     * argument of the three-argument read.
     */
    protected DataSource dataSource;
    /**
     * Byte length of the allocation table, taken from the header; loadAllocationTable allocates
     * exactly this many bytes.
     */
    protected int tableSize;
    /**
     * Filled in table order by loadAllocationTable; getEntryNames keeps that order.
     */
    List<CompressedArchiveTableEntry> tableEntries = new ArrayList<CompressedArchiveTableEntry>();
    int version;
    long archiveSize;

    abstract void initialize() throws IOException;

    @Override
    public abstract EntryInputStreamInfo getInputStream(String entryName);

    @Override
    public List<String> getEntryNames() {
        List<String> entryNames = new ArrayList<String>();
        for (CompressedArchiveTableEntry tableEntry : tableEntries) {
            entryNames.add(tableEntry.getName());
        }
        return entryNames;
    }

    /**
     * Header layout, big-endian as ByteBuffer reads by default: 4-byte magic number, 4-byte
     * version, 8-byte archive size, 4-byte table size, 20 bytes in all.
     */
    protected void loadHeader() throws IOException {
        //load header
        byte[] headerBytes = new byte[20];
        TOTAL += dataSource.read(headerBytes);

        ByteBuffer byteBuffer = ByteBuffer.wrap(headerBytes);


        int magicNumber = byteBuffer.getInt();

        if(magicNumber != 0x99435243) {
            throw new IOException("Invalid File Format.");
        }

        version = byteBuffer.getInt();
        archiveSize = byteBuffer.getLong();
        tableSize = byteBuffer.getInt();

        // A negative size is rejected here because loadAllocationTable uses it directly as an
        // array length.
        if(tableSize < 0) {
            throw new IOException("Invalid File Format.");
        }
    }

    /**
     * Each table record is an int name length, the name bytes, then three longs (offset,
     * compressed size, uncompressed size), so 28 + name bytes; a 5-byte name gives a 33-byte
     * record. The loop ends once the counted bytes reach tableSize, and a table cut off mid-record
     * makes the ByteBuffer throw BufferUnderflowException.
     */
    protected void loadAllocationTable() throws IOException {

        //load table
        byte[] tableBytes = new byte[tableSize];
        int numberOfBytesRead = 0;

        TOTAL += dataSource.read(tableBytes);

        ByteBuffer byteBuffer = ByteBuffer.wrap(tableBytes);

        while (numberOfBytesRead < tableSize) {
            int nameLength = byteBuffer.getInt();
            numberOfBytesRead += 4;

            // Bounding the length by the bytes left in the table keeps a corrupt value from
            // allocating a huge array or reading past the table.
            if(nameLength < 0 || nameLength > byteBuffer.remaining()) {
                throw new IOException("Invalid File Format.");
            }

            byte[] nameBytes = new byte[nameLength];
            byteBuffer.get(nameBytes);
            String entryName = new String(nameBytes);
            numberOfBytesRead += entryName.getBytes().length;

            long entryOffset = byteBuffer.getLong();
            numberOfBytesRead += 8;
            long compressedSize = byteBuffer.getLong();
            numberOfBytesRead += 8;
            long uncompressedSize = byteBuffer.getLong();
            numberOfBytesRead += 8;

            tableEntries.add(new CompressedArchiveTableEntry(entryName, nameLength, entryOffset, compressedSize, uncompressedSize));
        }

    }

    /**
     * Static, so it sums reads from every instance and subclass; nothing in this class resets it.
     */
    static int TOTAL = 0;

    public int getTotalBytesRead() {
        return TOTAL;
    }

    /**
     * Returns null instead of throwing on any failure: the outer catch also takes the IOExceptions
     * raised inside, after printing their stack trace.
     */
    protected CompressedArchiveDataEntry getDataEntry(CompressedArchiveTableEntry tableEntry) throws IOException {

        try {
            // All three values are later cast to int for array sizes and the read offset, so each
            // must lie in 0..Integer.MAX_VALUE; a size of 3000000000 is rejected here.
            if(tableEntry.getEntryOffset() < 0 || tableEntry.getEntryOffset() > Integer.MAX_VALUE
                    || tableEntry.getEntrySize() < 0 || tableEntry.getEntrySize() > Integer.MAX_VALUE
                    || tableEntry.getUncompressedSize() < 0 || tableEntry.getUncompressedSize() > Integer.MAX_VALUE) {
                throw new IOException("Invalid archive entry: " + tableEntry.getName());
            }
            int offset = (int) tableEntry.getEntryOffset();
            int entrySize = (int) tableEntry.getEntrySize();

            byte[] entryBytes = new byte[entrySize];
            TOTAL += dataSource.read(entryBytes, offset, entrySize);

            // Decompress the bytes
            Inflater decompresser = new Inflater();

            decompresser.setInput(entryBytes);
            int uncompressedSize = (int)tableEntry.getUncompressedSize();
            byte[] result = new byte[uncompressedSize];
            try {
                // One inflate call into a buffer sized from the table; if the stream yields fewer
                // bytes, the tail stays zero and the entry still reports uncompressedSize.
                decompresser.inflate(result);
            } catch(DataFormatException e) {
                e.printStackTrace();
                throw new IOException("Error uncompressing data entry \\n" + e.getMessage());
            }
            decompresser.end();

            return new CompressedArchiveDataEntry(tableEntry.getName(), result, uncompressedSize);

        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Inflates data of unknown size in 4096-byte chunks, appending each chunk to a growing output
     * until the inflater reports the end of the stream.
     */
    public static byte[] decompressByteArray(byte[] arrayToDecompress) throws IOException {
        Inflater decompresser = new Inflater();
        decompresser.setInput(arrayToDecompress);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buffer);
                // With no output and the inflater wanting more input or a dictionary, another pass
                // could make no progress, so the loop stops and returns what was decoded so far.
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    break;
                }
                output.write(buffer, 0, count);
            }
        } catch(DataFormatException e) {
            e.printStackTrace();
            throw new IOException("Error uncompressing data entry \\n" + e.getMessage());
        }
        decompresser.end();
        return output.toByteArray();
    }

    /**
     * size is an upper bound for the output; if size is 100 and inflate produces 60 bytes, the
     * returned array has 60 bytes.
     */
    public static byte[] decompressByteArray(byte[] arrayToDecompress, int size) throws IOException {

        byte[] decompressedBytes = new byte[size];

        Inflater decompresser = new Inflater();


        decompresser.setInput(arrayToDecompress);

        int uncompressedSize = 0;

        try {
            uncompressedSize = decompresser.inflate(decompressedBytes);
        } catch(DataFormatException e) {
            e.printStackTrace();
            throw new IOException("Error uncompressing data entry \\n" + e.getMessage());
        }
        decompresser.end();

        // Transfer bytes to the result
        ByteBuffer byteBuffer = ByteBuffer.wrap(decompressedBytes);
        byte[] destination = new byte[uncompressedSize];
        byteBuffer.get(destination);

        return destination;
    }


    /**
     * Not recursive: only visible regular files whose names end in .xml, case-insensitively, are
     * added, each under its bare file name, and each name is also appended to fileNames. listFiles
     * gives null when the path is not a readable directory, and then nothing is added.
     */
    public static void addDirectoryContents(File directory, DataOutputter dataOutputter, List<String> fileNames) {

        File[] files = directory.listFiles();

        if(files == null) {
            return;
        }

        //extract only the files in this directory

        for(File file : files) {
            if(file.isFile() && !file.isHidden() && file.getName().toLowerCase().endsWith(".xml")) {
                String entryName = file.getName();
                addFileContents(file, entryName, dataOutputter);
                fileNames.add(entryName);
            }
        }
    }

    /**
     * Reads the whole file, sized by file.length() cast to int, and writes it as a single entry;
     * exceptions are printed and swallowed, so one failing file does not stop the directory loop.
     */
    public static void addFileContents(File file, String entryName, DataOutputter dataOutputter) {

        try {
            FileInputStream fileInputStream = new FileInputStream(file);

            dataOutputter.writeEntry(entryName, readInputStreamIntoByteArray(fileInputStream, (int)file.length()));

            fileInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads into a buffer of the given length with one read call and closes the stream it was
     * given.
     */
    private static byte[] readInputStreamIntoByteArray(InputStream inputStream, int length) throws Exception {
        byte[] buffer = new byte[length];
        inputStream.read(buffer);
        inputStream.close();
        return buffer;
    }

    /**
     * getDataEntry uses the three-argument read; loadHeader and loadAllocationTable use the
     * one-argument read, which fills the next bytes in order.
     */
    public static interface DataSource {
        public int read(byte[] dest) throws IOException;
        public int read(byte[] dest, int start, int length) throws IOException;
    }

    /////////////////////////////////////////////////
    // Accessors
    /////////////////////////////////////////////////

    public List<CompressedArchiveTableEntry> getTableEntries() {
        return tableEntries;
    }

    public int getVersion() {
        return version;
    }

    public long getArchiveSize() {
        return archiveSize;
    }
}
