/*
 * Holds one install entry's url, label text and details text as plain mutable fields, set together
 * by the constructor and changeable one at a time through the setters; values are kept exactly as
 * given, with no checks, so any of them may be null.
 */
package com.callazo.green.web.util;

public class InstallsInfo
{
    private String url;
    private String labelText;
    private String detailsText;

    public InstallsInfo(String url, String labelText, String detailsText)
    {
        this.url = url;
        this.labelText = labelText;
        this.detailsText = detailsText;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getLabelText()
    {
        return labelText;
    }

    public void setLabelText(String labelText)
    {
        this.labelText = labelText;
    }

    public String getDetailsText()
    {
        return detailsText;
    }

    public void setDetailsText(String detailsText)
    {
        this.detailsText = detailsText;
    }
}
