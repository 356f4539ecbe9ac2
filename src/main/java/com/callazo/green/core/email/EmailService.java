/*
 * Sends the email described by EmailParameters, reporting failure as EmailServiceException.
 */
package com.callazo.green.core.email;

public interface EmailService
{
    void sendEmail(EmailParameters parameters) throws EmailServiceException;
}
