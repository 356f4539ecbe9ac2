package com.callazo.green.config.utility;

import com.callazo.green.comm.bacnet.NetworkEapiProtocol;
import com.callazo.green.comm.bacnet.SetupException;
import com.callazo.green.comm.bacnet.SetupManager;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ui.DialogUtility;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreSettingsManager;

import java.awt.Component;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ConfigUtility
{
	/**
	 * Returns false without writing when the settings file is not writable.
	 */
	public static boolean updateServerProperties(String systemDir)
	{
		if (!CoreSettingsManager.canWriteSettingsFile())
			return false;
		CoreSettingsManager.setAndSaveSystemStringQuietly(systemDir);
		return true;
	}

	private final static CJTrace trace = new CJTrace(ConfigUtility.class);

	/**
	 * Reads the whole file into memory, then replaces only the first regex match. It returns false
	 * and writes nothing if nothing changed. replaceString follows Matcher syntax, so $ and \ are
	 * special.
	 */
	public static boolean replaceRegExinFile(File file, String searchString,
											 String replaceString, Writer out)
	{
		try
		{
			CharArrayWriter charOut = new CharArrayWriter();
			// FileReader uses the platform default charset.
			FileReader in = new FileReader(file);

			for (int charByte = in.read(); charByte > -1; charByte = in.read())
			{
				charOut.write(charByte);
			}
			in.close();
			String searchme = charOut.toString();
			charOut.close();
			Pattern pattern = Pattern.compile(searchString);
			Matcher matcher = pattern.matcher(searchme);
			String output = matcher.replaceFirst(replaceString);
			if (searchme.equals(output))
				return false;
			out.write(output);
			return true;
		} catch (Exception e)
		{
			if (trace.on)
				trace.error("Failed to write system_dir name to the server.xml file due to error: " + e.getMessage());
			return false;
		}
	}

	public static File promptForXMLFile(Component parent, boolean forSaving)
	{
		JFileChooser chooser;
		File XMLFile = null;
		File currentFile = Core.getSystemDirectory();

		// The start directory set here is overridden by setCurrentDirectory below.
		chooser = new JFileChooser(Core.getSystemDirectory() + File.separator + ConfigConstants.IDS_DIRECTORY_PROGRAMS);

		if (currentFile == null)
		{
			currentFile = CJProductDirectories.getSystemsDir();
		}

		chooser.setCurrentDirectory(currentFile);

		chooser.addChoosableFileFilter(new SimpleFileFilter(ConfigResource.IDS_DIALOG_BROWSE_XML_FILTERS, "XML Files"));
		boolean keepPrompting;
		// The dialog reopens only when the user declines to overwrite. Cancelling returns null.
		do
		{
			keepPrompting = false;
			if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
			{
				XMLFile = chooser.getSelectedFile();

				String fileName = XMLFile.getName();

				// The check ignores case but does not test for a dot, so "fooxml" is left
				// unchanged.
				if (!fileName.toLowerCase().endsWith(ConfigConstants.IDS_XML_EXTENSION))
				{
					XMLFile = new File(XMLFile.getParentFile(), fileName + "." + ConfigConstants.IDS_XML_EXTENSION);
				}

				if (forSaving && XMLFile.exists())
				{
					if (JOptionPane.showConfirmDialog(parent, "File exists, overwrite?",
							"File Exists", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
					{
						XMLFile = null;
						keepPrompting = true;
					}
				}
			}
		} while (keepPrompting);
		return XMLFile;
	}

	/**
	 * Returns the source unchanged if it already lives in the directory. Returns null on a missing
	 * source, a declined overwrite, or a copy failure.
	 */
	public static File copyFileToDirectory(Component parent, File directory, File sourceFile)
	{
		if (sourceFile != null && sourceFile.exists())
		{
			// getParentFile is null for a bare relative name, so this call would throw.
			if (sourceFile.getParentFile().equals(directory))
				return sourceFile;
			File newSource = new File(directory, sourceFile.getName());

			if (newSource.exists())
			{
				if (JOptionPane.showConfirmDialog(parent,
						"This file already exists in the '" + directory +
								"' directory. Are you want to overwrite the existing file?", "Confirm File Replace",
						JOptionPane.YES_NO_OPTION) != 0) { return null; }
			}

			try
			{
				CJFileUtils.fileCopy(sourceFile, newSource, true, false);
				return newSource;
			} catch (IOException ioException)
			{
				if (trace.on)
					trace.error("copyFile exception: " + ioException);
				return null;
			}
		}
		return null;
	}


	public static void showLongMessageDialog(Component parentComponent, String message, String title, int messageType)
	{
		DialogUtility.showLongMessageDialog(parentComponent, message, title, messageType);
	}

	/**
	 * Removes the file name extension, if any, from the given file name.
	 * <p/>
	 * Example:
	 * sample.xml     -->  sample
	 * small.Rdriver  -->  small
	 * hello.jpg      -->  hello
	 * file.txt       -->  file
	 * nextfile       -->  nextfile
	 * <p/>
	 *
	 * @param fileName, the fully qualified (if applicable) file name to parse.
	 * @return The parsed file name with file extension removed.
	 */
	public static String removeFileNameExtension(String fileName)
	{
		// Any last dot counts, including one inside a directory name when the path is qualified.
		int indexOfLastPeriod = fileName.lastIndexOf('.');

		if (indexOfLastPeriod == -1)
		{
			// no file name extension exists, return as is
			return fileName;
		}
		else
		{
			return fileName.substring(0, indexOfLastPeriod);
		}
	}

	public static void initializeSetupMerger(ConfigMainFrame configMainFrame, SetupManager setupmrger)
			throws SetupException
	{

		String defaultPort = "COM1";

		if (CJProduct.isOsUnixBased())
		{
			defaultPort = "/dev/ttyS0";
		}

		String port = configMainFrame.getSiteBuilderController().getPreferences().get("port", defaultPort).toString();
		String baudRateAsString = configMainFrame.getSiteBuilderController().getPreferences().get("baud", "38400").toString();
		String dataBitsAsString = configMainFrame.getSiteBuilderController().getPreferences().get("databits", "8").toString();

		// A preference value that does not parse falls back to 38400 baud and 8 data bits.
		int baudRate = 38400; // default

		try
		{
			baudRate = Integer.parseInt(baudRateAsString);
		} catch (NumberFormatException e)
		{
			baudRate = 38400;
		}

		int dataBits = 8; // default

		try
		{
			dataBits = Integer.parseInt(dataBitsAsString);
		} catch (NumberFormatException e)
		{
			dataBits = 8;
		}

		// These casts assume the stored preference is an Integer. Any other type throws
		// ClassCastException.
		Integer parity = (Integer) configMainFrame.getSiteBuilderController().getPreferences().get("parity", NetworkEapiProtocol.PARITY_NONE.getInteger());
		Integer stopBits = (Integer) configMainFrame.getSiteBuilderController().getPreferences().get("stopbits", NetworkEapiProtocol.STOPBITS_1.getInteger());

		setupmrger.initializeSerialPort(port, baudRate, dataBits, stopBits, parity);
	}

	/**
	 * Provide the user with a file choose dialog box that can be used to select an
	 * output file. If desired, the user can select an existing file, in which case
	 * (s)he will be prompted to confirm the overwrite.
	 */
	public static void writeTextFile(Component parent, ConfigUtility.LineIterator iterator)
	{
		JFileChooser chooser = new JFileChooser(Core.getSystemDirectory());
		chooser.addChoosableFileFilter(new SimpleFileFilter(ConfigConstants.IDS_TXT_EXTENSION, "Text Files"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (JFileChooser.APPROVE_OPTION != chooser.showDialog(parent, "Select"))
			return;
		File selectedFile = getFileWithCorrectExtension(chooser.getSelectedFile(), ConfigConstants.IDS_TXT_EXTENSION);
		if (selectedFile.exists())
		{
			int confirmedResponse = JOptionPane.showConfirmDialog(
					parent, "File exists, overwrite?", "File Exists",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (JOptionPane.YES_OPTION != confirmedResponse)
				return;
		}
		writeTextFile(selectedFile, iterator);
	}

	/**
	 * This interface can be passed to the #writeTextFile methods to
	 * provide them the values to be written out.  The {@link #hasNext()}
	 * method must be called initially as it will make sure the iteration has
	 * not already been concluded.  If this method returns <code>true</code>,
	 * then the {@link #next()} method can be called to obtain another string to
	 * write out.
	 */
	public interface LineIterator
	{

		public boolean hasNext();

		public String next();
	}

	public static void writeTextFile(File file, LineIterator iterator)
	{
		// If the file cannot be opened, nothing is written and no error is reported.
		PrintWriter outWriter = getPrintWriter(file);
		if (null == outWriter)
			return;
		while (iterator.hasNext())
			outWriter.println(iterator.next());
		outWriter.flush();
		outWriter.close();
	}

	/**
	 * Creates a {@link PrintWriter PrintWriter} using the specified file.  This
	 * can be used with the {@link #writeTextFile(java.io.File, ConfigUtility.LineIterator)} method.
	 *
	 * @param outFile the file to contain the results.
	 * @return a {@link PrintWriter PrintWriter} object that can be used to
	 *         write lines of text to the specified out file OR <code>null</code>
	 *         if a {@link PrintWriter PrintWriter} cannot be fulfilled.
	 */
	protected static PrintWriter getPrintWriter(File outFile)
	{
		PrintWriter outWriter;
		try
		{
			FileOutputStream outStream = new FileOutputStream(outFile);
			outWriter = new PrintWriter(outStream);
			return outWriter;
		} catch (IOException exception)
		{
			return null;
		}
	}

	public static File getFileWithCorrectExtension(File selectedFile, String extension)
	{
		// This match is case-sensitive. A name ending in a dot gets only the extension appended,
		// so "a." becomes "a.txt".
		if (selectedFile.getName().endsWith("." + extension))
			return selectedFile;
		String path = selectedFile.getAbsolutePath();
		if (path.endsWith("."))
		{
			path = path + extension;
		}
		else
		{
			path = path + "." + extension;
		}
		return new File(path);
	}


}
