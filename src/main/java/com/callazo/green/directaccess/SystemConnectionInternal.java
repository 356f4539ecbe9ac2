package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.FieldAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.WriteAction;

import org.jetbrains.annotations.NotNull;

/**
 * An interface to additional functionality associated with a system connection.
 */
public interface SystemConnectionInternal extends SystemConnection {
    /**
     * Returns access environment.
     * @return the access environment
     */
    @NotNull
    AccessEnvironment getAccessEnvironment();

    /**
     * Runs the write through the given FieldAccess with no audit entry, unlike runWriteAction.
     */
    @NotNull
    com.callazo.green.core.data.Operator getCoreOperator();

    void runWriteActionWithoutAudit(@NotNull FieldAccess fa, @NotNull WriteAction action) throws SystemException, ActionExecutionException;
}
