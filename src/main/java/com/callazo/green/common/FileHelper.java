package com.callazo.green.common;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.Properties;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * A collection of helpful utility methods for working with files
 *
 * @see #findFiles
 * @see #getRelativePath
 * @see #getRecursiveFileCount
 */
@SuppressWarnings("ALL")
public class FileHelper {
    /**
     * Used as a parameter for {@link #findFiles(File, String, boolean)}.
     */
    public static final boolean Recurse = true;

    /**
     * Copies without progress feedback; the cast picks the indeterminate overload of
     * CJFileUtils.fileCopy, since a bare null would match more than one overload and not compile.
     */
    @Deprecated
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse) throws IOException {
        CJFileUtils.fileCopy(source, destination, writeOver, recurse, (IndeterminateLongOperationInteractionInterface)null);
    }

    /**
     * Attempts to copy a file or directory to a specified destination.
     *
     * @param source      The file or directory we are trying to copy
     * @param destination The location we are wanting to copy to
     * @param writeOver   if true, overwrites the destination file if it exists. if false, leaves the file
     *                    alone.
     * @param recurse     if the source is a directory, will do a recursive copy of all
     *                    sub directories if true. if false, will only copy files within the
     *                    top level directory.
     * @param feedback    an object to tell the caller what other files are being copied in the recursive call.
     * @throws IOException  if an error occurred copying the file
     *
     * @see IndeterminateLongOperationInteractionInterface#setCurrentActivityMessage(String, Object...)
     */
    @Deprecated
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse,
                                IndeterminateLongOperationInteractionInterface feedback) throws IOException {
        // Passes straight through to CJFileUtils; kept so existing callers keep compiling, and new
        // code should call CJFileUtils directly.
        CJFileUtils.fileCopy(source, destination, writeOver, recurse, feedback);
    }

    /**
     * Attempts to copy a file or directory to a specified destination.
     *
     * @param source      The file or directory we are trying to copy
     * @param destination The location we are wanting to copy to
     * @param writeOver   if true, overwrites the destination file if it exists. if false,
     *                    leaves the file alone.
     * @param recurse     if the source is a directory, will do a recursive copy of all
     *                    sub directories if true. if false, will only copy files within
     *                    the top level directory.
     * @param feedback    an object to tell the caller what other files are being copied in
     *                    the recursive call.
     * @throws IOException  if an error occurred copying the file
     *
     * @see LongOperationInteractionInterface#setIndeterminate()
     * @see LongOperationInteractionInterface#setNumSteps(int)
     * @see LongOperationInteractionInterface#setCurrentActivityMessage(String, Object...)
     * @see LongOperationInteractionInterface#setCurrentSubActivityMessage(String, Object...)
     * @see LongOperationInteractionInterface#updateProgress(int)
     */
    @Deprecated
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse,
                                LongOperationInteractionInterface feedback) throws IOException {
        // Same delegation as the other fileCopy overloads, but with a feedback type that can
        // report step counts and progress instead of only messages.
        CJFileUtils.fileCopy(source, destination, writeOver, recurse, feedback);
    }

    /**
     * Copies with no progress feedback by passing null to the feedback overload of
     * CJIoUtils.streamCopy.
     */
    @Deprecated
    public static void streamCopy(InputStream in, OutputStream out) throws IOException {
        CJIoUtils.streamCopy(in, out, null);
    }

    /**
     * Forwards the feedback object unchanged, so progress reporting is up to CJIoUtils.
     */
    @Deprecated
    public static void streamCopy(InputStream in, OutputStream out, LongOperationInteractionInterface feedback) throws IOException {
        CJIoUtils.streamCopy(in, out, feedback);
    }

    /**
     * Character-stream version; it has no feedback parameter because the delegate takes none.
     */
    @Deprecated
    public static void streamCopy(Reader in, Writer out) throws IOException {
        CJIoUtils.streamCopy(in, out);
    }

    /**
     * Deletes an entire directory and all its contents. Use with care!
     *
     * @param directoryToDelete the directory to delete
     */
    @Deprecated
    public static void deleteDirectory(File directoryToDelete) {
        // Unlike delete(File), this declares no IOException, so callers get no checked failure
        // from it.
        CJFileUtils.deleteDirectory(directoryToDelete);
    }

    /**
     *
     * @param propFile Given a property file, this convenience method handles
     *                 the job of loading that file into a Properties class
     *
     * @return A mutable Properties representation of the contents of the file
     *
     * @throws IOException is thrown if reading the file fails
     */
    @Deprecated
    public static Properties loadPropertyFile(File propFile) throws IOException {
        // Loading is done entirely in PropertyFileUtils; this wrapper adds no handling of its own.
        return PropertyFileUtils.loadPropertyFile(propFile);
    }

    /**
     * Replaces the existing property file, if any, with the passed in properties
     * @param propertyFile the property file to create or replace.
     * @param newProperties properties to write into the file.
     *
     * @throws IOException is thrown if writing the file fails
     */
    @Deprecated
    public static void updatePropertyFile(File propertyFile, Properties newProperties)
            throws IOException {
        // Replaces the whole file with newProperties; keys missing from newProperties are not kept
        // by this wrapper.
        PropertyFileUtils.updatePropertyFile(propertyFile, newProperties);
    }

    /**
     * Accepts a file or a directory; failures come back as IOException from CJFileUtils.
     */
    @Deprecated
    public static void delete(File fileOrDirectory) throws IOException {
        CJFileUtils.delete(fileOrDirectory);
    }

    /**
     * Varargs form, so a call with no arguments passes an empty array through to CJFileUtils.
     */
    @Deprecated
    public static void delete(File... files) throws IOException {
        CJFileUtils.delete(files);
    }

    /**
     * List form of the same delete, for callers that already hold a collection.
     */
    @Deprecated
    public static void delete(List<File> files) throws IOException {
        CJFileUtils.delete(files);
    }

    /**
     * Renames the file {@code from} to {@code to}.
     */
    @Deprecated
    public static void renameTo(File from, File to) throws IOException {
        // Declares IOException, so a failed rename is reported by an exception and not a false
        // return as with File.renameTo.
        CJFileUtils.renameTo(from, to);
    }
    /**
     * Failures come back as the unchecked CJRuntimeException and not an IOException, so callers
     * are not forced to catch them.
     */
    @Deprecated
    public static File createTempDirectory(String prefix) throws CJRuntimeException {
        return CJFileUtils.createTempDirectory(prefix);
    }

    /**
     * The caller owns the returned stream and the ZipFile, and must close both.
     */
    @Deprecated
    public static InputStream getStreamFromZip(ZipFile zfile, String entryName) throws IOException {
        return ZipUtils.getStreamFromZip(zfile, entryName);
    }
    
    /**
     * The caller must close the returned stream; HelpUtility depends on this same delegate.
     */
    @Deprecated
    public static InputStream getStreamFromFile(File file) throws IOException {
        return CJIoUtils.getStreamFromFile(file);
    }

    /**
     * Reads the whole file into memory, so large files cost memory equal to their size.
     */
    @Deprecated
    public static byte[] getFileContentsAsByteArray(File file) throws IOException {
        return CJIoUtils.getFileContentsAsByteArray(file);
    }

    /**
     * Declares no checked exception, so extraction errors do not reach the caller as IOException.
     */
    @Deprecated
    public static void extractZipFiles(ZipFile zipFile, String extension, File destinationDirectory) {
        ZipUtils.extractZipFiles(zipFile, extension, destinationDirectory);
    }

    /**
     * Extracts every entry without filtering by extension, unlike extractZipFiles.
     */
    @Deprecated
    public static void extractAllFilesFromZip(ZipFile zipFile, File destinationDirectory) {
        ZipUtils.extractAllFilesFromZip(zipFile, destinationDirectory);
    }

    /**
     * Returns the delegate's boolean result; the caller has to check it, because no exception is
     * declared.
     */
    @Deprecated
    public static boolean extractZipFile(ZipFile zipFile, ZipEntry zippedEntry,
                                         File destinationDirectory) {
       return ZipUtils.extractZipFile(zipFile, zippedEntry, destinationDirectory);
    }
    /**
     * Returns the relative path of the file to the parent directory provided.
     * The path separator will be provided as a forward slash (/)
     * @param parentDirectory the base directory to build the relative path off of
     * @param testFile the file to build a relative path to
     * @return the relative path from the parent directory to the test file, or null
     *         if testFile is not contained within parentDirectory
     */
    @Deprecated
    public static String getRelativePath(File parentDirectory, File testFile) {
        // Returns null when testFile is not under parentDirectory, so callers must check for it
        // before using the result.
        return CJFileUtils.getRelativePath(parentDirectory, testFile);
    }

    /**
     * Will perform a quick count of files in a directory, recursing as necessary to
     * include directories.  Directories themselves will not be included in the count.
     *
     * @param parentDirectory the base directory to start at
     * @param filter if not null, determines which files are counted, otherwise all files counted
     * @return number of regular files found in the directory and all subdirectories
     */
    @Deprecated
    public static int getRecursiveFileCount(File parentDirectory, FileFilter filter) {
        // A null filter counts every regular file; directories are never counted themselves.
        return CJFileUtils.getRecursiveFileCount(parentDirectory, filter);
    }

    /**
     * Performs a case insensitive search for a filename in the directory
     * structure. The space requirement is essentially counting the number of
     * successful matches.
     * <p>
     * If the recurse flag is set, it will recursively search the subdirectories.
     * If a directory matches the filename pattern, it will not be returned as an
     * element in the FileList but it will have it's subdirectories searched.
     * <p>
     * pattern can have the '?' character in it (which matches a
     * single character) and the '*' character (which matches any number of characters).
     *
     * @return A array list (it also implements List) of all the filenames
     *         matching the specified parameters. If nothing matches, the FileList
     *         will be empty. <b>This will never return null.</b>
     */
    @Deprecated
    public static List<File> findFiles(File parentDirectory, String pattern, boolean recurse) {
        // Kept alongside findFileArray for callers that need a List; the result is never null.
        return CJFileUtils.findFiles(parentDirectory, pattern, recurse);
    }

    /**
     * Performs a case insensitive search for a filename in the directory
     * structure. The space requirement is essentially counting the number of
     * successful matches.
     * <p>
     * If the recurse flag is set, it will recursively search the subdirectories.
     * If a directory matches the filename pattern, it will not be returned as an
     * element in the FileList but it will have it's subdirectories searched.
     * <p>
     * pattern can have the '?' character in it (which matches a
     * single character) and the '*' character (which matches any number of characters).
     *
     * @return A array list (it also implements List) of all the filenames
     *         matching the specified parameters. If nothing matches, the FileList
     *         will be empty. <b>This will never return null.</b>
     */
    @Deprecated
    public static List<File> findFiles(File parentDirectory, String pattern, boolean matchPattern, boolean recurse) {
        // Adds a matchPattern flag that is passed to CJFileUtils unchanged; its meaning is decided
        // there.
        return CJFileUtils.findFiles(parentDirectory, pattern, matchPattern, recurse);
    }


    /**
     * Performs a case insensitive search for a filename in the directory
     * structure. The space requirement is essentially counting the number of
     * successful matches.
     * <p>
     * If the recurse flag is set, it will recursively search the subdirectories.
     * If a directory matches the filename pattern, it will not be returned as an
     * element in the FileList but it will have it's subdirectories searched.
     * <p>
     * pattern can have the '?' character in it (which matches a
     * single character) and the '*' character (which matches any number of characters).
     *
     * @return A array  of all the filenames matching the specified parameters.
     * If nothing matches, the array will return a zero length array.
     * <b>This will never return null.</b>
     */
    @Deprecated
    public static File[] findFileArray(File parentDirectory, String pattern, boolean recurse) {
        // Array form of findFiles; it returns a zero-length array and never null when nothing
        // matches.
        return CJFileUtils.findFileArray(parentDirectory, pattern, recurse);
    }


    /**
     * Returns a listing of all files in directories contained in the array of parent directories.
     * This operation returns only files (no directories) and performs the wildcard matching
     * case insensitively.
     *
     * @param parentDirectories directories to search in
     * @param pattern wildcard pattern to test for a match to a file name.
     * @param recurse whether to test subdirectories as well
     * @return a list of matching files.
     */
    @Deprecated
    public static List<File> findFiles(String[] parentDirectories, String pattern, boolean recurse) {
        // Searches each listed directory in turn and returns one combined list.
        return CJFileUtils.findFiles(parentDirectories, pattern, recurse);
    }

    /**
     * Guards against exceptions being thrown from the {@link Closeable#close()} method
     * by wrapping it in a try and catch.  Useful in conjunction with try-finally
     * blocks created to clean up resources open in case something goes wrong in a method.
     */
    @Deprecated
    public static void closeQuiet(Closeable closable) {
        // Exceptions from close() are swallowed by commons-io, so a failed close goes unreported.
        IOUtils.closeQuietly(closable);
    }

    /**
     * Ensures this utility class can't be instantiated.
     */
    private FileHelper() {}

    /**
     * Returns the fileName without the extension.
     *
     * @param fileName the full filename including a path
     * @return the filename with the last extension removed.
     */
    @Deprecated
    public static String getFileNameMinusExtension(String fileName) {
        // Only the last extension is removed, so "a.tar.gz" becomes "a.tar".
        return FileNameUtils.getFileNameMinusExtension(fileName);
    }

    /**
     * Returns the solo filename without the path preceding it.
     *
     * @param fileName - the full filename including a path
     * @return the file name without the path.
     */
    @Deprecated
    public static String getFileNameMinusPath(String fileName) {
        // Works on the string alone and never touches the file system.
        return FileNameUtils.getFileNameMinusPath(fileName);
    }

    /**
     * Returns the path without the filename following it.
     *
     * @param fullPath - the full filename including a path
     * @return the path part skipping the trailing slash
     */
    @Deprecated
    public static String getPathNameMinusFile(String fullPath) {
        // The trailing separator is dropped from the returned path.
        return FileNameUtils.getPathNameMinusFile(fullPath);
    }

    /**
     * Returns the extension of a filename (without the period).
     *
     * @param fileName - the full filename, including extension.
     * @return the extension
     */
    @Deprecated
    public static String getFileNameExtension(String fileName) {
        // The returned extension has no leading period, unlike FileType.extension().
        return FileNameUtils.getFileNameExtension(fileName);
    }

    /**
     * If the passed in file does not have the correct extension, a new name is formed
     * using the correct extension.  The file itself is not affected on the file system.
     *
     * <p>The parameter <code>requiredExtension</code> does not contain the leading period (".")
     * for the extension portion of the filename.  For example to check for the template
     * extension of ".tpl" the parameter would be <code>ensureFileHasCorrectExtension(file,"tpl");</code>
     * </p>
     */
    @Deprecated
    public static File ensureFileHasCorrectExtensionAndCase(File file,
                                                            String requiredExtension,
                                                            boolean forceToLowerCase) {
        // Returns a new File object; nothing on disk is renamed.
        return FileNameUtils.ensureFileHasCorrectExtensionAndCase(file, requiredExtension, forceToLowerCase);
    }

    @Deprecated
    public static InputStream getEntryFromFile(ZipFile zipFile, String entryPath) throws Exception {
        // Declares plain Exception, so callers must catch broadly.
        return ZipUtils.getEntryFromFile(zipFile, entryPath);
    }

    /**
     * Reading inputStream is left to the delegate; unescape is passed through unchanged.
     */
    @Deprecated
    public static boolean extractEntryToFile(String entryName, InputStream inputStream, File destinationDirectory, boolean unescape) {
        return ZipUtils.extractEntryToFile(entryName, inputStream, destinationDirectory, unescape);
    }

    /**
     * Extracts the file extension from a File.
     *
     * @param file - A File
     * @return A extension of the file without the '.' or an empty string if the file has no extension.
     *
     */
    @Deprecated
    public static String getExtension(File file) {
      // Returns an empty string, not null, when the file has no extension.
      return FileNameUtils.getExtension(file);
    }
    
    /**
     * Removes the file extension from a File.
     *
     * @param file - A File
     * @return the name of the file without the file extension taken off after 
     *         the last period.  Will return the full file name if there is 
     *         no file extension.
     */
    @Deprecated
    public static String removeExtension(File file) {
      // Only the text after the last period is removed; a name with no period comes back whole.
      return FileNameUtils.removeExtension(file);
    }
    
    /**
     * Removes the file extension from a filename string. If the filename has no
     * periods in it then it will simply return the same filename.
     *
     * @param name - A filename
     * @return the name of the file without the file extension taken off after 
     *         the last period. Will return the full filename if there is no 
     *         file extension.
     */
    @Deprecated
    public static String removeExtension(String name) {
      // String form of removeExtension(File), with the same last-period rule.
      return FileNameUtils.removeExtension(name);
    }

    /**
     * Returns the checksum of the data found on the input stream.  Closes the
     * input stream upon completion.
     *
     * @param in stream to perform the checksum operation on.
     * @param checksumImpl implementation to be used. Each checksum object must be
     *                     unique and not concurrently in use.
     * @return the checksum of the stream.
     */
    @Deprecated
    public static long checkSum(InputStream in, Checksum checksumImpl) throws IOException {
        // The stream is closed when this returns, and checksumImpl must not be shared or in use by
        // another thread at the same time.
        return ChecksumUtils.checkSum(in, checksumImpl);
    }

    @Deprecated
    public static long crc32Checksum(InputStream in) throws IOException {
        // CRC-32 over the stream; the stream is closed as in checkSum.
        return ChecksumUtils.crc32Checksum(in);
    }

    @Deprecated
    public static long crc32Checksum(File in) throws IOException {
        // CRC-32 over the file's contents, with the file opened and closed by the delegate.
        return ChecksumUtils.crc32Checksum(in);
    }

    @Deprecated
    public static long adler32Checksum(File in) throws IOException {
        // Adler-32 is quicker than CRC-32 but gives a weaker check.
        return ChecksumUtils.adler32Checksum(in);
    }
}
