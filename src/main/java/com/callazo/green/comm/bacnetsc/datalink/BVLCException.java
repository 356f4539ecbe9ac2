/*
 * Carries a BVLC failure as a checked exception. It holds the message type code, message id and
 * error code given at construction, plus an error class that is always the communication class.
 * Header-marker and MAC details are attached afterwards through chained setters.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import com.callazo.green.addonsupport.bacnet.ErrorClasses;

import org.jetbrains.annotations.Nullable;

public class BVLCException extends Exception {
    public int messageId;
    public int sourceBvlcFunction;
    public int errorHeaderMarker;
    public int errorClass;
    public int errorCode;
    public String errorDetails;
    private byte[] destinationMac;
    private byte[] sourceMac;

    public BVLCException(String errorDetails) {
        // Detail-only form: function code, message id and error code are all zero.
        this(0, 0, 0, errorDetails);
    }

    public BVLCException(BVLCMessageType msgType, int messageId, int errorCode, String errorDetails) {
        this(msgType.getValue(), messageId, errorCode, errorDetails);
    }

    public BVLCException(int sourceBvlcFunction, int messageId, int errorCode, String errorDetails) {
        super(errorDetails);
        this.sourceBvlcFunction = sourceBvlcFunction;
        this.messageId = messageId;
        this.errorClass = ErrorClasses.communication.getId();
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    /**
     * Each for* setter stores its value and returns this same instance, so details can be chained
     * onto a new exception before it is thrown; the MAC setters accept null.
     */
    public BVLCException forHeaderMarker(int errorHeaderMarker) {
        this.errorHeaderMarker = errorHeaderMarker;
        return this;
    }

    public BVLCException forDestination(@Nullable byte[] destMac) {
        this.destinationMac = destMac;
        return this;
    }

    public BVLCException forSourceMac(@Nullable byte[] sourceMac) {
        this.sourceMac = sourceMac;
        return this;
    }

    public byte[] getDestinationMac() {
        return this.destinationMac;
    }

    public byte[] getSourceMac() {
        return this.sourceMac;
    }
}
