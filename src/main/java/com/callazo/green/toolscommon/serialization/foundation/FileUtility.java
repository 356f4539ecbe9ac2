/*
 * Collects regular files from a mix of files and directories, descending into subdirectories,
 * skipping hidden entries and keeping only the files a matcher accepts. The two public
 * getMatchingFiles overloads differ only in the matcher they wrap, either a list of FileType
 * checks or a Swing FileFilter. Both feed one private recursive walker that appends to a single
 * shared result list. Two string helpers split a file name at its last dot.
 */
package com.callazo.green.toolscommon.serialization.foundation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public class FileUtility
{
	private static interface FileMatcher
	{
		public boolean isAcceptedFile(File file);
	}

	private static class FileTypeFileMatcher implements FileMatcher
	{
		private List<FileType> allowedFileTypes;

		private FileTypeFileMatcher(List<FileType> allowedFileTypes)
		{
			this.allowedFileTypes = allowedFileTypes;
		}

		public boolean isAcceptedFile(File file)
		{
			return FileUtility.isAcceptedFile(file, allowedFileTypes);
		}
	}
	
	private static class FileFilterFileMatcher implements FileMatcher
	{
		private FileFilter fileFilter;

		private FileFilterFileMatcher(FileFilter fileFilter)
		{
			this.fileFilter = fileFilter;
		}

		public boolean isAcceptedFile(File file)
		{
			// The filter is only asked about regular files, because the walker handles directories
			// itself, so a filter that rejects directories does not stop the descent.
			return fileFilter.accept(file);
		}
	}

	public static List<File> getMatchingFiles(File[] filesOrDirectories, List<FileType> allowedFileTypes)
	{
		List<File> matchingFiles = new ArrayList<File>();
		getMatchingFiles(filesOrDirectories, matchingFiles, new FileTypeFileMatcher(allowedFileTypes));
		return matchingFiles;
	}

	public static List<File> getMatchingFiles(File[] filesOrDirectories, FileFilter fileFilter)
	{
		List<File> matchingFiles = new ArrayList<File>();
		getMatchingFiles(filesOrDirectories, matchingFiles, new FileFilterFileMatcher(fileFilter));
		return matchingFiles;
	}

	private static void getMatchingFiles(File[] filesOrDirectories, List<File> resultingMatchingFiles, FileMatcher fileMatcher)
	{
		if (filesOrDirectories != null)
		{
			for (int index = 0; index < filesOrDirectories.length; index++)
			{
				File file = filesOrDirectories[index];
				if (!file.isHidden()) // skip any hidden files
				{
					if (file.isFile())
					{
						if (fileMatcher.isAcceptedFile(file))
							resultingMatchingFiles.add(file);
					}
					else if (file.isDirectory())
					{
						// listFiles can return null for a directory it cannot read, and the null
						// check at the top of this method turns that into a no-op.
						getMatchingFiles(file.listFiles(), resultingMatchingFiles, fileMatcher);
					}
				}
			}
		}
	}

	public static boolean isAcceptedFile(File file, List<FileType> fileTypes)
	{
		for(FileType fileType : fileTypes)
			if (fileType.isAcceptedFile(file, false))
				return true;

		return false;
	}

	public static String getFileNameMinusExtension(String fileName)
	{
		String result = fileName;
		// A dot at index 0 is not taken as a separator, so ".profile" stays whole, while
		// "a.tar.gz" gives "a.tar".
		int indexOfDot = fileName.lastIndexOf('.');
		if (indexOfDot > 0)
			result = fileName.substring(0, indexOfDot);
		return result;
	}

	public static String getFileNameExtension(String fileName)
	{
		String result = fileName;
		// With no dot after index 0 the whole name comes back, so "README" yields "README" itself,
		// while "a.tar.gz" gives "gz".
		int indexOfDot = fileName.lastIndexOf('.');
		if (indexOfDot > 0)
			result = fileName.substring(indexOfDot + 1, result.length());
		return result;
	}
}
