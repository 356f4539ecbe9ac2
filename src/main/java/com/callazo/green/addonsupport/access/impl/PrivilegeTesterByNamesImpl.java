package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.core.data.PrivilegeSet;

import java.util.Collection;

/**
 * The PrivilegeTester object enables privilege checking functionality against the union of the
 * privileges for one or more names.
 *
 * The implementation is lightweight, requiring no creation of a Context or other resources.
 */
public class PrivilegeTesterByNamesImpl implements PrivilegeTester {
    /**
     * The union of the privileges for the names given to this tester.
     */
    private final PrivilegeSet privilegeSet;

    /**
     * Construct an instance of PrivilegeTester with the passed in names. The privilege
     * union is computed from the privileges of all of the names.
     *
     * @param asidOverrides names whose privileges are combined for the tester.
     */
    public PrivilegeTesterByNamesImpl(Collection<String> asidOverrides) {
        // The union is computed once here, so later changes to the names collection do not affect
        // this tester.
        privilegeSet = PrivilegeSet.createUnionPrivilegeSetForNames(asidOverrides);
    }

    @Override
    public boolean hasPrivilege(String privilegeName) {
        // A name that PrivilegeSet does not recognise maps to -1, which is treated as not granted
        // rather than passed on to hasPriv.
        final int num = PrivilegeSet.getNumberFromMemberName(privilegeName);
        // An unknown privilege name yields -1 and is reported as not granted instead of being
        // looked up.
        if (num == -1) {
            return false;
        }
        return privilegeSet.hasPriv(num);
    }
}
