/*
 * CJException subtype for a missing cell; NetworkConnectionDatasource catches it and skips rows
 * that lack the requested cell.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJException;

public class CellNotFoundException extends CJException {
	public CellNotFoundException(String msg) {
		super(msg);
	}

	public CellNotFoundException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
