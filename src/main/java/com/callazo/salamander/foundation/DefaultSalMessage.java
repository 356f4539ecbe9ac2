package com.callazo.salamander.foundation;

/**
 * Default message box class.  Prints status and error messages to standard output.
 * 
 */
public class DefaultSalMessage implements SalMessage {

    /**
     * Status and error messages both go to standard output; nothing here tells them apart.
     */
    @Override
    public void receiveStatus(String message) {
        System.out.println(message);
    }

    @Override
    public void receiveError(String message) {
        System.out.println(message);
    }

}
