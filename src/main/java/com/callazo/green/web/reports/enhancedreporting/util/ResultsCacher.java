/*
 * Keeps one report file per session at generated/reports/Report_<sessionId>.xhtml under a system
 * directory, and creates that folder when the object is built. Input and output streams on the
 * file are opened lazily and reused until close(), which flushes output, closes both streams and
 * resets them so the next getter opens a fresh stream. File objects and streams come from the
 * supplied FileSystemAbstraction.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.common.FileSystemAbstraction;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.ErrorManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class ResultsCacher
{
	public static final String REPORT_EXTENSION = "xhtml";
	/**
	 * Fixed at construction; every method acts on this one path.
	 */
	private File cacheFile;
	/**
	 * Null until getOStream/getIStream first succeeds, and null again after close().
	 */
	private FileOutputStream fos = null;
	private FileInputStream fis = null;
	private FileSystemAbstraction fileSystemAbstraction;

	/**
	 * Creates a {@code ResultsCacher} for this session.
	 */
	public ResultsCacher(int sessionId)
	{
		// Converts the int id to text and uses the core system directory and a new
		// FileSystemAbstraction.
		this(Integer.toString(sessionId), CoreProduct.getSystemDir(), new FileSystemAbstraction());
	}

	public ResultsCacher(String sessionId, File systemDirectory, FileSystemAbstraction fileSystemAbstraction)
	{
		this.fileSystemAbstraction = fileSystemAbstraction;
		cacheFile = createCacheFile(sessionId, systemDirectory);
	}

	private File createCacheFile(String sessionId, File systemDirectory)
	{
		File cacheDirectory = getCacheDirectory(systemDirectory);
		// The mkdirs result is not checked, so a missing folder only shows up later as a failed
		// create or a null stream.
		cacheDirectory.mkdirs();

		String fileName = "Report_" + sessionId + "." + REPORT_EXTENSION;
		return fileSystemAbstraction.newFile(cacheDirectory, fileName);
	}

	@NotNull
	private File getCacheDirectory(File systemDirectory)
	{
		return fileSystemAbstraction.newFile(systemDirectory, "generated/reports");
	}

	public void clear()
	{
		if(!cacheFile.exists()) { return; }
		// If immediate deletion fails, the file is deleted when the JVM exits.
		if(!cacheFile.delete()) cacheFile.deleteOnExit();
	}

	public void ensureCreation()
	{
		// An IOException is logged with code 3000 and not rethrown, so callers learn nothing of
		// the failure.
		if(!cacheFile.exists()) try
		{
			cacheFile.createNewFile();
		}
		catch(IOException e)
		{
			ErrorManager.logError(3000, "could not create cache file");
		}
	}

	public boolean exists()
	{
		return cacheFile.exists();
	}

	public File getCachedFile()
	{
		return cacheFile;
	}

	public OutputStream getOStream()
	{
		// The FileNotFoundException is swallowed, so this returns null when the file cannot be
		// opened; callers must check the result.
		if(fos == null) try
		{
			fos = fileSystemAbstraction.fileOutputStream(cacheFile);
		}
		catch(FileNotFoundException fnfe)
		{
			//do nothing
		}
		return fos;
	}

	public InputStream getIStream()
	{
		if(fis == null) try
		{
			fis = fileSystemAbstraction.fileInputStream(cacheFile);
		}
		catch(FileNotFoundException fnfe)
		{
			//do nothing
		}
		return fis;
	}

	public void close()
	{
		try
		{
			if(fos != null)
			{
				fos.flush();
				// Logs code 3000 if the file is missing after a flush.
				if(!cacheFile.exists())
					ErrorManager.logError(3000, cacheFile.getPath() + " does not exist after caching.");
			}
		}
		catch(IOException ioe)
		{
			ErrorManager.logError(3000, "failed to flush output stream");
		}
		// closeQuietly accepts null streams, so this is safe to call whether or not either stream
		// was opened.
		IOUtils.closeQuietly(fos);
		IOUtils.closeQuietly(fis);
		fos = null;
		fis = null;
	}
}
