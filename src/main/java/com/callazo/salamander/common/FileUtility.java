package com.callazo.salamander.common;

import com.callazo.green.common.FileNameUtils;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.project.Equipment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.FilenameUtils;

public class FileUtility
{
	/**
	 * The version is added to the name only when the connection's settings ask for it; the display
	 * name is passed through makeSafeFileNameWithVersion either way.
	 */
	public static File getFileForRendering(Equipment equipment, File destinationFolder, String renderedFilenameExtension)
	{
		String filename;
		boolean shouldAddVersionToFilenames = equipment.getConnection().getConnectionInfo().shouldIncludeVersionInFileNames();
		if (shouldAddVersionToFilenames){
			filename = StringUtility.makeSafeFileNameWithVersion(equipment.getDisplayName(), equipment.getVersion()) + renderedFilenameExtension;
		}
		else
			filename = StringUtility.makeSafeFileNameWithVersion(equipment.getDisplayName(), null) + renderedFilenameExtension;

		return new File(destinationFolder, filename);
	}

	/**
	 * Get a file object for a preview rendering of the equipment.  This file will have a
	 * unique name.
	 */
	public static File getFileForRenderingPreview(Equipment equipment, File destinationFolder, String renderedFilenameExtension)
	{
		// Get file for rendering and append the current time to make the name unique
		File file = getFileForRendering(equipment, destinationFolder, renderedFilenameExtension);
		// Puts the millisecond clock between base name and extension, for example "AHU.png"
		// becomes "AHU1700000000000.png"; two calls in the same millisecond yield the same name.
		String previewFileName = FilenameUtils.removeExtension(file.getName()) + String.valueOf(System.currentTimeMillis()) + FileNameUtils.getExtension(file);
		return new File(file.getParent(), previewFileName);
	}

	/**
	 * Reads the whole file into memory; the input stream is not closed if the read throws.
	 */
	public static byte[] readFileAsByteArray(File file) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FileInputStream in = new FileInputStream(file);
		StringUtility.bufferedRead(in, bos);
		byte[] ba = bos.toByteArray();
		in.close();
		bos.close();
		return ba;
	}

	/**
	 * DO NOT USE. Use IOUtils.closeQuietly(closable) instead
	 */
	@Deprecated
	public static void closeQuiet(Closeable sr)
	{
		try {
			if (sr != null)
				sr.close();
		} catch (IOException e) {
			// ignore close error
		}
	}

	/**
	 * DO NOT USE. Use IOUtils.copy(input, output) instead
	 */
	@Deprecated
	public static void streamCopy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[10240];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
	}

	/**
	 * DO NOT USE. Use IOUtils.copy(reader, writer) instead
	 */
	@Deprecated
	public static void streamCopy(Reader in, Writer out) throws IOException
	{
		char[] buffer = new char[10240];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
	}

	
	/**
	 * Gets the extension with the period.
	 * 
	 * @return the extension with the period, no period if no extension. ex: ".png"
	 */
	public static String getExtension(File file)
	{
		String fileName = file.getName();
		// Uses the last period, so "a.tar.gz" gives ".gz"; a period in a folder name is not seen
		// because only the file name is looked at.
		int lastIndexOfPeriod = fileName.lastIndexOf('.');
		if (lastIndexOfPeriod == -1)
			return "";
		
		return fileName.substring(lastIndexOfPeriod);
	}
	
	public static String removeExtension(File file)
	{
		String fileName = file.getName();
		return removeExtensionFromFileName(fileName);
	}
	
	/**
	 * Strips from the last period onward, so "a.tar.gz" gives "a.tar" and ".cfg" gives an empty
	 * string.
	 */
	public static String removeExtensionFromFileName(String fileName)
	{
		int lastIndexOfPeriod = fileName.lastIndexOf('.');
		if (lastIndexOfPeriod == -1)
			return fileName;
		
		return fileName.substring(0, lastIndexOfPeriod);
	}
}
