package com.callazo.green.web.cjx.data;

/**
 * Key of an entry in a LinearHdsMap: a string id (typically a dbid, or a dbid with a suffix).
 * Two keys with the same id are equal.
 */
public class LinearMapEntryId {
    private final String id;

    public LinearMapEntryId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LinearMapEntryId)) {
            return false;
        }
        // A null id throws NullPointerException here and in hashCode, so keys need a non-null id.
        return id.equals(((LinearMapEntryId) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
