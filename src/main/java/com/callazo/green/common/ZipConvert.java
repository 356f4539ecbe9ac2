package com.callazo.green.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipConvert
{
	private static final String TMP_EXT = ".CVRT_TMP";
	private static final String CEN_MISSING_MESSAGE = "File corrupt: cannot find central directory";

	/**
	 * Check to make sure the zip file contains a central directory and re-write the
	 * zip if it does not.
	 * This code uses private knowledge of the format of a zip file.
	 *
	 * @param file the file to convert
	 * @return true if the zip file had to be converted, false otherwise
	 * @throws IOException if any IO error occurs
	 */
	public static boolean convertIfMissingCEN(File file) throws IOException
	{
		try
		{
			findVersion(file);
		}
		catch (IOException e)
		{
			// Only the missing central directory case is repaired; any other IOException from
			// findVersion, and any valid file, give false.
			if (e.getMessage().equals(CEN_MISSING_MESSAGE))
			{
				// The temporary file sits in the same directory so the rename below stays on one
				// file system.
				File tmpfile = new File(file.getParent(), file.getName() + TMP_EXT);
				rewriteZip(file, tmpfile);
				deleteAndReplaceWith(file, tmpfile);
				return true;
			}
		}
		return false;
	}


	private static final int CENSIG = 0x2014b50;
	private static final int ENDSIG = 0x6054b50;
	private static final int CEN_HDR_SIZE = 46;		// fixed header size from zip spec, not including file name and comment;
	private static final int END_HDR_SIZE = 22;		// from zip spec, not including comment;

	private static int findVersion(File zfile) throws IOException
	{
		// The file length is kept as a long so files of 2 GB and over are measured correctly.
		long size = zfile.length();
		long pos = size - 1;
		RandomAccessFile raf = new RandomAccessFile(zfile, "r");
		try
		{
			int readSize = 1024;
			byte[] buf = new byte[readSize * 2];
			// The end record is searched backwards over at most 0xFFFF bytes from the end, the
			// most a 16-bit comment length allows.
			while (pos != 0 && (size - pos) < 0xFFFF)
			{
				int count = 0xFFFF - (int) (size - pos);
				if (count > readSize)		// Read at most 1K at a time
					count = readSize;

				// The previous block is shifted up by count bytes so a signature split between two
				// reads is still whole in the buffer.
				System.arraycopy(buf, 0, buf, count, readSize);

				pos -= count;
				if (pos < 0)
					pos = 0;
				raf.seek(pos);
				raf.read(buf, 0, count);
				for (int i = 0; i < count; i++)
				{
					// if we encounter the END signature, check version
					if (buf[i] == (ENDSIG & 0xff))
					{
						if (get32(buf, i) != ENDSIG)
							continue;
						long ENDpos = pos + i;  // position in zip of end record
						int commentLength = get16(buf, i + 20);
						// The end record must reach exactly to the end of the file once its
						// comment is added; otherwise these bytes are taken to be comment data and
						// the search goes on.
						if (ENDpos + END_HDR_SIZE + commentLength != size)
						{
							continue;
						}
						long CENsize = get32(buf, i + 12);
						if (CENsize < 0 || CENsize > ENDpos)
						{
							throw new IOException("File corrupt: invalid central directory size");

						}

						// This takes the central directory to end right where the end record
						// starts.
						long CENpos = ENDpos - CENsize;
						raf.seek(CENpos);
						raf.read(buf, 0, CEN_HDR_SIZE);
						if (get32(buf, 0) != CENSIG)
							continue;
						else
							return get8(buf, 4);
					}
				}
			}

			throw new IOException(CEN_MISSING_MESSAGE);

		}
		finally
		{
			raf.close();
		}

	}

	private static final int get8(byte[] b, int off)
	{
		return b[off] & 0xff;
	}


	private static final int get16(byte[] b, int off)
	{
		return get8(b, off) | (get8(b, off + 1) << 8);
	}

	private static final long get32(byte[] b, int off)
	{
		// All multi-byte fields are little-endian; the result is a long so values of 0x80000000
		// and up stay positive.
		return get16(b, off) | ((long) get16(b, off + 2) << 16);
	}

	/**
	 * Re-write a zip file. This is a hack that uses ZipInput/OutputStreams to re-create the zip file.
	 *
	 * @param infile  zipfile to read in
	 * @param outfile where to write it out
	 * @throws IOException if any IO error occurs
	 */
	private static void rewriteZip(File infile, File outfile) throws IOException
	{
		ZipInputStream zis = null;
		ZipOutputStream zos = null;
		try
		{
			zis = new ZipInputStream(new FileInputStream(infile));
			ZipEntry entry = zis.getNextEntry();
			if (entry == null)
				throw new IOException("not a zip file");

			zos = new ZipOutputStream(new FileOutputStream(outfile));

			while(entry != null)
			{
				ZipEntry newEntry = new ZipEntry(entry.getName());
				newEntry.setTime(entry.getTime());
				zos.putNextEntry(newEntry);
				// Only name and time are copied; sizes and CRCs are worked out again as the data
				// is written.
				CJIoUtils.streamCopy(zis, zos);
				entry = zis.getNextEntry();
			}
		}
		finally
		{
			if (zis != null)
				zis.close();
			if (zos != null)
				zos.close();
		}
	}

	private static void deleteAndReplaceWith(File oldfile, File newfile) throws IOException
	{
		// Read-only status and modified time are read before the delete, since they are gone once
		// the file is deleted.
		boolean isReadOnly = !oldfile.canWrite();
		long lastModifiedTime = oldfile.lastModified();
		if (!oldfile.delete())
			throw new IOException("Cannot delete old file");

		if (!newfile.renameTo(oldfile))
			throw new IOException("Cannot rename new file");

		oldfile.setLastModified(lastModifiedTime);
		if (isReadOnly)
			oldfile.setReadOnly();
	}

}
