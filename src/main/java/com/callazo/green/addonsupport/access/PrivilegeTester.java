package com.callazo.green.addonsupport.access;

/**
 * Tests whether an operator holds a set of privileges.
 */
public interface PrivilegeTester {
    /**
     * Returns true if the privilege with this name is held.
     */
    boolean hasPrivilege(String privilegeName);
}
