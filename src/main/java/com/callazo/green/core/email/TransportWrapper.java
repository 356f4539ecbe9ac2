package com.callazo.green.core.email;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Transport;

/**
 * Wraps the static Transport.send call in an instance method.
 */
public class TransportWrapper
{
    /**
     * Instance form of the static Transport.send, so callers can hold it as a field and swap it
     * out.
     */
    public void send(Message message) throws MessagingException
    {
        Transport.send(message);
    }
}
