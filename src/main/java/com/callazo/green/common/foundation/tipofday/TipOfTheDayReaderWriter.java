package com.callazo.green.common.foundation.tipofday;

import com.callazo.green.builderutils.foundation.serialize.ArchiveDataInputter;
import com.callazo.green.builderutils.foundation.serialize.ArchiveDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.DataIOUtility;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.FileNameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The TipOfTheDayReaderWriter has the responsibility to read/write out the tip file.
 */
public class TipOfTheDayReaderWriter
{
	/**
	 * The manifest must be at the root of the tips directory and is looked up by this name inside
	 * the packaged archive.
	 */
	private static final String MANIFEST_FILE_NAME = "manifest.xml";
	public static final String TIPS_FILE_EXTENSION = ".tips";
	private static final String TIP_ENTRY_ATTRIBUTE = "tip-entry";
	private static final String TIP_TAG = "tip";


	/**
	 * Main method to create and write the tip file.
	 * @param arguments Expects at least two arguments. First argument is the
	 * source tips directory. The second argument is the output tip file.
	 */
	public static void main(String[] arguments)
	{
		if (arguments == null || arguments.length < 2)
		{
			System.out.println("Must pass in arguments. The first is the source of tips directory. The second is the destination file.");
			// Exits with -1 on bad arguments; the return is never reached but keeps the control
			// flow explicit.
			System.exit(-1);
			return;
		}

		File tipsDirectory = new File(arguments[0]);
		File destinationFile = new File(arguments[1]);

		boolean wasSuccessful = packageTips(tipsDirectory, destinationFile);

		System.exit(wasSuccessful ? 0 : -1);
	}


	/**
	 * Packages the tips in the tips directory to a tips zip file.
	 * @param tipsDirectory The tips directory.
	 * @param destinationFile The output tips zip file.
	 * @return True if at least one file was packaged.
	 */
	public static boolean packageTips(File tipsDirectory, File destinationFile)
	{
		/*
		 * The object here is to write the tips manifest and all the tip files
		 * in the tips directory to a tip file.
		 */
		if (!tipsDirectory.exists() || !tipsDirectory.isDirectory())
		{
			System.out.println("Invalid tips directory: " + tipsDirectory.getAbsolutePath());
			return false;
		}

		File manifestFile = new File(tipsDirectory, MANIFEST_FILE_NAME);
		if (!manifestFile.exists())
		{
			System.out.println("Cannot package tips. Manifest missing!");
			return false;
		}

		// Create the new file directory.
		File parentDirectory = destinationFile.getParentFile();
		if (parentDirectory != null)
		{
			parentDirectory.mkdirs();
		}

		// Applied after the parent directory is created, so the directory is based on the path as
		// given.
		destinationFile = FileNameUtils.ensureFileHasCorrectExtensionAndCase(destinationFile, ".tips", false);

		FileOutputStream fileOutputStream;
		try
		{
			fileOutputStream = new FileOutputStream(destinationFile);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}


		ArchiveDataOutputter archiveDataOutputter = new ArchiveDataOutputter(fileOutputStream);

		int filesWritten = 0;

		// Go through all files
		File[] files = tipsDirectory.listFiles();
		// listFiles returns null if the directory cannot be read, which would throw here.
		// Subdirectories are skipped, so only the top level is packaged.
		for (int index = 0; index < files.length; ++index)
		{
			File file = files[index];

			// skip over hidden files
			if (file.isHidden())
			{
				continue;
			}

			// if we can add a file to the tips file system, write it
			if (file.isFile() && DataIOUtility.writeFileEntry(archiveDataOutputter, file, file.getName()))
			{
				filesWritten += 1;
			}
		}

		// Check that at least one file was written
		if (filesWritten == 0)
		{
			// The archive outputter is not closed on this path, so the destination is left as an
			// unfinished archive.
			IOUtils.closeQuietly(fileOutputStream);
			System.out.println("No tips to write out!");
			return false;
		}

		// close files here
		IOUtils.closeQuietly(archiveDataOutputter);
		IOUtils.closeQuietly(fileOutputStream);

		return true;
	}

	/**
	 * Reads the list of TipInfo objects from the tip file.
	 * @param tipFile The tip file.
	 * @param tipFactory The tip factory.
	 * @return The list of TipInfo objects.
	 */
	public static List<TipInfo> readTipFile(File tipFile, TipFactory tipFactory)
	{

		// Any failure is printed and swallowed, so the caller gets whatever tips were parsed
		// before it, possibly none.
		List<TipInfo> orderedTips = new ArrayList<TipInfo>();

		FileInputStream fileInputStream = null;
		ArchiveDataInputter archiveDataInputter = null;

		try
		{
			fileInputStream = new FileInputStream(tipFile);
			archiveDataInputter = new ArchiveDataInputter(fileInputStream);

			Document document = getManifestEntryDocument(archiveDataInputter);

			parseTips(document, archiveDataInputter, orderedTips, tipFactory);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(archiveDataInputter);
			IOUtils.closeQuietly(fileInputStream);
		}

		return orderedTips;
	}

	/**
	 * Get the manifest entry document.
	 * @param dataInputter The data input stream.
	 * @return The document.
	 */
	private static Document getManifestEntryDocument(DataInputter dataInputter)
	{
		if (dataInputter == null)
		{
			return null;
		}

		EntryInputStreamInfo manifestStreamInfo = dataInputter.getInputStream(MANIFEST_FILE_NAME);
		if (manifestStreamInfo == null)
		{
			return null;
		}

		try
		{
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities from the manifest
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(manifestStreamInfo.inputStream);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parse the tips.
	 * @param document The tips document.
	 * @param dataInputter The tip file data inputter.
	 * @param orderedTips The list of ordered tips.
	 * @param tipFactory The tip factory.
	 */
	private static void parseTips(Document document, DataInputter dataInputter, List<TipInfo>orderedTips, TipFactory tipFactory)
	{
		if (document == null)
		{
			return;
		}

		Element rootElement = document.getRootElement();
		// Tips keep the order of their elements in the manifest.
		List tipElementList = rootElement.getChildren(TIP_TAG);
		for (Iterator iterator = tipElementList.iterator(); iterator.hasNext();)
		{
			Element element = (Element) iterator.next();
			String tipEntry = element.getAttributeValue(TIP_ENTRY_ATTRIBUTE);
			// The tip-entry attribute may be null if absent; it is passed to the factory
			// unchanged.
			TipInfo tipInfo = tipFactory.createTip(element, tipEntry, dataInputter);
			if (tipInfo != null)
			{
				orderedTips.add(tipInfo);
			}
		}
	}

	public static interface TipFactory
	{
		public TipInfo createTip(Element tipElement, String tipEntryName, DataInputter tipFileDataInputter);
	}
}
