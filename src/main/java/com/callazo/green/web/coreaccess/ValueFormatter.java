package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueException;

/**
 * Implemented by capable value binders to handle formatting of values which
 * have no application format. The generation
 * of a format-specified values is handled by the various formatters.
 */
public interface ValueFormatter {

	/** 
	 * Converts a manipulatable string representation to the CJData representation
	 */
	public String fromDisplayString(String displayString) throws CJDataValueException;
	/** 
	 * Converts a CJData representation to a human readible representation
	 */
	public String toDisplayString(String value);

	/**
	 * If the initial primitive value is null string then this display will be shown instead 
	 */
	public void setDisplayIfValueNull(String displayValue);

	/**
	 * If the initial primitive value is null string then this display will be shown instead 
	 */
	public String getDisplayIfValueNull();
}
