package com.callazo.green.common.foundation.permissions;

import com.callazo.green.builderutils.foundation.serialize.SourceType;

/**
 * A source held by a device (control program, graphic, screen) with the permissions marker stored
 * with it, in its enciphered string form (empty or null when it has none).
 */
public class ProtectedResource
{
    /**
     * Name of the resource, shown by toString together with its source type.
     */
    private final String name;
    private final String encryptedMarker;
    private final SourceType sourceType;

    /**
     * Values are kept as given; the marker may be null or empty for a resource without one.
     */
    public ProtectedResource(String name, String encryptedMarker, SourceType sourceType)
    {
        this.name = name;
        this.encryptedMarker = encryptedMarker;
        this.sourceType = sourceType;
    }

    public String getName()
    {
        return name;
    }

    public String getEncryptedMarker()
    {
        return encryptedMarker;
    }

    public SourceType getSourceType()
    {
        return sourceType;
    }

    /**
     * The encrypted marker is left out of this text.
     */
    public String toString()
    {
        return name + " (" + sourceType + ")";
    }
}
