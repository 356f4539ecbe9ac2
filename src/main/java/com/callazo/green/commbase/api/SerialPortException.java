/*
 * Exception that carries only a message, used for serial port lookup and open failures.
 */
package com.callazo.green.commbase.api;

import com.callazo.green.common.CJException;

public class SerialPortException extends CJException {
    public SerialPortException(String msg)
    {
        super(msg);
    }
}
