/*
 * Stored user account with a name, password and access level, changed through setters, written
 * with save and removed with delete.
 */
package com.callazo.salamander.foundation.datastore.definitions;

public interface AccessControlDef extends Identifiable {
    long getID();

    String getUserName();

    void setUserName(String userName);

    String getPassword();

    void setPassword(String password);

    AccessLevel getAccessLevel();

    void setAccessLevel(AccessLevel accessLevel);

    void save();

    boolean delete();

    /**
     * Ordinals run from none at 0 to full at 4, and compareTo follows that order; valueOf needs
     * these exact lowercase names.
     */
    enum AccessLevel {
        none,
        readonly,
        edit,
        admin,
        full
    }
}
