package com.callazo.green.common.foundation.permissions;

/**
 * Something protected by a permissions marker.
 */
public interface Securable
{
    /**
     * The marker whose permissions govern this object.
     */
    public Marker getMarker();
}
