package com.callazo.logicbuilder.foundation.serialize.xeikonformat;

/**
 * Various constants used in reading and writing eiw files.
 */
public class XeikonConstants {
	/**
	 * EIW is Xeikon's standard extension.
	 */
	public static final String EIKON_EXTENSION = ".eiw";
	/**
	 * Extension of symbol files.
	 */
	public static final String SYMBOL_EXTENSION = ".sym";
	
	/**
	 * These element names are meant to match the names used in FileInfoWriter and
	 * XeikonTagConstants; FILE_INFO equals XeikonTagConstants.FILE_INFO.
	 */
	public static final String FILE_INFO = "FileInfo";
	public static final String FILE_DESCRIPTION = "FileDescription";
	public static final String FILE_CREATION_TIME = "FileCreationTime";
	public static final String FILE_MODIFICATION_TIME = "FileModificationTime";
	public static final String EIKON_VERSION_MAJOR = "EikonVersionMajor";
	public static final String EIKON_VERSION_MINOR = "EikonVersionMinor";
	public static final String EIKON_VERSION_BUILD = "EikonVersionBuild";

	public static final String ORIGINAL_FILE_RESOURCE_PREFIX = "original/";
}
