package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.CJException;

/**
 * Flags that the filters set while a page passes through them, checked by validate afterwards.
 * Flag names: jspExpressionFound, nonGraphicsPage, fpGenerated, insideFpComment, multilinePattern.
 */
public interface IFileContentTransformationContext
{
	/**
	 * Flags are booleans keyed by name. Filters set them while running, and validate reads them
	 * afterwards.
	 */
	boolean getProperty(String propertyName);

	void setProperty(String propertyName, boolean value);

	/**
	 * @throws CJException if the page cannot be converted
	 */
	void validate() throws CJException;
}
