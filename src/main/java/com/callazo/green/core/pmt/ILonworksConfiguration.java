package com.callazo.green.core.pmt;

import com.callazo.green.core.data.CoreExpressionException;

/**
 * Interface which represents a Lonworks Configuration in a PMT payload bound configuration. This Interface
 * wraps getter and setter methods of the underlying data, allowing users to get and set configuration
 * changes for a Lonworks Configuration.
 *
 */
public interface ILonworksConfiguration
{
	/**
	 * Method to read this LonWorks configurations program id.
	 *
	 * @return String equivalent value thats set as a program id
	 */
	String getProgramID();

	/**
	 * Method to read the maximum length of this LonWorks configurations programID.
	 *
	 * @return the ProgramID length stored in Core Data, minus one
	 */
	int getMaxProgramIDLength();

	/**
	 * Method to set the LonWorks configurations program id.
	 *
	 * @param programID String value to set as this LonWorks configurations program id
	 */
	void setProgramID(String programID) throws MaxLengthExceededException, CoreExpressionException;

	/**
	 * Method to read this LonWorks configurations selfDocString.
	 *
	 * @return String equivalent value thats set as a selfDocString
	 */
	String getSelfDocString();

	/**
	 * Method to read the maximum length of this LonWorks configurations selfDocString.
	 *
	 * @return the selfDocString length stored in Core Data, minus one
	 */
	int getMaxSelfDocStringLength();

	/**
	 * Method to set the LonWorks configurations selfDocString.
	 *
	 * @param selfDocString String value to set as this LonWorks configurations selfDocString
	 */
	void setSelfDocString(String selfDocString) throws MaxLengthExceededException, CoreExpressionException;
}
