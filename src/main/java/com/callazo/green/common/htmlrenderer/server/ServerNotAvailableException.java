package com.callazo.green.common.htmlrenderer.server;

import com.callazo.green.common.htmlrenderer.HtmlRendererException;

/**
 *
 * Exception that is thrown when the server is not available.
 *
 */
public class ServerNotAvailableException extends HtmlRendererException {

    /**
     * Always carries the same fixed message.
     */
    public ServerNotAvailableException() {
        super("Html renderer server is not available");
    }
}
