/*
 * Translates between protocol-layer exceptions and the add-on BACnetException types in both
 * directions. An int reason packs an error class and an error code: the createException overloads
 * and the CommException overload decode it with BACnetErrorException and look up ErrorClasses and
 * ErrorCodes, while the BACnetException overloads pack the ids back into a reason. A
 * property-class error with the unknown-property code becomes MissingPropertyException on every
 * inbound path that has a reason.
 */
package com.callazo.green.addonsupport.bacnet.impl;

import com.callazo.green.addonsupport.bacnet.BACnetException;
import com.callazo.green.addonsupport.bacnet.ErrorClasses;
import com.callazo.green.addonsupport.bacnet.ErrorCodes;
import com.callazo.green.addonsupport.bacnet.MissingPropertyException;
import com.callazo.green.addonsupport.bacnet.NoDeviceCommunicationException;
import com.callazo.green.addonsupport.bacnet.api.service.AbortReasons;
import com.callazo.green.addonsupport.bacnet.api.service.RejectReasons;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;

public class BACnetExceptionFactory {

    /**
     * Produces an exception with only a message, carrying no error class or code.
     */
    public static BACnetException createException(String message) {
        return new BACnetException(message);
    }

    public static BACnetException createException(int reason, String message) {

        if (isMissingProperty(reason)) {
            return new MissingPropertyException(message);
        }

        // The reason is split into class and code ids, which are then looked up in the add-on
        // enums by value.
        int errorClassId = BACnetErrorException.getErrorClassEnum(reason).getValue();
        int errorCodeId = BACnetErrorException.getErrorCodeEnum(reason).getValue();

        ErrorCodes errorCode = ErrorCodes.get(errorCodeId);
        ErrorClasses errorClass = ErrorClasses.get(errorClassId);

        return new BACnetException(errorClass, errorCode, message, null);
    }

    /**
     * Same decoding as the overload above, but the cause is kept on the result.
     */
    public static BACnetException createException(int reason, String message, Throwable cause) {
        if (isMissingProperty(reason)) {
            return new MissingPropertyException(message, cause);
        }

        int errorClassId = BACnetErrorException.getErrorClassEnum(reason).getValue();
        int errorCodeId = BACnetErrorException.getErrorCodeEnum(reason).getValue();

        ErrorCodes errorCode = ErrorCodes.get(errorCodeId);
        ErrorClasses errorClass = ErrorClasses.get(errorClassId);

        return new BACnetException(errorClass, errorCode, message, cause);
    }

    public static BACnetException convertException(CommException ex) {

        // This test runs first and on the reason of any CommException, so a reject or abort whose
        // reason decodes to property/unknown-property still becomes MissingPropertyException.
        if (isMissingProperty(ex.getReason())) {
            return new MissingPropertyException(ex.getMessage(), ex);
        }

        // Reject and abort get a fixed error class, and their reason is mapped through their own
        // tables instead of ErrorCodes.get.
        if (isRejectException(ex)) {
            ErrorCodes errorCode = RejectReasons.getErrorCodes(ex.getReason());
            return new BACnetException(ErrorClasses.reject, errorCode, ex.getMessage(), ex);

        } else if (isAbortException(ex)) {
            ErrorCodes errorCode = AbortReasons.getErrorCodes(ex.getReason());
            return new BACnetException(ErrorClasses.abort, errorCode, ex.getMessage(), ex);

        } else if (isErrorException(ex)) {
            int reason = ex.getReason();
            int errorClassId = BACnetErrorException.getErrorClassEnum(reason).getValue();
            int errorCodeId = BACnetErrorException.getErrorCodeEnum(reason).getValue();

            ErrorCodes errorCode = ErrorCodes.get(errorCodeId);
            ErrorClasses errorClass = ErrorClasses.get(errorClassId);

            return new BACnetException(errorClass, errorCode, ex.getMessage(), ex);
        } else if (ex instanceof CommNoResponseException || ex instanceof CommDeadException) {
            return new NoDeviceCommunicationException(ex.getMessage(), ex);
        }

        // Any other CommException becomes a plain BACnetException that wraps it, with no class or
        // code.
        return new BACnetException(ex.getMessage(), ex);
    }

    private static boolean isMissingProperty(int reason) {
        return isMissingProperty(
                BACnetErrorException.getErrorClassEnum(reason),
                BACnetErrorException.getErrorCodeEnum(reason));
    }

    private static boolean isRejectException(CommException ex) {
        return ex instanceof BACnetRejectException;
    }

    private static boolean isAbortException(CommException ex) {
        return ex instanceof BACnetAbortException;
    }

    private static boolean isErrorException(CommException ex) {
        return ex instanceof BACnetErrorException;
    }

    /**
     * Both parts must match; a property-class error with any other code stays an ordinary
     * BACnetException.
     */
    private static boolean isMissingProperty(BACnetErrorException.ErrorClass errorClass, BACnetErrorException.ErrorCode errorCode) {
        return (errorClass == BACnetErrorException.ERROR_PROPERTY && errorCode == BACnetErrorException.ERROR_UNKNOWN_PROPERTY);
    }

    public static BACnetErrorException convertException(BACnetException ex) {
        return new BACnetErrorException(getExceptionReason(ex), ex.getMessage());
    }

    /**
     * additionalData is passed unchanged into the protocol exception.
     */
    public static BACnetErrorException convertException(BACnetException ex, Object additionalData) {
        return new BACnetErrorException(getExceptionReason(ex), ex.getMessage(), additionalData);
    }

    private static int getExceptionReason(BACnetException exception) {
        // Reverse of the decoding above: the add-on ids are narrowed to short for the protocol
        // lookups and then packed into a single reason by buildReason.
        BACnetErrorException.ErrorClass errorClass = BACnetErrorException.ErrorClass.getErrorClass((short) exception.getErrorClass().getId());
        BACnetErrorException.ErrorCode errorCode = BACnetErrorException.ErrorCode.getErrorCode((short) exception.getErrorCode().getId());

        return BACnetErrorException.buildReason(errorClass, errorCode);
    }
}
