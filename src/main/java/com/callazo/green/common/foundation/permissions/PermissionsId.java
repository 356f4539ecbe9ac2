package com.callazo.green.common.foundation.permissions;

/**
 * Identifies the author (licence holder) of protected files.
 */
public class PermissionsId
{
    private final String id;

    public PermissionsId(String id)
    {
        // Null becomes empty, so getId never returns null and equals, hashCode and isEmpty need no
        // null check.
        this.id = id == null ? "" : id;
    }

    public String getId()
    {
        return id;
    }

    /**
     * @return whether the id is empty, i.e. names no author
     */
    public boolean isEmpty()
    {
        return id.length() == 0;
    }

    public boolean equals(Object other)
    {
        return other instanceof PermissionsId && ((PermissionsId) other).id.equals(id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    public String toString()
    {
        return id;
    }
}
