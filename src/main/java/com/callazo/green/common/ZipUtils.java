/*
 * Reads entries out of a ZipFile and writes them under a destination directory. The bulk
 * extractors walk the entries and pass each one to extractZipFile, which builds the target path,
 * rejects targets outside the directory, creates directories and copies the bytes, reporting
 * failure as false instead of throwing. extractEntryToFile does the same for a stream and name
 * supplied by the caller. getEntryFromFile reads a plain entry, or else a companion "_z" entry
 * that is decrypted and then inflated.
 */
package com.callazo.green.common;

import com.callazo.green.encryptpermissions.CipherUtility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ZipUtils
{
    /**
     * Every member is static, so the class is never instantiated.
     */
    private ZipUtils()
    {
    }

    /*
     * Get a stream for a file entry in a specified zip file
     */
    public static InputStream getStreamFromZip(ZipFile zfile, String entryName) throws IOException
    {
        ZipEntry entry = zfile.getEntry(entryName);
        // A missing entry raises an exception, so callers never receive a null stream.
        if (entry == null)
            throw new ZipEntryNotFoundException("Can not find " + entryName + " in " + zfile.getName());

        return zfile.getInputStream(entry);
    }

    /*
     * Extract the files in a zip whose names end with the given extension
     */
    public static void extractZipFiles(ZipFile zipFile, String extension, File destinationDirectory)
    {
        Enumeration<? extends ZipEntry> fileEnumerator = zipFile.entries();
        while (fileEnumerator.hasMoreElements())
        {
            ZipEntry file = fileEnumerator.nextElement();
            // Both sides are lower-cased, so the match ignores case: extension ".XML" matches
            // "data/a.xml".
            String name = file.getName().toLowerCase();
            if (name.endsWith(extension.toLowerCase()))
            {
                // The directory is created only when the first matching entry appears, so a zip
                // with no matches leaves nothing behind.
                if (!destinationDirectory.exists())
                    destinationDirectory.mkdirs();
                // The boolean result is not checked, so a failed entry does not stop the loop.
                extractZipFile(zipFile, file, destinationDirectory);
            }
        }
    }

    /*
     * Extract all files in a zip
     */
    public static void extractAllFilesFromZip(ZipFile zipFile, File destinationDirectory)
    {
        Enumeration<? extends ZipEntry> fileEnumerator = zipFile.entries();
        while (fileEnumerator.hasMoreElements())
        {
            ZipEntry file = fileEnumerator.nextElement();
            // Directory entries go through the same call, which creates them rather than copying
            // bytes.
            extractZipFile(zipFile, file, destinationDirectory);
        }
    }

    /*
     * Extract the given file from the zip
     */
    public static boolean extractZipFile(ZipFile zipFile, ZipEntry zippedEntry, File destinationDirectory, boolean unescape)
    {
        // streams used for extracting and copying the zip
        try (InputStream streamOfInput = zipFile.getInputStream(zippedEntry))
        {
            // Unescaping changes only the target path; the error message below still shows the raw
            // entry name.
            String zipFileName = zippedEntry.getName();
            if ( unescape )
                zipFileName = CJIO.unescapeSpacesInURL(zippedEntry.getName());

            // name for the extracted files
            File target = new File(destinationDirectory, zipFileName);

            // reject entries that would be written outside the destination directory (zip slip)
            if( destinationDirectory != null && !CJFileUtils.isDescendantOfFile(destinationDirectory, target))
                throw new IOException("zip entry '" + zippedEntry.getName() + "' is outside destination dir");

            if (zippedEntry.isDirectory()) {
                target.mkdirs();
            }
            else {
                // extract the file
                File parentDir = target.getParentFile();
                // Parents are created here because a file entry can come before its directory
                // entry, or have none at all.
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                try (OutputStream streamOfOutput = new BufferedOutputStream(new FileOutputStream(target))) {
                    CJIoUtils.streamCopy(streamOfInput, streamOfOutput);
                }
            }
            // True covers both directories and files; an IOException from the path check, from
            // opening the output or from the copy returns false. The try-with-resources closes the
            // entry stream in either case.
            return true;
        }
        catch(IOException exception)
        {
            return false;
        }
    }

    /*
     * Extract the given file from the zip
     */
    public static boolean extractZipFile(ZipFile zipFile, ZipEntry zippedEntry, File destinationDirectory)
    {
        // Delegates with unescaping turned off, so names are used exactly as stored.
        return extractZipFile(zipFile, zippedEntry, destinationDirectory, false);
    }

    public static InputStream getEntryFromFile(ZipFile zipFile, String entryPath)
		    throws Exception
    {
	    // check for plain entry
		ZipEntry entry = zipFile.getEntry(entryPath);
		// When both exist, the plain entry wins over its "_z" variant.
		if (entry != null)
			return zipFile.getInputStream(entry);

		// fall back to the encrypted/compressed entry
		ZipEntry cypheredEntry = zipFile.getEntry(entryPath + "_z");
		if (cypheredEntry != null)
		{
			// The stream is decrypted first and then inflated with the default zlib format, so the
			// stored bytes must have been compressed before they were encrypted.
			InputStream clearStream = CipherUtility.decrypt(zipFile.getInputStream(cypheredEntry));
			return new InflaterInputStream(clearStream);
		}

		throw new IOException("Failed to find entry " + entryPath + " in " + zipFile.getName());
    }

    public static boolean extractEntryToFile(String entryName, InputStream inputStream, File destinationDirectory, boolean unescape)
    {
        try
        {
            String fileName = entryName;
            if ( unescape )
                fileName = CJIO.unescapeSpacesInURL(entryName);

            // name for the extracted files
            File target = new File(destinationDirectory, fileName);

            // reject entries that would be written outside the destination directory (zip slip)
            if( destinationDirectory != null && !CJFileUtils.isDescendantOfFile(destinationDirectory, target))
                throw new IOException("zip entry '" + entryName + "' is outside destination dir");

            // A directory is detected by a trailing slash on the raw name, not on the unescaped
            // one.
            if (entryName.endsWith("/"))
            {
                target.mkdirs();
            }
            else
            {
                // extract the file
                File parentDir = target.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                // Both streams are closed in reverse order when the copy ends, even on failure.
                try (FileOutputStream fos = new FileOutputStream(target);
                     OutputStream outputStream = new BufferedOutputStream(fos))
                {
                    CJIoUtils.streamCopy(inputStream, outputStream);
                }
            }
            return true;
        }
        catch (IOException exception)
        {
            return false;
        }
        finally
        {
            // The caller's stream is closed whatever the outcome, including a rejected path, so it
            // cannot be reused after this call.
            IOUtils.closeQuietly(inputStream);
        }
    }
}
