package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

public class ZippedFile implements Closeable {
    private ZipFile zfile;
    private File file;
    private List<ZipEntry> entryList = new ArrayList<ZipEntry>();
    private List<ZipEntry> unmodifiableEntryList;
    private List<ZipEntry> addedEntries;
    private List<File> addedEntrySources;
    private List<InputStream> addedEntryInputStreams;

    // when true, extracted files get the modification time of their zip entry
    private boolean preserveTime = true;

    public ZippedFile(String pathname) throws IOException {
        file = new File(pathname);
        open();
    }

    public ZippedFile(String parent, String child) throws IOException {
        file = new File(parent, child);
        open();
    }

    public ZippedFile(File parent, String child) throws IOException {
        file = new File(parent, child);
        open();
    }

    public ZippedFile(File file) throws IOException {
        this(file.getPath());
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public boolean exists() {
        return file.exists();
    }

    public long length() {
        return file.length();
    }

    public File toFile() {
        return file;
    }

    public void setPreserveTime(boolean preserveTime) {
        this.preserveTime = preserveTime;
    }

    @Override
    public void close() throws IOException {
        if (addedEntryInputStreams != null) {
            for (InputStream is : addedEntryInputStreams) {
                IOUtils.closeQuietly(is);
            }
            addedEntryInputStreams = null;
        }
        entryList = new ArrayList<ZipEntry>();
        unmodifiableEntryList = null;
        addedEntries = null;
        addedEntrySources = null;
        IOUtils.closeQuietly(zfile);
        zfile = null;
    }

    /**
     * Returns an unmodifiable list of the entries in this object.
     *
     * @return an unmodifiable list of the entries in this object.
     */
    public List<ZipEntry> getEntries() {
        if (unmodifiableEntryList == null) {
            unmodifiableEntryList = Collections.unmodifiableList(entryList);
        }
        return unmodifiableEntryList;
    }

    /**
     * Returns the ZipEntry for the specified name.
     *
     * @param name name of the entry to get
     * @return the zip entry, or null if one with that name is not in this object.
     */
    public ZipEntry getEntry(String name) {
        for (ZipEntry entry : entryList) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Returns a reader for the specified entry. The default encoding is used.
     *
     * @param name the name of the entry
     * @return a reader for the specified entry
     * @throws IOException if an error occurs while trying to get the entry
     */
    public Reader getReader(String name) throws IOException {
        return new InputStreamReader(getInputStream(name));
    }

    /**
     * Returns an InputStream for the specified entry.
     *
     * @param name the name of the entry
     * @return an InputStream for the specified entry
     * @throws IOException if an error occurs while trying to get the entry
     */
    public InputStream getInputStream(String name) throws IOException {
        ZipEntry entry = getEntry(name);
        if (entry == null) {
            throw new ZipEntryNotFoundException("entry \"" + name + "\" not found");
        }
        return getInputStream(entry);
    }

    /**
     * Returns an InputStream for the specified entry.
     *
     * @param entry the entry
     * @return an InputStream for the specified entry
     * @throws IOException if an error occurs while trying to get the entry
     */
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        // Entries added since the last commit are matched by identity against addedEntries and
        // read from their source file; all others come from the opened zip. Streams opened here
        // for added entries are tracked so close() can release them even if the caller does not.
        int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
        if (addIdx == -1) {
            // zfile is null when the file was missing or empty at open time, so reading an entry
            // that was not added is only valid once a non-empty zip has been opened.
            return zfile.getInputStream(entry);
        } else {
            File source = addedEntrySources.get(addIdx);
            InputStream is = new BufferedInputStream(new FileInputStream(source));
            if (addedEntryInputStreams == null) {
                addedEntryInputStreams = new ArrayList<InputStream>();
            }
            addedEntryInputStreams.add(is);
            return is;
        }
    }

    /**
     * Adds a new entry to the list, using the file as the source of the entry. If an entry with
     * the specified name already exists in the list, then a ZipEntryAlreadyExistsException
     * is thrown and the entry list is not changed.
     *
     * @param name   the new name of the entry
     * @param source the source file
     * @return the new entry
     * @throws IOException                      if the entry could not be added
     * @throws ZipEntryAlreadyExistsException   if the entry already exists
     * @throws NullPointerException             if name or source is null
     */
    public ZipEntry addEntry(String name, File source) throws IOException {
        if (getEntry(name) != null) {
            throw new ZipEntryAlreadyExistsException("Entry already exists:'" + name + "'");
        }

        if (!source.exists() || !source.canRead()) {
            throw new FileNotFoundException("Data source (" + source.getAbsolutePath() + ") is not available");
        }

        return addEntryHelper(name, source);
    }

    /**
     * Adds a new entry to the list, using the stream as the source of the entry. If an entry with
     * the specified name already exists, a ZipEntryAlreadyExistsException is thrown.
     *
     * @param name   the new name of the entry
     * @param source the source stream
     * @return the new entry
     * @throws IOException                      if the entry could not be added
     * @throws ZipEntryAlreadyExistsException   if the entry already exists
     * @throws NullPointerException             if name or source is null
     */
    public ZipEntry addEntry(String name, InputStream source) throws IOException {
        if (getEntry(name) != null) {
            throw new ZipEntryAlreadyExistsException("Entry already exists");
        }

        // The stream is copied to a temp file at once so the caller's stream can be closed. The
        // copy stays readable until commit() and is removed at exit.
        File tmpFile = File.createTempFile("zpdfile_src", null);
        tmpFile.deleteOnExit();

        try(OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
            CJIoUtils.streamCopy(source, os);
        }

        return addEntryHelper(name, tmpFile);
    }

    /**
     * Adds a new entry to the list. An OutputStream is returned which can then
     * be written to and will be used as the source of the entry. If an entry with
     * the specified name already exists, a ZipEntryAlreadyExistsException is thrown.
     *
     * @param name   the new name of the entry
     * @return an OutputStream for writing the content of the new entry
     * @throws IOException                      if the entry could not be added
     * @throws ZipEntryAlreadyExistsException   if the entry already exists
     */
    public OutputStream addEntryUsingTempFile(String name) throws IOException {
        if (getEntry(name) != null) {
            throw new ZipEntryAlreadyExistsException("Entry already exists");
        }

        File tmpFile = File.createTempFile("zpdfile_src", null);
        tmpFile.deleteOnExit();

        // The entry is registered before any data is written, and its source is the temp file
        // itself. Whatever is in the file when commit() runs is what gets stored, so the returned
        // stream must be closed first.
        addEntryHelper(name, tmpFile);   // when OutputStream is closed, all the data written to it will be there.
        return new BufferedOutputStream(new FileOutputStream(tmpFile));
    }

    /**
     * Adds a new entry to the list, using the reader as the source of the entry.
     * Characters will be written using the default encoding. If an entry with
     * the specified name already exists, a ZipEntryAlreadyExistsException is thrown.
     *
     * @param name   the new name of the entry
     * @param source the source reader
     * @return the new entry
     * @throws IOException                      if the entry could not be added
     * @throws ZipEntryAlreadyExistsException   if the entry already exists
     * @throws NullPointerException             if name or source is null
     */
    public ZipEntry addEntry(String name, Reader source) throws IOException {
        return addEntry(name, source, null);
    }

    /**
     * Adds a new entry to the list, using the reader as the source of the entry.
     * Characters will be written using the specified encoding. If an entry with
     * the specified name already exists, a ZipEntryAlreadyExistsException is thrown.
     *
     * @param name     the new name of the entry
     * @param source   the source reader
     * @param encoding the encoding to use when writing the characters, or null for the default
     * @return the new entry
     * @throws IOException                      if the entry could not be added
     * @throws ZipEntryAlreadyExistsException   if the entry already exists
     * @throws NullPointerException             if name or source is null
     */
    public ZipEntry addEntry(String name, Reader source, String encoding) throws IOException {
        if (getEntry(name) != null) {
            throw new ZipEntryAlreadyExistsException("Entry already exists");
        }

        File tmpFile = File.createTempFile("zpdfile_src", null);
        tmpFile.deleteOnExit();

        // The writer is declared after the file stream so try-with-resources closes it first,
        // flushing buffered characters before the file stream closes.
        try(OutputStream os = new FileOutputStream(tmpFile);
            Writer writer = new BufferedWriter(encoding != null ?
                                                       new OutputStreamWriter(os, encoding) : new OutputStreamWriter(os));) {
            CJIoUtils.streamCopy(source, writer);
        }
        return addEntryHelper(name, tmpFile);
    }

    /**
     * Removes the specified zip entry. If the name ends with "/", then the name is treated
     * as a directory path, and all files whose pathway begin with that path are also removed.
     *
     * @param name the name or path of the entry to remove
     */
    public void removeEntry(String name) {
        // A trailing "/" turns the name into a prefix. For example "docs/" removes "docs/" itself
        // and "docs/a.txt", but not "docs2/b.txt".
        boolean isDir = name.endsWith("/");

        Iterator<ZipEntry> it = entryList.iterator();
        while (it.hasNext()) {
            ZipEntry entry = it.next();
            boolean match = isDir ? entry.getName().startsWith(name) : entry.getName().equals(name);
            if (match) {
                it.remove();

                // An added entry must also leave both parallel lists at the same index so
                // addedEntries and addedEntrySources stay aligned.
                int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
                if (addIdx != -1) {
                    addedEntries.remove(addIdx);
                    addedEntrySources.remove(addIdx);
                }
            }
        }
    }

    /**
     * Returns a list of files matching the specified pattern.
     *
     * @param pattern            the compiled regex pattern to find in file names
     * @param includeDirectories true to include directories in the search
     * @return a list of files containing the specified string pattern
     */
    public List<ZipEntry> findEntries(Pattern pattern, boolean includeDirectories) {
        List<ZipEntry> results = new ArrayList<ZipEntry>();
        for (ZipEntry entry : entryList) {
            // matches() requires the whole name to fit the pattern, so "txt" does not find "a.txt"
            // but ".*txt" does.
            if ((includeDirectories || !entry.isDirectory()) &&
                    pattern.matcher(entry.getName()).matches()) {
                results.add(entry);
            }
        }
        return results;
    }

    /**
     * Returns a list of files matching the specified string pattern. Directories are
     * excluded and matching is case-insensitive.
     *
     * @param pattern the simple string pattern to find in file names
     * @return a list of files containing the specified string pattern
     */
    public List<ZipEntry> findEntries(String pattern) {
        return findEntries(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE), false);
    }

    /**
     * Extracts the specified entry into the specified file.
     * Does not prevent zip entries from going outside the destination directory.
     *
     * @param contentDestination the destination of the extracted entry
     * @param entry              the entry to extract
     * @throws IOException if an error occurs while trying to extract the file
     */
    public void extractEntryInsecure(File contentDestination, ZipEntry entry) throws IOException {
        extractEntry(contentDestination, entry, null);
    }

    /**
     * Extracts the specified entry into the specified file.
     * Prevents zip entries from going outside the destination directory.
     *
     * @param contentDestination the destination of the extracted entry
     * @param entry              the entry to extract
     * @param containingDir      the directory containing the extracted entry
     * @throws IOException if an error occurs while trying to extract the file
     */
    public void extractEntry(File contentDestination, ZipEntry entry, @Nullable File containingDir) throws IOException {

        // The descendant check runs before anything is created or deleted, so an entry name such
        // as "../x" fails without touching the disk.
        if (containingDir != null && !CJFileUtils.isDescendantOfFile(containingDir, contentDestination)) {
            throw new IOException("zip entry '" + entry.getName() + "' is outside content dir");
        }

        if (entry.isDirectory()) {
            if (!contentDestination.exists() && !contentDestination.mkdirs()) {
                throw new IOException("Error creating directory '" + contentDestination.getAbsolutePath() + "'");
            }
            return;
        }

        // An existing destination is removed before writing; a failed delete is ignored and the
        // open for writing then decides the outcome.
        if (contentDestination.exists()) {
            //noinspection ResultOfMethodCallIgnored
            contentDestination.delete();
        }

        File parentDir = contentDestination.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Error creating directory '" + parentDir.getAbsolutePath() + "'");
        }

        // The entry is looked up again by name, so with duplicate names the first entry with that
        // name supplies the content.
        try (InputStream contentIstream = getInputStream(entry.getName());
                OutputStream contentOstream = new BufferedOutputStream(new FileOutputStream(contentDestination))) {
            CJIoUtils.streamCopy(contentIstream, contentOstream);
        }

        if (preserveTime) {
            contentDestination.setLastModified(entry.getTime());
        }
    }

    /**
     * Extracts the specified file into the specified file.
     *
     * @param contentDestination  the destination of the extracted entry
     * @param entryName           the name of the entry to extract
     * @param containingDir       the directory containing the extracted entry
     * @throws IOException        if an error occurs while trying to extract the file
     */
    public void extractEntry(File contentDestination, String entryName, File containingDir) throws IOException {
        ZipEntry entry = getEntry(entryName);
        if (entry == null) {
            throw new ZipEntryNotFoundException("entry \"" + entryName + "\" not found");
        }

        extractEntry(contentDestination, entry, containingDir);
    }

    /**
     * Extracts all the entries in the list to the specified destination directory.
     *
     * @param contentDestination the destination directory to contain the extracted entries
     * @throws IOException if an error occurs while trying to extract the file
     */
    public void extractAllEntries(File contentDestination) throws IOException {
        // Each entry is resolved against the destination directory and passed that directory, so
        // every extraction gets the containment check.
        for (ZipEntry entry : entryList) {
            File destFile = new File(contentDestination, entry.getName());
            extractEntry(destFile, entry, contentDestination);
        }
    }

    /**
     * Commits the changes made to this object to the underlying zip file.
     *
     * @throws IOException if an error occurs
     */
    public void commit() throws IOException {

        // With no entries left, the result is an empty file rather than a zip with no entries.
        // open() skips files of length 0, so the object reopens with an empty list.
        if (entryList.isEmpty()) {
            close();
            try {
                Files.deleteIfExists(file.toPath());
            } catch (IOException e) {
                throw new IOException("Cannot delete old file. " + e.getMessage());
            }
            if (!file.createNewFile()) {
                throw new IOException("Cannot create new file");
            }
            open();
            return;
        }

        // Write to a temporary file first, then replace the original file with it.
        File tmpZipFile = new File(file.getPath() + ".TMP_ZPDCMT");

        File parentDir = tmpZipFile.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Cannot create directory " + parentDir.getAbsolutePath());
        }

        boolean oldFileDeleted = false;
        try {
            try (FileOutputStream fos = new FileOutputStream(tmpZipFile);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {

                for (ZipEntry entry : entryList) {
                    // Directory entries are dropped on commit; the files under them keep their
                    // full path names.
                    if (entry.isDirectory()) {   // no directories
                        continue;
                    }
                    InputStream is = null;
                    try {
                        long modTime;
                        // Added entries take their time from the source file's modification time.
                        // Existing entries keep their stored time.
                        int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
                        if (addIdx != -1) {
                            File source = addedEntrySources.get(addIdx);
                            modTime = source.lastModified();
                            is = new BufferedInputStream(new FileInputStream(source));
                        } else {
                            modTime = entry.getTime();
                            is = zfile.getInputStream(entry);
                        }

                        // A fresh ZipEntry is built because the old one carries the old compressed
                        // size and CRC, which would not match what is written now.
                        ZipEntry newEntry = new ZipEntry(entry.getName());
                        newEntry.setTime(modTime);
                        zos.putNextEntry(newEntry);
                        CJIoUtils.streamCopy(is, zos);

                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                }
            }

            // zfile must be closed before the old file can be deleted and replaced.
            close();

            // Delete the old file and rename the tmp file.
            try{
                Files.deleteIfExists(file.toPath());
                oldFileDeleted = true;
            } catch (IOException e) {
                throw new IOException("Cannot delete old file. " + e.getMessage());
            }
            if (!tmpZipFile.renameTo(file)) {
                throw new IOException("Cannot rename temporary file: '" + file.getAbsolutePath() + "'");
            }

            // Reopening rebuilds entryList from the new file. The added-entry lists were cleared
            // by close(), so every entry now reads from zfile.
            open();
        } finally {
            // This cleanup only finds a file if writing, deleting or renaming failed, since a
            // successful rename moves it away. Once the old file is gone the temp file is kept,
            // as it then holds the only copy of the archive.
            if (!oldFileDeleted && tmpZipFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tmpZipFile.delete();
            }
        }
    }

    private void open() throws IOException {
        // A missing or empty file leaves zfile null and entryList empty; commit() writes it later.
        if (!file.exists()) return;

        if (file.length() == 0) return;   // don't open zip files of 0 length

        try {
            zfile = openZipFile();
            validate(zfile);
            // Entries are copied into a mutable list so adds and removes stay in memory until
            // commit().
            entryList = new ArrayList<ZipEntry>(Collections.list(zfile.entries()));
        } catch (IOException e) {
            // On failure zfile is closed and the list emptied, so the object is not left
            // half-open.
            IOUtils.closeQuietly(zfile);
            entryList = new ArrayList<ZipEntry>();
            throw e;
        }
    }

    private ZipFile openZipFile() throws IOException {
        ZipFile zipFile;

        try {
            zipFile = new ZipFile(file);
        } catch (IOException e) {
            // A file that will not open is given one repair attempt. The reopen error, if any,
            // propagates instead of the first one.
            if (ZipConvert.convertIfMissingCEN(file)) {
                CJProduct.logFault("Found corrupt zip file " + this + " and fixed it (missing CEN problem)");
                zipFile = new ZipFile(file);
            } else {
                throw e;
            }
        }

        return zipFile;
    }

    /**
     * Every entry is fully decompressed and its CRC-32 compared to the stored value. Opening
     * therefore reads the whole archive and fails on the first corrupt entry.
     */
    private static void validate(ZipFile zfile) throws IOException {
        Enumeration<? extends ZipEntry> entries = zfile.entries();

        while(entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            try(InputStream is = zfile.getInputStream(entry)) {
                long crc = ChecksumUtils.crc32Checksum(is);
                if (crc != entry.getCrc()) {
                    throw new ZipFileInvalidException(zfile.getName() + " invalid because CRC for " + entry.getName() + " does not match expected value");
                }
            } catch (InternalError e) {
                // zip errors may arrive wrapped in an InternalError
                throw new ZipException(e.getMessage());
            }
        }
    }

    /**
     * The entry is appended to addedEntries and addedEntrySources at the same index;
     * getInputStream, removeEntry and commit depend on that pairing.
     */
    private ZipEntry addEntryHelper(String name, File source) {
        ZipEntry newEntry = new ZipEntry(name);

        if (addedEntries == null) {
            addedEntries = new ArrayList<ZipEntry>();
            addedEntrySources = new ArrayList<File>();
        }
        addedEntries.add(newEntry);
        addedEntrySources.add(source);

        entryList.add(newEntry);

        return newEntry;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Returns an InputStream that closes the underlying zip file when the InputStream is closed.
     *
     * @param stream the underlying InputStream
     * @return an InputStream that closes the underlying zip file when it is closed
     */
    public InputStream closeZipWhenStreamClosed(InputStream stream) {
        return new FilterInputStream(stream) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // The zip is closed even if closing the wrapped stream throws.
                    ZippedFile.this.close();
                }
            }
        };
    }
}
