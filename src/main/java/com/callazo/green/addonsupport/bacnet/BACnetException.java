/*
 * Attaches a BACnet error class and error code to an exception message so callers can tell
 * failures apart. The fields start as resources and other; the message-and-cause constructor then
 * derives them from the cause's type, while the explicit constructors set them directly. Both
 * values are read back through the two getters.
 */
package com.callazo.green.addonsupport.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;

/**
 * Exception, which can occur during bacnet calls
 *
 */
public class BACnetException extends Exception {
	
	@SuppressWarnings({"unused"})
	boolean generalError = true;
    /**
     * These defaults stay in place for the message-only constructor and whenever the cause matches
     * none of the checked types, including a null cause.
     */
    ErrorCodes errorCode = ErrorCodes.other;
    ErrorClasses errorClass = ErrorClasses.resources;


	public BACnetException(String message) {
        super(message);
	}

	public BACnetException(String message, Throwable cause) {
        super(message, cause);
		// The order of checks matters: reject and abort set a fixed class, a protocol error
		// exception takes its class from its reason, and a nested BACnetException has its class
		// and code copied unchanged.
		if(cause instanceof BACnetRejectException) {
            errorCode = ErrorCodes.get(((BACnetRejectException) cause).getErrorCode());
            errorClass = ErrorClasses.reject;
		} else if(cause instanceof BACnetAbortException) {
            errorCode = ErrorCodes.get(((BACnetAbortException) cause).getErrorCode());
            errorClass = ErrorClasses.abort;
		} else if(cause instanceof BACnetErrorException) {
			BACnetErrorException ee = (BACnetErrorException) cause;
            errorCode = ErrorCodes.get(ee.getErrorCode());
            // The reason is turned into the protocol's error-class enum, and its numeric value is
            // mapped through ErrorClasses.get, which falls back to resources for an id it does not
            // know.
            errorClass = ErrorClasses.get(BACnetErrorException.getErrorClassEnum(ee.getReason()).getValue());
		} else if(cause instanceof BACnetException) {
			BACnetException be = (BACnetException) cause;
            errorClass = be.getErrorClass();
            errorCode = be.getErrorCode();
		}
	}

	public BACnetException(ErrorClasses errorClass, ErrorCodes errorCode, String message) {
        this(errorClass, errorCode, message, null);
	}

    /**
     * The given class and code replace the defaults; the three-argument constructor reaches this
     * one with a null cause.
     */
    public BACnetException(ErrorClasses errorClass, ErrorCodes errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorClass = errorClass;
        this.errorCode = errorCode;
    }

	public ErrorClasses getErrorClass() {
		return errorClass;
	}

	public ErrorCodes getErrorCode() {
		return errorCode;
	}
}
