/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.callazo.addonsupport.logicbuilder.ui;

public class IllegalLocationException extends Exception
{
    public IllegalLocationException(String message)
    {
        super(message);
    }
}
