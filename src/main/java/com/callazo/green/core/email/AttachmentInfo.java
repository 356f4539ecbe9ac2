package com.callazo.green.core.email;

import javax.activation.DataSource;

/**
 * An attachment of an email: its content, file name, and short type name (pdf, html, xls, csv).
 */
public class AttachmentInfo
{
    /**
     * Every field is null until it is set.
     */
    private DataSource attachment;
    /**
     * Holds the short type name, such as pdf or csv.
     */
    private String mimeType;
    private String name;

    public DataSource getAttachment()
    {
        return attachment;
    }

    public void setAttachment(DataSource attachment)
    {
        this.attachment = attachment;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}
