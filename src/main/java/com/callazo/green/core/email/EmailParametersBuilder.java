/*
 * Fluent builder for email settings: each with-method returns an EmailParametersBuilder so calls
 * can be chained, and build() then produces the EmailParameters.
 */
package com.callazo.green.core.email;

import java.security.InvalidParameterException;

public interface EmailParametersBuilder
{
    EmailParametersBuilder withMessageContents(String body);

    EmailParametersBuilder withMessageMimeType(String mimeType);

    EmailParametersBuilder withSubject(String subject);

    EmailParametersBuilder withCcRecipients(String[] addresses);

    EmailParametersBuilder withToRecipients(String[] addresses);

    EmailParametersBuilder withSendAsPlainText(boolean isPlainText);

    /**
     * Declared to throw InvalidParameterException when the collected settings are rejected.
     */
    EmailParameters build() throws InvalidParameterException;

}
