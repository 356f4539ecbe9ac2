/*
 * Signals a fatal error while converting Bacview HTML, with a default message, a custom message,
 * or a reason together with the underlying cause.
 */
package com.callazo.green.builder.foundation.imports.bacview;

import com.callazo.green.common.CJException;

public class CJFatalBacviewHtmlConversionException extends CJException
{
	public CJFatalBacviewHtmlConversionException()
	{
		super("Fatal Bacview Html Conversion error");
	}

	public CJFatalBacviewHtmlConversionException(String msg)
	{
		super(msg);
	}

	public CJFatalBacviewHtmlConversionException(String reason, Throwable cause)
	{
		// Keeps the original Throwable as the cause.
		super(reason, cause);
	}

}
