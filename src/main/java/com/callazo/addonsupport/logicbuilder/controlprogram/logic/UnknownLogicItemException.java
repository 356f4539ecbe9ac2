/*
 * Checked exception carrying a message, with a second constructor that also keeps a cause.
 */
package com.callazo.addonsupport.logicbuilder.controlprogram.logic;

public class UnknownLogicItemException extends Exception {
    public UnknownLogicItemException(String message) { super(message); }
    public UnknownLogicItemException(String message, Throwable cause) { super(message, cause); }
}
