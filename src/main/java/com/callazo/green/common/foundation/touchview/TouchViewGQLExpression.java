package com.callazo.green.common.foundation.touchview;

/**
 * One GQL path of a TouchView file and the access specifier written for it.
 */
public class TouchViewGQLExpression
{
    private final String path;
    /**
     * The access specifier is null until set; the path never changes.
     */
    private String accessSpecifier;

    public TouchViewGQLExpression(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

    public String getAccessSpecifier()
    {
        return accessSpecifier;
    }

    public void setAccessSpecifier(String accessSpecifier)
    {
        this.accessSpecifier = accessSpecifier;
    }

    public String toString()
    {
        // Only the path is returned, so the access specifier does not show.
        return path;
    }
}
