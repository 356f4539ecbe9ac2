package com.callazo.salamander.foundation.datastore.definitions;

/**
 * Marks a definition whose text is resolved through a numeric resource id.
 */
public interface Resourced {

    public void setResourceID(long resourceID);

    public long getResourceID();
}
