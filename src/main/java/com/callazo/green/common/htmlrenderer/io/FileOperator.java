/*
 * Copies a jar entry into a file and deletes files. Failures are printed as stack traces instead
 * of thrown, and callers learn the outcome only from the copy method's boolean result.
 */
package com.callazo.green.common.htmlrenderer.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 *
 * Utility class, contains static methods for operations that implicate I/O operations on files
 * i.e. copy content from jar entry to file and delete a file.
 *
 */
public class FileOperator {

    /**
     * Returns true only if the copy loop finishes without an exception. On failure, the target
     * file may already exist and hold part of the entry.
     */
    public static boolean copyJarEntryToFile(JarFile jarToCopyFrom, JarEntry jarEntryToCopy, File fileToWriteTo){
        boolean copiedToFile = false;
        InputStream    reader  = null;
        FileOutputStream writer  = null;

        try {
            reader  = jarToCopyFrom.getInputStream(jarEntryToCopy);
            // Opening the stream creates the target file, or truncates it if it already exists.
            writer  = new FileOutputStream(fileToWriteTo);
            while (reader.available() > 0) {
                writer.write(reader.read());
            }
            copiedToFile = true;
        } catch (RuntimeException|IOException e){
            e.printStackTrace();
        }
        finally {
            // Each stream is closed on its own. A failed or skipped reader close does not stop the
            // writer from being closed.
            close(reader);
            close(writer);
        }

        return copiedToFile;

    }

    /**
     * A null path is ignored.
     */
    public static void deleteFile(String filePath){
        if (filePath != null) {
            File fileToDelete = new File(filePath);
            deleteFile(fileToDelete);
        }
    }

    public static void deleteFile(File file){
        try {
            // When delete returns false, for example because the file is locked or missing, the
            // file is instead registered for removal at JVM exit.
            if (file != null && !file.delete()) {
                file.deleteOnExit();
            }
        } catch(SecurityException e) {
            e.printStackTrace();
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
