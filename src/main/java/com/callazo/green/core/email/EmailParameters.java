/*
 * Lets email parameters take attachments, either as separate values or as an AttachmentInfo.
 */
package com.callazo.green.core.email;

import javax.activation.DataSource;

public interface EmailParameters
{
    void addAttachment(DataSource attachment, String contentDescription, String filename);

    void addAttachment(AttachmentInfo info);
}
