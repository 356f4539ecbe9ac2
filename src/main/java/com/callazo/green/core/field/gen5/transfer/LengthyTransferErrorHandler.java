package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.util.function.Consumer;

/**
 * Interprets the failure responses of a lengthy transfer.
 */
public interface LengthyTransferErrorHandler
{
    /**
     * Handle a failure response from the device.
     *
     * @param buffer The remaining buffer to be interpreted for the failure.
     * @param transferData The conversation and other data for the transfer.
     * @param failureReporter Called to report a failure for processing this response.
     * @throws Exception If there is any error encountered.
     */
    void handleFailure(ASNBuffer buffer, TransferData transferData, Consumer<String> failureReporter) throws Exception;
}
