/*
 * Unchecked exception that also records when it was constructed, exposed as a Date.
 */
package com.callazo.green.trendframework.upgrade;

import com.callazo.green.common.CJRuntimeException;

import java.util.Date;

public class TrendReportingRuntimeException extends CJRuntimeException {
	/**
	 * Captured at construction, which can come before the throw.
	 */
	Date errorTime=new Date(System.currentTimeMillis());
	public Date getErrorTime() { return errorTime; }

	public TrendReportingRuntimeException(String msg) {
		super(msg);
	}

	public TrendReportingRuntimeException(String msg, Throwable exception) {
		super(msg, exception);
	}
}
