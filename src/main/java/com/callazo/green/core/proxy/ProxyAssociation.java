package com.callazo.green.core.proxy;

/**
 * A reference from one copied object to another node (schedule group, download device, source
 * tree point...), kept as a type, an optional source and a target path or name that is resolved
 * again when pasting.
 */
public class ProxyAssociation
{
    private final String type;
    private final String source;
    private final String target;

    public ProxyAssociation(String target)
    {
        this(null, null, target);
    }

    public ProxyAssociation(String type, String target)
    {
        this(type, null, target);
    }

    public ProxyAssociation(String type, String source, String target)
    {
        this.type = type;
        this.source = source;
        this.target = target;
    }

    public String getType()
    {
        return type;
    }

    public String getSource()
    {
        return source;
    }

    public String getTarget()
    {
        return target;
    }

    @Override
    public String toString()
    {
        return (type == null ? "" : type + ":") + (source == null ? "" : source + "->") + target;
    }
}
