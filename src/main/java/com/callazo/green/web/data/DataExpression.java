/*
 * Pairs a DataAttribute with a relative path, where an empty path means the attribute belongs to
 * the entry itself. A null path becomes empty, and a null attribute is rejected.
 */
package com.callazo.green.web.data;

public class DataExpression
{
    DataAttribute attribute;
    String path = "";

    public DataExpression(String path, DataAttribute attribute)
    {
        if (path == null) path = ""; // just to be safe
        this.path = path;
        this.attribute = attribute;
        if (attribute == null)
            throw new IllegalArgumentException("DataAttribute is not allowed to be null");
    }

    public DataAttribute getAttribute()
    {
        return attribute;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isSelf()
    {
        return path.length() == 0;
    }

}
