/*
 * Supplies the sender, SMTP host and port, transport protocol and optional user credentials for
 * sending mail. Its initialize may fail with EmailServiceException.
 */
package com.callazo.green.core.email;

public interface EmailServerConfiguration
{
    String getFrom();

    String getMailHost();

    int getSmtpServerPort();

    int getTransportProtocol();

    boolean isSpecifyUser();

    String getUser();

    String getPassword();

    /* The transport protocol as a string name. */
    String getTransportProtocolString();

    void initialize() throws EmailServiceException;
}
