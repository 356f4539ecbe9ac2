package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJDataValueException;

import java.io.Writer;

public interface Updater {
	/**
	 * Writes the update code for the given source association to the writer.
	 */
	public void generateUpdateCode(final Association srcAssociation, final Writer out) throws CJDataValueException;

	public void setParameterValues(String[] parms);
	public String[] getParameterValues();

	public String getControlType();

	/**
	 * Converts a value into the form stored in the core.
	 */
	public String formatValueForCore(String value) throws CJDataValueException;

	/** 
     * The unique name of this control
     */
	public String getId();

	/** 
     * The unique name of this control
     */
	public void setId(String id);
}
