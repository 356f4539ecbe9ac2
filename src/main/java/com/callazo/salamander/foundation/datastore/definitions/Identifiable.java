package com.callazo.salamander.foundation.datastore.definitions;

public interface Identifiable {
    /**
     * Returns the ID that identifies the object.
     *
     * @return numeric ID of this object
     */
    public long getID();

    /**
     * Pairs with getID; the table name and ID together identify one stored row.
     */
    public String getDBTableName();

}
