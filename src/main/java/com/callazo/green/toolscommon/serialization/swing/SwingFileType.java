package com.callazo.green.toolscommon.serialization.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.serialization.foundation.FileType;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for one FileType.
 */
public class SwingFileType extends FileFilter
{
	private final FileType fileType;
	private final String description;

	public SwingFileType(FileType fileType, LanguageInfo languageInfo)
	{
		this.fileType = fileType;
		// The description is built once, in the language given here.
		this.description = fileType.getDescription(languageInfo);
	}

	public FileType getFileType()
	{
		return fileType;
	}

	public boolean accept(File file)
	{
		// Directories are accepted so the chooser can browse into them.
		return fileType.isAcceptedFile(file, true);
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Replaces the chooser's filters with one per allowed type and selects the preferred one (or the
	 * first); the "all files" filter is removed.
	 */
	public static void addFileFilters(JFileChooser chooser, LanguageInfo languageInfo, FileType preferredFileType, FileType[] allowedFileTypes)
	{
		// With no allowed types the chooser is left as it was, including its all-files filter.
		if (allowedFileTypes == null || allowedFileTypes.length == 0)
			return;
		chooser.resetChoosableFileFilters();
		// Only the allowed types can be picked.
		chooser.setAcceptAllFileFilterUsed(false);
		SwingFileType selected = null;
		for (FileType fileType : allowedFileTypes)
		{
			SwingFileType filter = new SwingFileType(fileType, languageInfo);
			chooser.addChoosableFileFilter(filter);
			// The first filter is the fallback. A later filter for the preferred type replaces it.
			// A null preferred type never matches, so the first stays.
			if (selected == null || fileType.equals(preferredFileType))
				selected = filter;
		}
		chooser.setFileFilter(selected);
	}

	/**
	 * @return the FileType of the chooser's selected filter, or null if it is not one of these
	 */
	public static FileType getSelectedFileType(JFileChooser chooser)
	{
		FileFilter filter = chooser.getFileFilter();
		// Null for the all-files filter or for any filter not made here.
		return filter instanceof SwingFileType ? ((SwingFileType)filter).getFileType() : null;
	}
}
