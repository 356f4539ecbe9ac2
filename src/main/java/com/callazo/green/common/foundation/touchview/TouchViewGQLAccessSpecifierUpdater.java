package com.callazo.green.common.foundation.touchview;

import com.callazo.green.common.CJFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * This class is responsible for reading and writing to the gql/gqlAccessSpecifiers.source entry within a touchview file.
 */
public class TouchViewGQLAccessSpecifierUpdater
{
    /**
     * The name of the GQL path entry that is added to the Touchview.zip file.
     */
    public final static String GQL_SOURCE_ENTRY_NAME = "gql/gqlpaths.source";

    /**
     * The name of the GQL access specifier entry that is added to the Touchview.zip file.
     */
    private final static String GQL_ACCESS_SPECIFIER_ENTRY_NAME = "gql/gqlAccessSpecifiers.source";

	private final TeaByteEncryptor encryptor;
	private final String filePath;


	public TouchViewGQLAccessSpecifierUpdater(String filePath)
	{
		this.filePath = filePath;
		encryptor = new TeaByteEncryptor();
	}

	/**
	 * Read the GQL expressions for access specifiers from the gql/gqlpaths.source entry within the touchview file.
	 * The encrypted entry is preferred if present.
	 * @return The list of GQL access specifiers.
	 * @throws IOException Thrown if the file cannot be read.
	 */
	public List<TouchViewGQLExpression> readGQLExpressions() throws IOException
	{
		File file = new File(filePath);
		ZipFile zipFile = new ZipFile(file);
		// The entry name with a "_t" suffix holds the encrypted paths and takes precedence over
		// the plain entry.
		ZipEntry gqlPathEntry = zipFile.getEntry(GQL_SOURCE_ENTRY_NAME+"_t");
		Boolean decrypt = Boolean.TRUE;
		if(gqlPathEntry == null)
		{
			gqlPathEntry = zipFile.getEntry(GQL_SOURCE_ENTRY_NAME);
			decrypt = Boolean.FALSE;
		}
		InputStream inputStream = null;

		try
		{

			List<TouchViewGQLExpression> gqlExpressions = new ArrayList<TouchViewGQLExpression>();
			// getSize returns -1 when the size is unknown, and such an entry is treated like an
			// empty or missing one.
			if (gqlPathEntry != null && gqlPathEntry.getSize() > 0)
			{
				inputStream = new BufferedInputStream(zipFile.getInputStream(gqlPathEntry));
				String gqlEntry = new String(readEntry(gqlPathEntry, inputStream, decrypt));
				// Entries are split on CRLF only; entries with LF-only line ends become a single
				// expression.
				String[] pathNames = gqlEntry.split("\r\n");
				for (String path : pathNames)
				{
					gqlExpressions.add(new TouchViewGQLExpression(path));
				}
			}
			return gqlExpressions;
		}
		finally
		{
			IOUtils.closeQuietly(inputStream);
			// Both closes run even when reading or decrypting throws.
			IOUtils.closeQuietly(zipFile);
		}
	}

	/**
	 * Read a zip entry into a byte array.
	 *
	 * @param gqlSpecifierEntry The entry to read.
	 * @param inputStream The stream to read the entry from.
	 * @param decrypt Whether the entry's contents must be decrypted.
	 * @return The entry's contents as a byte array.
	 * @throws IOException
	 */
	private byte[] readEntry(ZipEntry gqlSpecifierEntry, InputStream inputStream, Boolean decrypt) throws IOException
	{
		// Sized from the uncompressed size the zip records; the cast truncates for entries of 2 GB
		// or more.
		byte[] sourceBytes = new byte[(int) gqlSpecifierEntry.getSize()];
		// One read call may return fewer bytes than requested, leaving the rest of the buffer
		// zero.
		inputStream.read(sourceBytes);

		if(decrypt) return encryptor.decrypt(sourceBytes);
		return sourceBytes;
	}

	/**
	 * Write the GQL access specifiers onto the the gql/gqlAccessSpecifiers.source entry within the touchview file.
	 * @param gqlAccessSpecifiers The GQL access specifiers.
	 */
	public void writeGQLAccessSpecifiers(List<TouchViewGQLExpression> gqlAccessSpecifiers) throws IOException
	{
		ZipInputStream zipInputStream = null;
		ZipOutputStream zipOutputStream = null;
		File tempFile = null;
		boolean completed = false;
		try
		{
			File file = new File(filePath);

			// The original is copied aside first because it is overwritten by the output stream
			// opened next.
			tempFile = createTemporaryBackupOf(file);

			zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
			// Opening this stream truncates the touchview file, so entries can only be read from
			// the copy from here on.
			zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));


			// The old specifier entry is skipped during the copy so the new one written next is
			// the only one in the archive.
			copyExistingZipEntries(zipInputStream, zipOutputStream);
			writeAccessSpecifiers(gqlAccessSpecifiers, zipOutputStream);
			zipOutputStream.close();
			completed = true;
		}
		finally
		{
			IOUtils.closeQuietly(zipInputStream);
			IOUtils.closeQuietly(zipOutputStream);
			if (tempFile != null)
			{
				// When the rewrite fails partway, the original file is restored from the copy
				// before the copy is deleted.
				if (!completed && zipOutputStream != null)
				{
					CJFileUtils.fileCopy(tempFile, new File(filePath), true, false);
				}
				tempFile.delete();
			}
		}
	}

	/**
	 * Writes the access specifiers to the zip output stream.
	 * @param gqlAccessSpecifiers The access specifiers.
	 * @param zipOutputStream The output stream.
	 */
	private void writeAccessSpecifiers(List<TouchViewGQLExpression> gqlAccessSpecifiers, ZipOutputStream zipOutputStream)
		throws IOException
	{
		ZipEntry gqlAccessModifierEntry = new ZipEntry(GQL_ACCESS_SPECIFIER_ENTRY_NAME);
		zipOutputStream.putNextEntry(gqlAccessModifierEntry);

		for (TouchViewGQLExpression expression : gqlAccessSpecifiers)
		{
			// Specifiers are written one per line with CRLF, in list order, matching the line
			// split used when reading the paths.
			zipOutputStream.write((expression.getAccessSpecifier() + "\r\n").getBytes());
		}
		zipOutputStream.closeEntry();
	}

	/**
	 * Copy over the existing zip entries into the new zip file, except for the
	 * gql/gqlAccessSpecifiers.source entry, which is written afterwards.
	 * @param zipInputStream The input stream to read from.
	 * @param zipOutputStream The output stream to write to.
	 * @throws IOException Thrown if an error occurs.
	 */
	private void copyExistingZipEntries(ZipInputStream zipInputStream, ZipOutputStream zipOutputStream) throws IOException
	{
        // The entry object is reused from the input, so its name, time and method carry over to
        // the output.
        byte[] buffer = new byte[1024];
        ZipEntry entry = zipInputStream.getNextEntry();
        while (entry != null)
        {
            if (!GQL_ACCESS_SPECIFIER_ENTRY_NAME.equals(entry.getName()))
            {
            	// the compressed size may change when the entry is compressed again
            	entry.setCompressedSize(-1);
            	zipOutputStream.putNextEntry(entry);

            	// copy the entry's content over
                int length;
                while ((length = zipInputStream.read(buffer)) > 0)
                {
                	zipOutputStream.write(buffer, 0, length);
                }
            }

            entry = zipInputStream.getNextEntry();
        }
	}

	/**
	 * Create a temporary copy of the touchview file. The existing entries are read
	 * from this copy while the original file is rewritten.
	 * @param file The file to make the backup of.
	 * @return The temporary backup copy.
	 * @throws IOException Thrown if there is an error.
	 */
	private File createTemporaryBackupOf(File file) throws IOException
	{
		// A null suffix makes the temporary file end in ".tmp".
		File tempFile = File.createTempFile(file.getName(), null);



		CJFileUtils.fileCopy(file, tempFile, true, false);
		return tempFile;
	}
	public static void main(String[] args)
	{
		try {
			TouchViewGQLAccessSpecifierUpdater updater = new TouchViewGQLAccessSpecifierUpdater("c:\\Users\\sampleuser\\Desktop\\test.touch");


			List<TouchViewGQLExpression> gqlAccessSpecifiers = updater.readGQLExpressions();


			int index =0;
			for (TouchViewGQLExpression gqlAccessSpecifier : gqlAccessSpecifiers) {

				// Every expression gets the entry's position followed by ",7,8,128", e.g.
				// "0,7,8,128" for the first.
				gqlAccessSpecifier.setAccessSpecifier(index + ",7,8,128");
				System.out.println(++index + ": [" + gqlAccessSpecifier.getPath() + "]");
			}
			updater.writeGQLAccessSpecifiers(gqlAccessSpecifiers);
		}catch(IOException iex){
			iex.printStackTrace();
		}

	}
}
