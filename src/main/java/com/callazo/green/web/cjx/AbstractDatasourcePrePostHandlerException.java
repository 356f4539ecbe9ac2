/*
 * CJException subtype that handlePreChanges and handlePostChanges declare when the work done
 * before or after a data source change fails.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJException;

public class AbstractDatasourcePrePostHandlerException extends CJException {
	public AbstractDatasourcePrePostHandlerException(String msg) {
		super(msg);
	}

	public AbstractDatasourcePrePostHandlerException(String reason, Throwable cause) {
		super(reason, cause);
	}
}
