package com.callazo.green.toolscommon.serialization.foundation;

import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.io.File;

/**
 * A kind of file the tools read or write: its extension (with the dot, e.g. ".discovery") and a
 * description for file dialogs.
 */
public class FileType
{
	private final String extension;
	private final InternationalizedText description;

	public FileType(String extension, InternationalizedText description)
	{
		// "xml" and ".xml" give the same type. A null extension throws NullPointerException.
		this.extension = extension.startsWith(".") ? extension : "." + extension;
		this.description = description;
	}

	public String getExtension()
	{
		return extension;
	}

	/**
	 * @return e.g. "Discovery files (*.discovery)"
	 */
	public String getDescription(LanguageInfo languageInfo)
	{
		String text = description == null ? "" : description.getText(languageInfo);
		// With no description the text starts with a space, e.g. " (*.discovery)".
		return text + " (*" + extension + ")";
	}

	/**
	 * @param acceptDirectories whether a directory counts as accepted (so dialogs can browse into it)
	 * @return true if the file has this type's extension, ignoring case
	 */
	public boolean isAcceptedFile(File file, boolean acceptDirectories)
	{
		if (file == null)
			return false;
		if (file.isDirectory())
			return acceptDirectories;
		// A case-insensitive suffix match, so "Plan.DISCOVERY" is accepted.
		return file.getName().toLowerCase().endsWith(extension.toLowerCase());
	}

	/**
	 * @return the file, with this type's extension appended if it lacks it
	 */
	public File addExtensionIfMissing(File file)
	{
		if (isAcceptedFile(file, false))
			return file;
		// "plan" becomes "plan.discovery". A null parent keeps the path relative.
		return new File(file.getParentFile(), file.getName() + extension);
	}

	public boolean equals(Object o)
	{
		// Equality uses only the extension, ignoring case and description.
		return o instanceof FileType && ((FileType)o).extension.equalsIgnoreCase(extension);
	}

	public int hashCode()
	{
		// Lower-cased to agree with equalsIgnoreCase in equals.
		return extension.toLowerCase().hashCode();
	}

	public String toString()
	{
		return extension;
	}
}
