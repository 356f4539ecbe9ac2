package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

import java.util.Date;

import org.jdom.Element;

/**
 * Writes file data used in .eiw files, from
 * the Logic Builder's information.
 */
public class FileInfoWriter {

	/**
	 * Serialize general file information.
	 * 
	 * @param root
	 * 		Root node to write data to.
	 */
	public static void write(Element root)
	{
		final Element fileHeader = new Element(XeikonTagConstants.FILE_HEADER);
		writeFileHeader(fileHeader);
		final Element fileInfo = new Element(XeikonTagConstants.FILE_INFO);
		writeFileInfo(fileInfo);
		root.addContent(fileHeader);
		root.addContent(fileInfo);
	}
	
	/**
	 * Writes the fixed file version and flags.
	 * 
	 * @param fileHeader
	 * 		Root node to write to.
	 */
	private static void writeFileHeader(Element fileHeader)
	{
		// The header values 1 and 2 are fixed; the output never reflects the program's own
		// version.
		final Element fileVersion = new Element("FileVersion");
		fileVersion.setText("1");
		final Element fileFlags = new Element("FileFlags");
		fileFlags.setText("2");
		
		fileHeader.addContent(fileVersion);
		fileHeader.addContent(fileFlags);
	}
	
	/**
	 * Writes the file information, using the current time as creation and modification time.
	 * 
	 * @param fileInfo
	 * 		Root node to write to.
	 */
	private static void writeFileInfo(Element fileInfo)
	{
		final Element fileVersion = new Element("FileVersion");
		fileVersion.setText("1");
		final Element fileCompatibility = new Element("FileCompatibility");
		fileCompatibility.setText("2");
		// FileDescription is written as an empty element.
		final Element fileDescription = new Element("FileDescription");
		
		final Element fileCreationTime = new Element(XeikonConstants.FILE_CREATION_TIME);
		final Element fileModificationTime = new Element(XeikonConstants.FILE_MODIFICATION_TIME);
		// One Date is used for both fields, so creation and modification times always match.
		Date today = new Date();
		fileCreationTime.setText(today.toString());
		fileModificationTime.setText(today.toString());
		final Element eikonVersionMajor = new Element(XeikonConstants.EIKON_VERSION_MAJOR);
		// The major, minor and build elements together claim version 8.1, build 19.
		eikonVersionMajor.setText("8");  //Xeikon v. 8.1
		final Element eikonVersionMinor = new Element(XeikonConstants.EIKON_VERSION_MINOR);
		eikonVersionMinor.setText("1");
		final Element eikonVersionBuild = new Element(XeikonConstants.EIKON_VERSION_BUILD);
		eikonVersionBuild.setText("19");
		
		fileInfo.addContent(fileVersion);
		fileInfo.addContent(fileCompatibility);
		fileInfo.addContent(fileDescription);
		fileInfo.addContent(fileCreationTime);
		fileInfo.addContent(fileModificationTime);
		fileInfo.addContent(eikonVersionMajor);
		fileInfo.addContent(eikonVersionMinor);
		fileInfo.addContent(eikonVersionBuild);
	}
}
