package com.callazo.salamander.utility;

import com.callazo.salamander.common.FileUtility;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A file that extends a normal {@link File} with methods that allow accessing
 * the contents of a zip file.  If the file does not exist or is empty, it
 * is treated as an empty zip file that can be added to with {@link #addEntry}.
 *
 * All entries in the zip file are automatically tested to ensure the CRC
 * checksum matches. If not, then a {@link ZipException} is thrown.  This
 * should catch most data corruption problems.
 *
 * Entries are only added to the file once {@link #commit} is called.  Until
 * then, they can only be accessed via {@link #getInputStream}, etc.  This
 * is done in a way that ensures that the ordering of the entries is the
 * same in the final zip file as specified by the calls to {@link #addEntry}.
 *
 * Invariants:
 * the entryList always reflects the order that entries will be added
 * the file is open for input if and only if zfile != null
 *
 */
public class ZippedFile extends File implements Closeable {
    /**
     * Synchronized with the actual file.  Order is in order entries will be added
     */
    private List<ZipEntry> entryList = new ArrayList<>();
    private List<ZipEntry> unmodifiableEntryList;

    private ZipFile zfile;

    /**
     * Set while new entries added.  An entry that was added will have an entry in both
     * addedEntries and addedEntrySources that can be matched by the index in
     * addedEntries. This is because ZipEntry only allows access to the entry's name
     * and not any sort of index.
     *
     * If either of these are non-null, then both must be.
     */
    private List<ZipEntry> addedEntries;
    private List<File> addedEntrySources;

    /**
     * Streams opened by {@link #getInputStream(ZipEntry)} on the sources of added entries.
     * They are closed by {@link #close()}.
     */
    private List<InputStream> addedEntryInputStreams;

    private boolean preserveTime = true;

    public ZippedFile(String pathname) throws IOException {
        super(pathname);
        // The constructor opens and validates the file immediately, and throws if the zip is
        // unreadable or fails its CRC check.
        open();
    }

    public ZippedFile(File file) throws IOException {
        this(file.getPath());
    }

    public void setPreserveTime(boolean preserveTime) {
        this.preserveTime = preserveTime;
    }

    /**
     * Closes this ZippedFile and discards all entries, including added entries
     * that have not been committed.
     *
     * @throws IOException exception if IO exception occurs
     */
    @Override
    public void close() throws IOException {
        // Close streams opened on added entries' sources, if any
        if (addedEntryInputStreams != null) {
            for (InputStream is : addedEntryInputStreams) {
                FileUtility.closeQuiet(is);
            }
            addedEntryInputStreams = null;
        }

        entryList = new ArrayList<>();
        // Drops the cached unmodifiable view, because it wraps the old entryList that was just
        // replaced.
        unmodifiableEntryList = null;
        addedEntries = null;
        addedEntrySources = null;

        // Setting zfile to null inside the try block means the invariant "open only if zfile !=
        // null" holds even if closing the ZipFile throws. Try-with-resources skips a null
        // resource, so this is also fine when no zip was open.
        try (Closeable closeableZfile = zfile) {
            zfile = null;
        }
    }

    public List<ZipEntry> getEntries() {
        // The view is created lazily and reflects later additions. It is reset when close()
        // replaces entryList.
        if (unmodifiableEntryList == null)
            unmodifiableEntryList = Collections.unmodifiableList(entryList);
        return unmodifiableEntryList;
    }

    /**
     * Returns the entry with the given name, or <code>null</code> if there is no such entry.
     */
    public ZipEntry getEntry(String name) {
        for (ZipEntry entry : entryList)
            if (entry.getName().equals(name)) return entry;
        return null;
    }

    /**
     * Retrieves a reader for the named entry.
     *
     * @param name to be retrieved
     * @return reader for entry
     * @throws IOException if IO exception occurs
     */
    public Reader getReader(String name) throws IOException {
        // Decodes with the platform default charset.
        return new InputStreamReader(getInputStream(name));
    }

    /**
     * Retrieves a InputStream for the named entry.
     *
     * @param name to be retrieved
     * @return InputStream for named entry
     * @throws IOException if IO exception occurs
     */
    public InputStream getInputStream(String name) throws IOException {
        ZipEntry entry = getEntry(name);
        if (entry == null) throw new ZipException("entry \"" + name + "\" not found");
        return getInputStream(entry);
    }

    /**
     * Retrieves a InputStream for the given entry.
     *
     * @param entry to be retrieved
     * @return InputStream for entry
     * @throws IOException if IO exception occurs
     */
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        // ZipEntry does not override equals, so indexOf matches by identity. Only the exact object
        // returned by addEntry is found here; a ZipEntry with the same name is not.
        int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;

        // Here zfile is null when the file was missing or empty. In that case every entry in
        // entryList is an added one, so this branch is only reached with an open zfile.
        if (addIdx == -1)             // If entry comes from the previous ZipFile, just get that
            return zfile.getInputStream(entry);
        else {
            // If entry is one freshly added, then get from new source file and keep track of the input stream we open
            File source = addedEntrySources.get(addIdx);
            InputStream is = new BufferedInputStream(new FileInputStream(source));
            if (addedEntryInputStreams == null) addedEntryInputStreams = new ArrayList<>();
            // The stream is tracked so close() can release it. The caller may still close it
            // earlier.
            addedEntryInputStreams.add(is);
            return is;
        }
    }

    /**
     * Adds a new entry to this ZippedFile. This does not modify the file on the file system
     * until <code>{@link #commit()}</code> is called.
     *
     * @param name   empty entry name
     * @param source of data to add
     * @return new empty entry
     * @throws IOException if IO exception occurs
     * @throws ZipException if zip exception is thrown
     */
    public ZipEntry addEntry(String name, File source) throws IOException {
        // Names must be unique. The lookup is exact and case-sensitive, unlike the single-argument
        // findEntries.
        if (getEntry(name) != null) throw new ZipException("Entry already exists:'" + name + "'");

        if (!source.exists() || !source.canRead())
            throw new FileNotFoundException("Data source (" + source.getAbsolutePath() + ") is not available");

        return addEntryHelper(name, source);
    }

    /**
     * Adds a new entry to this ZippedFile from the specified InputStream.
     * The data is copied into a temporary file prior to actually writing the file to the zfile.
     *
     * @param source InputStream of data to add
     * @return newly added entry
     * @throws IOException if IO exception occurs
     * @throws ZipException if zip exception is thrown
     */
    public ZipEntry addEntry(String name, InputStream source) throws IOException {
        if (getEntry(name) != null) throw new ZipException("Entry already exists");
        // The stream is copied to a temporary file right away, so the caller's stream can be
        // reused or closed once this returns. This method never closes it. The temporary file is
        // deleted only at JVM exit.
        File tmpFile = File.createTempFile("zpdfile_src", null);
        tmpFile.deleteOnExit();

        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
            FileUtility.streamCopy(source, os);
        }
        return addEntryHelper(name, tmpFile);
    }

    public ZipEntry addEntry(String name, Reader source) throws IOException {
        return addEntry(name, source, null);
    }

    /**
     * Adds a new entry to this ZippedFile from the specified Reader.
     * The data is copied into a temporary file prior to actually writing the file to the zfile.
     *
     * @param source Reader of text data to add
     * @return newly added entry
     * @throws IOException if IO exception occurs
     * @throws ZipException if zip exception is thrown
     */
    public ZipEntry addEntry(String name, Reader source, String encoding) throws IOException {
        if (getEntry(name) != null) throw new ZipException("Entry already exists");
        File tmpFile = File.createTempFile("zpdfile_src", null);
        tmpFile.deleteOnExit();

        try (OutputStream os = new FileOutputStream(tmpFile);
             Writer writer = new BufferedWriter(encoding != null ? new OutputStreamWriter(os, encoding) : new OutputStreamWriter(os))) {
            FileUtility.streamCopy(source, writer);
        }
        return addEntryHelper(name, tmpFile);
    }

    /**
     * Searches for a <strong>list</strong> of entries that match the patten using
     * {@link Pattern#matcher(CharSequence)}<code>.matches()</code>.
     *
     * @param pattern a Pattern constructed to search for
     * @return list of ZipEntry that match pattern
     */
    public List<ZipEntry> findEntries(Pattern pattern, boolean includeDirectories) {
        List<ZipEntry> results = new ArrayList<>();
        for (ZipEntry entry : entryList) {
            // exclude directories if includeDirectories = false
            if ((!includeDirectories) && entry.isDirectory()) continue;

            // if found instance of name then add
            if (pattern.matcher(entry.getName()).matches())
                results.add(entry);
        }
        return results;
    }

    /**
     * Searches for a <strong>list</strong> of entries that match the patten using
     * {@link Pattern#matcher(CharSequence)}<code>.matches()</code>.
     *
     * @param pattern a Pattern constructed to search for
     * @return list of ZipEntry that match pattern
     */
    public List<ZipEntry> findEntries(String pattern) {
        // The match is case-insensitive and must cover the whole name, and directory entries are
        // excluded. For example, ".*\.xml" matches "A/B.XML" but not "b.xml.bak".
        return findEntries(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE), false);
    }

    /**
     * Creates the new zfile and populates it with the current entries.
     * In addition to copying the entries from the old zfile to the new one, any entries
     * added with <code>{@link #addEntry}</code> are now also added to the new file.
     * Once committed, the order of entries, as specified in the original constructor
     * plus additions in the call to {@link #addEntry}, is maintained.
     *
     * @throws IOException if IO exception occurs
     * @throws ZipException if zip exception is thrown
     */
    public void commit() throws IOException {
        // Handle case of no entries
        if (entryList.isEmpty()) {
            // Resets to a zero-length file, which open() treats as an empty zip. Any uncommitted
            // additions are discarded by close() first.
            close();

            // Delete old file (now non-existent zip) and replace with empty file
            if (exists() && !delete()) {
                throw new IOException("Cannot delete old file");
            }

            if (!createNewFile()) {
                throw new IOException("Cannot create new file");
            }
            open();
            return;
        }

        // The new zip is built beside the original, so a failure part way through leaves the
        // original file untouched.
        File tmpZipFile = new File(getPath() + ".TMP_ZPDCMT");

        // Make sure directory exists if one is specified
        File parentDir = tmpZipFile.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs())
            throw new IOException("Cannot create directory " + parentDir.getAbsolutePath());
        boolean oldFileDeleted = false;
        try {
            // Scoping of streams is important so they are always closed prior to the delete/replace() calls
            try (FileOutputStream fos = new FileOutputStream(tmpZipFile);
                 ZipOutputStream zos = new ZipOutputStream(fos))
            {
                // Loop through entryList because it contains the correct order of entries
                for (ZipEntry entry : entryList) {
                    // Directory entries are dropped on every commit, so they do not survive a
                    // round trip. They still appear in entryList until the next open().
                    if (entry.isDirectory()) continue; // Directory entries are not written

                    InputStream is = null;
                    try {
                        // The source lists must stay populated until this loop finishes. close()
                        // below clears them, which is why it runs only after all entries are
                        // copied.
                        int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
                        long modTime;
                        if (addIdx != -1) { // We have added files
                            File source = addedEntrySources.get(addIdx);
                            modTime = source.lastModified();
                            is = new BufferedInputStream(new FileInputStream(source));
                        }
                        else {
                            modTime = entry.getTime();
                            is = zfile.getInputStream(entry);
                        }

                        // Create new entry and copy from old/new file
                        ZipEntry newEntry = new ZipEntry(entry.getName());
                        // Added entries take the source file's modification time. Existing entries
                        // keep the time stored in the old zip.
                        newEntry.setTime(modTime);
                        zos.putNextEntry(newEntry);

                        FileUtility.streamCopy(is, zos);

                    } finally {
                        FileUtility.closeQuiet(is);
                    }
                }
            }

            // Delete old file and rename newly created file to replace this file object
            close();
            if (exists() && !delete()) {
                throw new IOException("Cannot delete old file");
            }
            oldFileDeleted = true;
            // renameTo may fail, for example across file systems. The finally block then keeps
            // the temporary zip, as it holds the only copy of the archive.
            if (!tmpZipFile.renameTo(this)) {
                throw new IOException("Cannot rename temporary file");
            }
            // Re-reading the new file rebuilds entryList. That re-runs the CRC validation, and
            // returns fresh ZipEntry objects, so entries returned by addEntry no longer match by
            // identity.
            open();
        } finally {
            if (!oldFileDeleted && tmpZipFile.exists()) //noinspection ResultOfMethodCallIgnored
                tmpZipFile.delete();
        }
    }

    /**
     * Opens ZipFile and creates the list of ZipEntries for this ZippedFile.
     * This should only be called when {@link #zfile} is null.
     *
     * @throws IOException if IO exception occurs
     */
    private void open() throws IOException {
        // A missing or zero-length file leaves zfile null and entryList empty, so it behaves as an
        // empty zip.
        if (!exists() || length() == 0) return; // Don't bother if file doesn't exist or is empty
        try {

            // Try to open the file. If fail (due to missing CEN), fix and try again
            zfile = openZipFile();

            // Do the really expensive validate only when opening the file
            validate(zfile);

            entryList = new ArrayList<>(Collections.list(zfile.entries()));
        }
        catch (IOException e) {
            // If anything goes wrong, clear out the entry list so nothing can be done with it
            // Note that this behavior is an (un)invariant - the zfile field may be non-null if exception is thrown
            try (Closeable loczfile = zfile) {
                entryList = new ArrayList<>();
                throw e;
            }
        }
    }

    private ZipFile openZipFile() throws IOException {
        try {
            return new ZipFile(this);
        }
        catch (IOException e)
        {
            // One repair attempt only. If conversion reports nothing was done, the original
            // exception is rethrown; if the second open fails, that exception propagates.
            if (!ZipConvert.convertIfMissingCEN(this))
                throw e;
            SalamanderServiceProvider.instance().provide().logFault("Found corrupt zip file " + this + " and fixed it (missing CEN problem)");
            return new ZipFile(this);
        }
    }

    private static void validate(ZipFile zfile) throws IOException {
        Enumeration<? extends ZipEntry> entries = zfile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            
            // Each entry is fully decompressed to compute its CRC, so opening costs a full read of
            // the archive.
            try (InputStream is = zfile.getInputStream(entry)) {
                long crc = crc32Checksum(is);

                if (crc != entry.getCrc()) {
                    throw new ZipException(zfile.getName() + " invalid because CRC for " + entry.getName() + " does not match expected value");
                }
            }
            catch (InternalError e) {
                throw new ZipException(e.getMessage());
            }
        }
    }

    private ZipEntry addEntryHelper(String name, File source) {
        ZipEntry newEntry = new ZipEntry(name);

        // (lazily) initialize lists used to find previously added files by ZipEntry in getInputStream()
        if (addedEntries == null) {
            addedEntries = new ArrayList<>();
            addedEntrySources = new ArrayList<>();
        }

        addedEntries.add(newEntry);
        addedEntrySources.add(source);
        // entryList order is the write order in commit(), so added entries follow existing ones in
        // call order.
        entryList.add(newEntry);
        return newEntry;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases any ZipFile and streams not closed explicitly.
        super.finalize();
        close();
    }

    public static long crc32Checksum(InputStream in) throws IOException {
        return checkSum(in, new CRC32());
    }

    public static long checkSum(InputStream in, Checksum checksumImpl) throws IOException {
        // Reads the stream to its end in 10240-byte chunks, so the stream is consumed. The caller
        // owns closing it. The Checksum object is updated in place.
        byte[] buffer = new byte[10240];
        int bytesRead;
        while((bytesRead = in.read(buffer)) != -1) {
            checksumImpl.update(buffer, 0, bytesRead);
        }

        return checksumImpl.getValue();
    }
}
