/*
 * Checked exception, under CJException, that the microblock resolver throws, optionally keeping
 * the underlying cause.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;

public class ParameterStatusResolverException extends CJException  {
	public ParameterStatusResolverException(String msg) {
		super(msg);
	}

	public ParameterStatusResolverException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
