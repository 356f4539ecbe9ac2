/*
 * Drives a multi-packet request forward. Each successful response triggers the next packet of the
 * LongRequest while one remains, and the response body is ignored. Once no packet remains, success
 * does nothing further. Failure responses go unchanged to the supplied
 * LengthyTransferErrorHandler.
 */
package com.callazo.green.core.field.gen5.transfer;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.util.function.Consumer;

public class LengthyTransferHandler implements TransferHandler
{
    private final RequestFactory.LongRequest        longRequest;
    private final LengthyTransferErrorHandler       errorHandler;

    public LengthyTransferHandler(final RequestFactory.LongRequest  longRequest,
                                  final LengthyTransferErrorHandler errorHandler)
    {
        this.longRequest        = longRequest;
        this.errorHandler       = errorHandler;
    }

    @Override
    public void handleSuccess(final ASNBuffer buffer, final TransferData transferData) throws Exception
    {
        if (longRequest.hasNext())
        {
            longRequest.sendNext();
        }
    }

    @Override
    public void handleFailure(final ASNBuffer buffer, final TransferData transferData, final Consumer<String> failureReporter) throws Exception
    {
        errorHandler.handleFailure(buffer, transferData, failureReporter);
    }
}
