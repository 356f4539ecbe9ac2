/*
 * Checked exception declared by ProtocolMapper calls; one constructor also keeps an underlying
 * cause.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

public class UnknownPropertyException extends Exception {
    public UnknownPropertyException(String message) { super(message); }
    public UnknownPropertyException(String message, Throwable cause) { super(message, cause); }
}
