/*
 * Wraps a help text, and isEmpty reports whether that text has zero length.
 */
package com.callazo.salamander.foundation.project;

public class IceHelp extends Instance
{
    private String iceHelpText = "";

    public IceHelp(String text)
    {
        iceHelpText = text;
    }

    public boolean isEmpty()
    {
        return (iceHelpText.length() == 0);
    }

    public String getHelpText()
    {
        return iceHelpText;
    }
}
