/*
 * Checked exception carrying a message and its cause, raised while assembling a mail message.
 */
package com.callazo.green.core.email;

public class EmailMessagingException extends Exception {
    public EmailMessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
