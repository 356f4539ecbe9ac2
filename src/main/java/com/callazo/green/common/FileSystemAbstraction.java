/*
 * Routes file existence checks, File construction, directory creation, extension normalising and
 * the opening of zip files, readers and streams through instance methods, each passing straight to
 * the JDK or FileNameUtils with no state of its own.
 */
package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

/**
 * Simple abstraction of file system operations.
 */
public class FileSystemAbstraction {
    public boolean exists(Path file) {
        return Files.exists(file);
    }

    public boolean exists(File file) {
        // Converts to a Path so both overloads answer through Files.exists.
        return Files.exists(file.toPath());
    }

    public File newFile(String path) {
        return new File(path);
    }

    public File newFile(File file, String remainder) {
        return new File(file, remainder);
    }

    public boolean isDirectory(File file) {
        return file.isDirectory();
    }

    public boolean mkdirs(File file) {
        // Creates any missing parent directories too, and returns false when nothing was created,
        // including when the directory already exists.
        return file.mkdirs();
    }

    public File ensureFileHasCorrectExtensionAndCase(File file, String extension) {
        // Always passes false as the third argument, the forceToLowerCase flag in FileHelper's
        // matching method.
        return FileNameUtils.ensureFileHasCorrectExtensionAndCase(file, extension, false);
    }

    public ZipFile createZipFile(File zipFile) throws IOException {
        return new ZipFile(zipFile);

    }

    public Reader createBufferedReader(File file) throws FileNotFoundException {
        // FileReader decodes with the platform default charset.
        return new BufferedReader(new FileReader(file));
    }

    public FileOutputStream fileOutputStream(File file) throws FileNotFoundException {
        // Opens without append, so an existing file is truncated.
        return new FileOutputStream(file);
    }

    public FileInputStream fileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }
}
