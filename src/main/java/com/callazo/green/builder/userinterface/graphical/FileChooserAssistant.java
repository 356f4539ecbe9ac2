package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.PropertyHelper;

import java.io.File;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;

/**
 * Assist in keeping the wizards for user interface file choosers tidy
 */
public class FileChooserAssistant
{
	// ====================================
	// Setup hashtable for storing user recently selected directories by file type
	// ====================================
	private HashMap<Class, File> fileTypeDirectoryMap = new HashMap<>();
	private File lastVisitedDirectory;

	public FileChooserAssistant(File defaultFile)
	{
		// ====================================
		// Start with default path
		// ====================================
		lastVisitedDirectory = defaultFile;
	}


	// ====================================
	// Position file user interface on recently used path (remember them between imports of same type)
	// ====================================
	public void initializeFileChooser(JFileChooser fileChooser,
		Class classKey)
	{
		// A class key with no saved directory falls back to the shared last visited directory.
		File file = fileTypeDirectoryMap.get(classKey);   // Choose starting directory by file type

		// *************************
		// Use last visited directory if no previous directory for specific class type is found
		// *************************
		if (file == null)   // Not found by file type?
		{
			file = lastVisitedDirectory;
		}

		// Keep stepping up until we find a valid path that exists
		while (file != null && !file.exists())
		{
			file = file.getParentFile();
		}

		// If all else failed, start at working directory
		if (file == null)
		{
			// This fallback is used only when no ancestor exists at all, or when no path was ever
			// known.
			file = PropertyHelper.getWorkingDirectory();
		}

		// Open last valid directory of type
		fileChooser.setCurrentDirectory(file);
	}   // initializeFileChooser


	// ====================================
	// Remember path given user chose a file through chooser
	// ====================================
	public void setLastVisitedDirectory(File file, Class classKey)
	{
		// ??? invalid input?
		if(file == null)   // Nothing to store
			return;   // Throw away path
        String filePath = file.getPath();
		// Paths under the relative "resources" folder are never remembered as starting
		// directories.
		if (filePath != null && filePath.startsWith("resources" + File.separator))
			return;   // Throw away path

		// ??? invalid input?
		if(file.isFile())
		{
			file = file.getParentFile();
		}

		// ====================================
		// Default starting path for all classes
		// ====================================
		lastVisitedDirectory = file;

		// ====================================
		// Last starting path by class type
		// ====================================
		fileTypeDirectoryMap.put(classKey, file);

	}   // setLastVisitedDirectory


	// ====================================
	// Remember this object between program sessions
	// ====================================
	public void savePreferences(Preferences pref)
	{
		// ????????????????????
		// Fixme write out last path selected in fileTypeDirectoryMap
		// ????????????????????

	}   // savePreferences


	// ====================================
	// Retore this object between program sessions
	// ====================================
	public void restorePreferences(Preferences pref)
	{
		// ????????????????????
		// Fixme read in last path selected in fileTypeDirectoryMap
		// ????????????????????

	}   // restorePreferences

}   // Class FileChooserAssistant
