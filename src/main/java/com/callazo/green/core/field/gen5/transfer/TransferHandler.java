/*
 * Receives the decoded outcome of a transfer request, with a separate path for failures that also
 * reports error messages.
 */
package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.util.function.Consumer;

public interface TransferHandler {

    void handleSuccess(ASNBuffer buffer, TransferData data) throws Exception;

    void handleFailure(ASNBuffer buffer, TransferData data, Consumer<String> errorMessages) throws Exception;
}
