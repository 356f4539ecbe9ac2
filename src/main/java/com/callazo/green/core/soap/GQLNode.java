package com.callazo.green.core.soap;

import java.io.Serializable;

/**
 * A node as the SOAP eval service returns it (a bean serialized by Axis): reference name or
 * relative path, display name, and type (node type name, "EQUIPMENT", "TREND_LOG").
 */
public class GQLNode implements Serializable
{
    /**
     * A bean with an implicit public no-argument constructor and a setter per field, so Axis can
     * build it and fill it member by member.
     */
    public String referenceName;
    public String displayName;
    public String type;

    public String getReferenceName()
    {
        return referenceName;
    }

    public void setReferenceName(String referenceName)
    {
        this.referenceName = referenceName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
