/*
 * Exception signalling an unusable file, built from a message and optionally a causing throwable.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

public class CJInvalidFileException extends CJException {
    public CJInvalidFileException(String msg) {
        super(msg);
    }

    public CJInvalidFileException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
