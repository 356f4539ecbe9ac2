package com.callazo.green.web.cjx;

/**
 * This is a less obtuse method for saying what an object can do, not what is can't do
 * (ie abstract methods means "nothing do you here"
 */
public class AbstractDatasourceMethodNotImplemented  extends RuntimeException {
	public AbstractDatasourceMethodNotImplemented(String msg) {
		super(msg);
	}

	public AbstractDatasourceMethodNotImplemented(String reason, Throwable cause) {
		super(reason, cause);
	}
}
