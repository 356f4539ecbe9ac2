package com.callazo.green.common.launcher;

import java.io.IOException;
import java.util.Map;

/**
 * Command: upload the trends of the embedded gateways; the server answers on a new connection.
 */
public class TransportMessageUploadTrends extends TransportMessage {
    public static final String NAME = "trends.upload";

    public TransportMessageUploadTrends() {
        super(NAME);
    }

    public TransportMessageUploadTrends(Map<String, TransportMessage> handlers) {
        super(NAME, handlers);
    }

    /**
     * The answer is "trends.upload:true" or "trends.upload:false". parseResult(NAME, message)
     * returns null for any other message.
     */
    public static void sendResponse(Transport transport, boolean success) throws IOException {
        sendResult(transport, NAME, success);
    }
}
