/*
 * CJException subtype that TomcatServer.getWebExtensionFor declares when it finds no matching web
 * extension.
 */
package com.callazo.green.webserver;

import com.callazo.green.common.CJException;

public class NoSuchWebExtensionException extends CJException {
    public NoSuchWebExtensionException(String msg) {
        super(msg);
    }

    public NoSuchWebExtensionException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
