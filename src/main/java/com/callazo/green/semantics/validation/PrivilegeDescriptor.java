/*
 * Returns the display name for a numeric privilege by delegating to PrivilegeSet, as an instance
 * that can be injected.
 */
package com.callazo.green.semantics.validation;

import com.callazo.green.core.data.PrivilegeSet;

import org.jetbrains.annotations.NotNull;

/**
 * Simple wrapper class for PrivilegeSet.
 */
public class PrivilegeDescriptor {

    @NotNull
    public String getDisplayName(int privilege) {
        return PrivilegeSet.getPrivilegeDisplayName(privilege);
    }

}
