/*
 * Gives add-ons named file-backed stores, kept either per location under a subdirectory of the
 * context's data store directory or directly in that directory for system stores. Reads go
 * straight to the backing file, while writes go to a temp file beside it, and commit later moves
 * the temp file into place or applies a pending deletion. Each store keeps at most one open
 * stream: requesting a new reader or writer closes the previous one. The static methods map a
 * location to its directory name, list stores and their locations, and give watchable paths.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.DataStore;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocation;
import com.callazo.green.addonsupport.access.location.impl.virtual.locator.VirtualLocationHelper;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Watchable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataStoreImpl implements DataStore, Committable, Closeable {
    /**
     * Used when the backing file is absent, so readers on a missing store return an immediate end
     * of input rather than failing.
     */
    private static final String MISSING_STORE_READER_STRING = "";
    private static final byte[] MISSING_STORE_INPUTSTREAM_ARRAY = new byte[0];
    private final Context context;
    private final String name;
    /**
     * Created lazily by ensureIOWrite and kept until commit or close, so every writer opened
     * before a commit targets the same temp file, and each new writer truncates it.
     */
    private File tempFile;
    private final File backingFile;
    /**
     * The single open stream handed out by the last get call; closed by updateStream when
     * replaced, on close and at commit.
     */
    private Closeable stream;
    /**
     * Set by delete and cleared by ensureIOWrite, so opening a writer after delete cancels the
     * pending deletion.
     */
    private boolean deleted;

    private DataStoreImpl(Context context, String name, File dir) {
        this.context = context;
        this.name = name;
        backingFile = new File(dir, name);
        // Every instance, including those built only to list stores, is registered with the
        // context as a Closeable.
        context.registerCloseable(this);
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean exists() {
        // ensureIOWrite creates an empty backing file, so an empty file counts as absent; opening
        // a writer alone does not make a store exist.
        return backingFile.exists() && backingFile.length() > 0;
    }

    public void delete() throws IOException {
        // close closes the open stream and deletes any uncommitted temp file, discarding pending
        // writes; the backing file itself is removed only at commit.
        close();
        deleted = true;
        context.registerCommittable(this);
    }

    private void ensureIORead() throws IOException {
        // A missing file passes this check because readers substitute empty content for it.
        if (backingFile.exists() && !backingFile.canRead()) {
            throw new IOException("Cannot read " + backingFile.getAbsolutePath());
        }
    }

    private void ensureIOWrite() throws IOException {
        deleted = false;
        if (!backingFile.exists()) {
            // Creates the directory and an empty backing file so canWrite can be checked before
            // any data is written.
            backingFile.getParentFile().mkdirs();
            backingFile.createNewFile();
        }

        if (!backingFile.canWrite()) {
            throw new IOException("Cannot write " + backingFile.getAbsolutePath());
        }
        if (tempFile ==  null){
            // The temp file sits in the backing file's directory, with prefix "temp" and the store
            // name as suffix, so commit renames it within that same directory.
            tempFile = File.createTempFile("temp", name, backingFile.getParentFile());
        }
    }

    private <T extends Closeable> T updateStream(@Nullable T newStream)throws IOException{
        if (stream != null) {
            // Closing the old stream first means a caller's earlier reader or writer becomes
            // unusable once another is requested on the same store.
            stream.close();
        }
        stream = newStream;
        return newStream;
    }

    @NotNull
    public BufferedReader getReaderUTF8() throws IOException {
        context.ensureRead();
        ensureIORead();
        // Reads the committed backing file, never the temp file, so data written but not yet
        // committed is not visible here.
        if (backingFile.exists()) {
            FileInputStream fileInputStream = new FileInputStream(backingFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            return updateStream(reader);
        } else {
            return updateStream(new BufferedReader(new StringReader(MISSING_STORE_READER_STRING)));
        }
    }

    @NotNull
    public BufferedReader getReader() throws IOException {
        context.ensureRead();
        ensureIORead();
        if (backingFile.exists()) {
            // FileReader decodes with the platform default charset, unlike getReaderUTF8.
            return updateStream(new BufferedReader(new FileReader(backingFile)));
        } else {
            return updateStream(new BufferedReader(new StringReader(MISSING_STORE_READER_STRING)));
        }
    }

    @NotNull
    public BufferedInputStream getInputStream() throws IOException {
        context.ensureRead();
        ensureIORead();
        if (backingFile.exists()) {
            return updateStream(new BufferedInputStream(new FileInputStream(backingFile)));
        } else {
            return updateStream(new BufferedInputStream(new ByteArrayInputStream(MISSING_STORE_INPUTSTREAM_ARRAY)));
        }
    }

    @NotNull
    public PrintWriter getWriterUTF8() throws IOException {
        context.ensureWrite();
        ensureIOWrite();
        // Registering with the context makes commit run later; the data goes to the temp file
        // until then.
        context.registerCommittable(this);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
        return updateStream(new PrintWriter(outputStreamWriter));
    }

    @NotNull
    public PrintWriter getWriter() throws IOException {
        context.ensureWrite();
        ensureIOWrite();
        context.registerCommittable(this);
        return updateStream(new PrintWriter(tempFile));
    }

    @NotNull
    public BufferedOutputStream getOutputStream() throws IOException {
        context.ensureWrite();
        ensureIOWrite();
        context.registerCommittable(this);
        return updateStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
    }

    @Override
    public void close() throws IOException {
        updateStream(null);
        if (tempFile != null){
            CJFileUtils.deleteWithDeleteOnExitFallback(tempFile);
            tempFile = null;
        }
    }

    @Override
    public void commit(CoreDataSession cds) throws CommitException {
        try {
            // Closes the writer first so its buffered output reaches the temp file before the
            // rename.
            updateStream(null);
            if (tempFile != null){
                // The existing backing file is removed before the rename so the temp file can take
                // its name.
                if (backingFile.exists()){
                    CJFileUtils.delete(backingFile);
                }
                if (deleted){
                    CJFileUtils.delete(tempFile);
                }else{
                    CJFileUtils.renameTo(tempFile, backingFile);
                }
            }else{
                // With no temp file, a pending deletion removes the backing file; with neither,
                // commit only closes the stream.
                if (deleted){
                    CJFileUtils.delete(backingFile);
                }
            }
        } catch (IOException e) {
            CJProduct.logFault("Error committing a data store for " + context.getNameForDiagnostics(), e);
            // The fault is logged with the context's diagnostic name before being rethrown as a
            // CommitException.
            throw new CommitException("Error while committing data store", e);
        }
    }

    public static DataStore getStore(Location location, String name, Context context) {
        String locationId = getLocationId(location);
        // Store path is dataStoreLocation/locationId/name; getLocationId throws for location types
        // it does not know.
        File dir = new File(context.getDataStoreLocation(), locationId);
        return new DataStoreImpl(context, name, dir);
    }

    public static Collection<Location> getStoreLocations(Context context) {
        SystemAccessImpl systemAccess = new SystemAccessImpl(context);
        // Each subdirectory name is resolved through getLocationFromId, so virtual and tree
        // locations are both recognised.
        return getStoreLocations(context.getDataStoreLocation().toPath(), fileName -> getLocationFromId(context, systemAccess, fileName));
    }

    static Collection<Location> getStoreLocations(Path dataStoreLocation, Function<String, Location> locationResolver) {
        List<Location> results = new ArrayList<>();
        // A missing data store directory yields an empty list rather than an error.
        if (Files.exists(dataStoreLocation)){
            try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(dataStoreLocation)) {
                for (Path path : dirStream){
                    if (Files.isDirectory(path)){
                        Location location = locationResolver.apply(path.getFileName().toString());
                        // Directory names the resolver cannot map to a location are skipped.
                        if (location != null){
                            results.add(location);
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return results;
    }

    private static Location getLocationFromId(Context context, SystemAccessImpl systemAccess, String fileName) {
        // Names in the virtual lookup-string form resolve as virtual locations; any other name is
        // treated as a LocationBase id.
        if (VirtualLocationHelper.isLookupStringForVirtualLocation(fileName)){
            return VirtualLocationHelper.findVirtualLocationFromLookupString(context, fileName);
        }else{
            return LocationBase.fromId(systemAccess, fileName);
        }
    }

    public static Collection<DataStore> getStores(Location location, Context context) {
        File dir = new File(context.getDataStoreLocation(), getLocationId(location));
        // Store names are paths relative to the location directory, so the same name passed to
        // getStore reaches the same file.
        List<File> files = CJFileUtils.findFiles(dir, ".*", false);
        ArrayList<DataStore> stores = new ArrayList<DataStore>(files.size());
        for (File file : files){
            if (file.isFile()){  // not sure directories turn up, but just in case
                String name = CJFileUtils.getRelativePath(dir, file);
                stores.add(new DataStoreImpl(context, name, dir));
            }
        }
        // Trims the capacity reserved for entries that the isFile test skipped.
        stores.trimToSize();
        return stores;
    }

    public static Watchable getWatchable(Location location, Context context) {
        File dir = new File(context.getDataStoreLocation(), getLocationId(location));
        if (!dir.exists()){
            dir.getParentFile().mkdirs();   // must first watch parent then, in the event handling, handle creation of this directory
            return dir.getParentFile().toPath();
        }else{
            return dir.toPath();
        }
    }


    public static DataStore getSystemStore(String name, Context context){
        return new DataStoreImpl(context, name, context.getDataStoreLocation());
    }

    public static Collection<DataStore> getSystemStores(Context context) {
        File dir = context.getDataStoreLocation();
        List<File> files = CJFileUtils.findFiles(dir, ".*", false);
        ArrayList<DataStore> stores = new ArrayList<DataStore>(files.size());
        for (File file : files){
            if (file.isFile()){  // not sure directories turn up, but just in case
                String name = CJFileUtils.getRelativePath(dir, file);
                stores.add(new DataStoreImpl(context, name, dir));
            }
        }
        stores.trimToSize();
        return stores;
    }

    public static Watchable getSystemWatchable(Context context) {
        File dir = context.getDataStoreLocation();
        if (!dir.exists()){
            // Unlike getWatchable, the system directory itself is created, so its own path can
            // always be returned.
            dir.mkdirs();
        }
        return dir.toPath();
    }

    public static String getLocationId(Location location){
        // Only LocationBase and VirtualLocation have store directories; any other Location type
        // throws.
        if (location instanceof LocationBase){
            return ((LocationBase)location).getId();
        }else if (location instanceof VirtualLocation){
            return ((VirtualLocation) location).getDataStoreId();
        }else{
            throw new RuntimeException("Internal error: Unknown Location type: " + location.getClass().getName());
        }
    }
}
