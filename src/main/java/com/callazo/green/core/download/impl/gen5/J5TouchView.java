/*
 * Describes a touch view for download: it keeps the view's relative path, derives the path of a
 * comms file beside it, and builds that file's content from the given access specifiers. All three
 * values are fixed in the constructor and only read afterwards.
 */
package com.callazo.green.core.download.impl.gen5;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class J5TouchView
{
	public final static String TOUCHVIEW_COMMS_FILE_EXTENSION = ".touchcomms";

	/**
	 * Workspace file path of touchview, relative, qualified with extension
	 */
	private final String filePath;
	/**
	 * Workspace file path of comms file, relative, qualified with extension
	 */
	private final String commsFilePath;
	private final byte[] commsFileContent;

	public J5TouchView(String filePath, List<String> accessSpecifiers)
	{
		this.filePath = filePath;
		String dirPath = FilenameUtils.getFullPath(filePath);
		String commsFileName = FilenameUtils.getBaseName(filePath) + ".touchcomms";
		// For example, "views/main.tv" gives "views/" and "main", so the result is
		// "views/main.touchcomms"; normalizing with true turns any backslashes into forward
		// slashes.
		commsFilePath = FilenameUtils.normalize(Paths.get(dirPath, commsFileName).toString(), true);
		StringBuilder builder = new StringBuilder();
		for (String accessSpec : accessSpecifiers)
		{
			// Every specifier, including the last, ends with a newline, so an empty list gives
			// zero-length content.
			builder.append(accessSpec).append("\n");
		}
		commsFileContent = builder.toString().getBytes(StandardCharsets.UTF_8);
	}

	public String getTouchViewFilePath()
	{
		return filePath;
	}

	public String getTouchViewCommsFilePath()
	{
		return commsFilePath;
	}

	public byte[] getTouchViewCommsFileContent()
	{
		return commsFileContent;
	}

}
