package com.callazo.green.semantics.validation;

import com.callazo.green.semantics.SemanticException;

import org.jetbrains.annotations.NotNull;

/**
 * Class to help validate privileges.
 */
public class PrivilegeValidator {

    private static final String PRIVILEGE_ERROR_MESSAGE_KEY = "privilege_error";
    private final PrivilegeDescriptor privilegeDescriptor;

    public PrivilegeValidator(@NotNull PrivilegeDescriptor privilegeDescriptor) {
        this.privilegeDescriptor = privilegeDescriptor;
    }

    /**
     * Simple helper method for privilege validation.
     * @param requirement - if this is false, will throw error.
     * @param requiredPrivilege - the required privilege- this is just to create an error message if necessary.
     * @throws SemanticException - if requirement is false
     */
    public void validatePrivileges(boolean requirement, int requiredPrivilege) throws SemanticException {
        // The privilege number is used only to build the message; whether access is allowed is
        // decided solely by requirement.
        if (!requirement) {
            throw new SemanticException(PRIVILEGE_ERROR_MESSAGE_KEY,
                    privilegeDescriptor.getDisplayName(requiredPrivilege));
        }
    }

}
