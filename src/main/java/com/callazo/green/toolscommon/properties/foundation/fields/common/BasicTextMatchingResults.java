package com.callazo.green.toolscommon.properties.foundation.fields.common;

/**
 * A field found by a text search: its name and the text that matched.
 */
public class BasicTextMatchingResults
{
    private final String fieldName;
    private final String matchingText;

    /**
     * Either argument may be null; toString then shows "null" in its place.
     */
    public BasicTextMatchingResults(String fieldName, String matchingText)
    {
        this.fieldName = fieldName;
        this.matchingText = matchingText;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getMatchingText()
    {
        return matchingText;
    }

    public String toString()
    {
        return fieldName + ": " + matchingText;
    }
}
