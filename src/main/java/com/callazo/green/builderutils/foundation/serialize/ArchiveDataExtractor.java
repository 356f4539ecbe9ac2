/*
 * Presents an archive that ArchiveDataInputter reads fully into memory as a DataExtractor, looking
 * entries up by name and copying them to byte arrays or files. Because the inputter is built in
 * the constructor, the header, table and all entry data are read from the stream before any other
 * method runs. Entry names from the archive become file names under a destination directory, and a
 * canonical-path check keeps them inside it. Entries with XML-like extensions are run through
 * XMLUtility when copied to a temp file.
 */
package com.callazo.green.builderutils.foundation.serialize;

import com.callazo.green.builderutils.foundation.serialize.entries.DataEntry;
import com.callazo.green.builderutils.foundation.xml.XMLUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom2.Document;

public class ArchiveDataExtractor implements DataExtractor {
    private ArchiveDataInputter dataInputter;

    /**
     * Consumes and parses the entire stream here; a bad magic number or an out-of-range size
     * surfaces as an IOException.
     */
    public ArchiveDataExtractor(InputStream inputStream) throws IOException {
        dataInputter = new ArchiveDataInputter(inputStream);
    }


    /////////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////////

    @Override
    public void open(File file) throws Exception {
    }

    @Override
    public void save(File file) throws Exception {

    }

    /////////////////////////////////////////////////////////
    // Accessors
    /////////////////////////////////////////////////////////

    @Override
    public List getTableEntries() {
        // Returns the inputter's own list through package access, so callers see the live table.
        return dataInputter.tableEntries;
    }

    @Override
    public int getArchiveVersion() {
        return dataInputter.version;
    }

    @Override
    public long getArchiveSize() {
        return dataInputter.archiveSize;
    }

    @Override
    public List<DataEntry> deleteEntries(List<DataEntry> dataEntries) {
        return null;
    }

    @Override
    public void overrideEntries(File[] files, String entryPath, boolean encrypted) throws IOException {

    }
    /**
     * The entry name is used as a path relative to destinationDirectory, so names with directory
     * parts create subfolders.
     */
    @Override
    public File dumpEntryToFile(String entryName, File destinationDirectory) throws Exception {
        EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
        // Get all contents of this data entry

        byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);

        // Save this data entry

        return writeByteArrayToFile(destinationDirectory, entryName, dataBytes);
    }

    private File writeByteArrayToFile(File dir,String name,byte[]buffer)throws Exception{
        File outFile=new File(dir,name);
        // Entry names come from the archive; keep them inside the target directory
        if(dir != null && !outFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        // Make sure that the directory exists
        outFile.getParentFile().mkdirs();
        FileOutputStream outputStream=new FileOutputStream(outFile);
        outputStream.write(buffer);
        outputStream.close();
        return outFile;
    }
    @Override
    public void dumpEntryToTempFile(String entryName, File temp) throws Exception {
        EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
        temp.getParentFile().mkdirs();
        FileOutputStream outputStream=new FileOutputStream(temp);
        // For these extensions the bytes are parsed and rewritten through XMLUtility; if parsing
        // or writing throws, the original bytes are written instead.
        if(entryName.endsWith(".xml") || entryName.endsWith(".cjv") || entryName.endsWith(".p")) {
            byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
            try {
                Document doc = XMLUtility.loadDocument(new ByteArrayInputStream(dataBytes));
                XMLUtility.writeDocument(outputStream,doc);
            }
            catch(Exception e) {
                outputStream.write(dataBytes);
            }
        }
        else {
            writeEntry(entryInputStreamInfo, outputStream);
        }
        outputStream.close();
    }

    private void writeEntry(EntryInputStreamInfo entryInputStreamInfo, FileOutputStream outputStream) throws Exception {
        byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
        outputStream.write(dataBytes);
    }

    /**
     * Reads up to length bytes with one read call, then closes the entry stream.
     */
    private byte[] readInputStreamIntoByteArray(InputStream inputStream, int length) throws Exception {
        byte[] buffer = new byte[length];
        inputStream.read(buffer);
        inputStream.close();
        return buffer;
    }
    @Override
    public byte[] getDataEntryBytes(String entryName) throws Exception {
        EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
        return readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
    }
    @Override
    public boolean isEncrypted(String entryName) {

        return false;
    }

    @Override
    public boolean hasEncryptedEntries() {
        return false;
    }

    @Override
    public ExtendedDataInputter getDataInputter() {
        return dataInputter;
    }
}
