package com.callazo.salamander.foundation.connection;

import java.io.File;
import java.io.InputStream;

/**
 * A file-backed Sal data source. A file must be attached before its entries can be read.
 */
public interface SalFileDataFormat
{
	/**
	 * Binds this format to a file on disk. Failure is reported as SalConnectionException.
	 */
	public void attachFile(File file) throws SalConnectionException;
	
	/**
	 * Reports whether attachFile has bound a file.
	 */
	public boolean isFileAttached();
	
	/**
	 * Returns the underlying file (not its name) that contains Salamander equipment. 
	 * @return the file as a java.io.File object.
	 */
	public File getSalFile();
	
	/**
	 * Returns the input stream to the named entry of the Sal file.
	 *
	 * @param isMandatory whether the entry is required
	 */
	public InputStream getEntryAsStream(String fname, final boolean isMandatory);
	
	/**
	 * Prepares any resources needed for reading the file.  This may be left
	 * as an empty method if no resources are needed.
	 */
	void openFile() throws SalConnectionException;
	
	/**
	 * Releases any resources after reading the file.  This may be left
	 * as an empty method if no resources are needed.
	 */
	void closeFile() throws SalConnectionException;
	
	/**
	 * The extension to append to the file being handled by this data format.
	 * This method must guarantee that the returned string always start with a period (.)
	 */
	public String getXMLExtension();
}
