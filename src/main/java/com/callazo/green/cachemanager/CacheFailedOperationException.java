/*
 * Signals a failed cache operation; the two-argument form also keeps the underlying cause.
 */
package com.callazo.green.cachemanager;

import com.callazo.green.common.CJRuntimeException;

public class CacheFailedOperationException extends CJRuntimeException{
	public CacheFailedOperationException(){
		super("Cache operation failed.");
	}
	public CacheFailedOperationException(String msg, Throwable cause){
		super(msg,cause);
	}
}
