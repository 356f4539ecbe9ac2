/*
 * Loads classes from a single driver archive, which is read as a zip on every lookup. findClass
 * turns a class name into an entry path. It then searches entries under webapp/WEB-INF/classes
 * and, inside each nested jar under webapp/WEB-INF/lib, entries with that exact path, and defines
 * the class from the first bytes found; otherwise it defers to the standard URLClassLoader search
 * of the same file. findResource matches only top-level entries and builds a jar URL for them.
 * visitZipEntries is the shared scanner and returns the first non-null result a visitor yields.
 */
package com.callazo.green.core.data;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class J5DriverInitClassLoader extends URLClassLoader {
    private final static Logger LOGGER = LoggerFactory.getLogger(J5DriverInitClassLoader.class);

    private final Path driverFile;

    public J5DriverInitClassLoader(Path driverFile, ClassLoader parent) throws MalformedURLException {
        // Registering the file URL lets the super.findClass and super.findResource fallbacks
        // search the same archive as an ordinary classpath entry.
        super(new URL[]{driverFile.toUri().toURL()}, parent);
        this.driverFile = driverFile;
    }

    @Override
    protected Class<?> findClass(final String name) throws ClassNotFoundException {

        // Example: com.acme.Foo becomes com/acme/Foo.class.
        final String entryName = name.replace('.', '/') + ".class";
        byte[] bytes = loadClassFromFile(driverFile, entryName);
        if (bytes == null)
            return super.findClass(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    private byte[] loadClassFromFile(final Path file, final String className) {
        try (final InputStream fileInputStream = Files.newInputStream(file)) {
            // The file is reopened on each call, so every class costs a scan of the archive; any
            // exception is logged and yields null, which sends findClass to its fallback.
            byte[] bytes = visitZipEntries(fileInputStream,
                    (zip, entry) -> considerDriverEntry(zip, entry, className)
            );
            if (bytes == null)
                return null;
            return bytes;
        } catch (Exception e) {
            LOGGER.error("Error reading file " + file, e);
        }
        return null;
    }

    private byte[] considerDriverEntry(ZipInputStream zip, ZipEntry entry, String soughtClassName) throws IOException {
        String name = entry.getName();
        if (name.startsWith("webapp/WEB-INF/classes")) {
            // This is a suffix match: webapp/WEB-INF/classes/com/acme/Foo.class ends with
            // com/acme/Foo.class and is accepted.
            if (name.endsWith(soughtClassName)) {
                return readEntryBytes(zip);
            }
        } else if (name.startsWith("webapp/WEB-INF/lib") && name.endsWith(".jar")) {
            // The nested ZipInputStream is closed when its scan ends; the wrapper ignores close,
            // so the outer stream stays open and the outer scan can move to its next entry after a
            // miss.
            NonClosableInputStream embeddedInputStream = new NonClosableInputStream(zip);
            return visitZipEntries(embeddedInputStream,
                    (embeddedEntriesZip, embeddedEntry) -> considerEmbeddedJarEntry(embeddedEntriesZip, embeddedEntry, soughtClassName)
            );
        }
        return null;
    }

    private byte[] considerEmbeddedJarEntry(ZipInputStream zip, ZipEntry entry, String soughtClassName) throws IOException {
        String name = entry.getName();
        if (name.equals(soughtClassName))
            return readEntryBytes(zip);
        return null;
    }

    private interface EntryVisitor<T>{
        T readEntry(ZipInputStream inputStream, ZipEntry entry) throws IOException;
    }
    private <T> T visitZipEntries(InputStream inputStream, EntryVisitor<T> visitor){
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
             ZipInputStream zip = new ZipInputStream(bufferedInputStream)) {
            ZipEntry entry;
            // Stops at the first entry whose visitor result is not null; an IOException is logged
            // and gives null, the same as no match.
            while ((entry = zip.getNextEntry()) != null) {
                T results = visitor.readEntry(zip, entry);
                if (results != null)
                    return results;
            }

        } catch (IOException e) {
            LOGGER.error("Error reading zip entries", e);
        }
        return null;
    }

    @NotNull
    private byte[] readEntryBytes(ZipInputStream zip) throws IOException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int bytesIn;
        // ZipInputStream.read returns -1 at the end of the current entry, so this copies only that
        // entry's bytes.
        while ((bytesIn = zip.read(buffer, 0, buffer.length)) > -1) {
            outputStream.write(buffer, 0, bytesIn);
        }
        return outputStream.toByteArray();
    }

    @Override
    public URL findResource(String name) {
        // Remove any leading slash
        final String path = name.startsWith("/") ? name.substring(1) : name;
        try (final InputStream fileInputStream = Files.newInputStream(driverFile)) {
            Boolean isAMatch = visitZipEntries(fileInputStream,
                    (zip, entry) -> entry.getName().equals(path) ? true : null
            );
            if(Boolean.TRUE.equals(isAMatch)) {
                final String driverPath = driverFile.toUri().toURL().toString();
                // Example: entry META-INF/x.xml in /opt/d.jar gives
                // jar:file:/opt/d.jar!/META-INF/x.xml.
                return new URL("jar:" + driverPath + "!/" + path);
            }
        } catch (Exception e) {
            LOGGER.error("Error finding resource '" + name + "' in file " + driverFile, e);
        }

        return super.findResource(name);
    }

    /**
     * Forwards reads to the delegate but leaves it open on close; only the single-byte read is
     * overridden, so other reads go through the InputStream defaults built on it.
     */
    private static class NonClosableInputStream extends InputStream {

        private final InputStream delegate;

        public NonClosableInputStream(InputStream delegate) {
            this.delegate = delegate;
        }

        @Override
        public int read() throws IOException {
            return delegate.read();
        }

        @Override
        public void close() throws IOException {
        }
    }
}
