/*
 * CJException subtype that AbstractDataSource.setValueImpl declares for failures while applying a
 * client change set.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJException;

public class AbstractDataSourceException extends CJException {
	public AbstractDataSourceException(String msg) {
		super(msg);
	}

	public AbstractDataSourceException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
