/*
 * Stores an entry's attributes in a map keyed by attribute, with the id, path and data access
 * layer fixed at construction. A null value is stored as a private sentinel, so an attribute set
 * to null still counts as present for hasAttribute, while getAttribute returns null for it just as
 * for an attribute never set. An optional virtual entry makes isVirtual true.
 */
package com.callazo.green.web.data;

import java.util.HashMap;

public class GenericDataEntry implements DataEntry
{
    /**
     * Private marker for a stored null; getAttribute tests its identity, not its content.
     */
    private static Object NULL = new Object();
    Object id;
    String path;
    DataEntry virtual;
    HashMap values = new HashMap();
    DataAccessLayer dataAccess;

    public GenericDataEntry(Object id, String path, DataAccessLayer dataAccess)
    {
        this.id = id;
        this.path = path;
        this.dataAccess = dataAccess;
    }

    @Override
    public Object getAttribute(DataAttribute attribute)
    {
        Object value = values.get(attribute);
        if (value == NULL) value = null;
        return value;
    }

    @Override
    public boolean hasAttribute(DataAttribute attribute)
    {
        return values.containsKey(attribute);
    }

    @Override
    public void setAttribute(DataAttribute attribute, Object value)
    {
        if (value == null) value = NULL;
        values.put(attribute, value);
    }

    @Override
    public DataAccessLayer getDataAccessLayer()
    {
        return dataAccess;
    }

    @Override
    public Object getId()
    {
        return id;
    }

    @Override
    public String getPath()
    {
        return path;
    }

    @Override
    public boolean isVirtual()
    {
        return virtual != null;
    }

    public void setVirtual(DataEntry virtual)
    {
        this.virtual = virtual;
    }

    @Override
    public DataEntry getVirtualEntry()
    {
        return virtual;
    }
}
