/*
 * Supplies the access environment that Context creates when it borrows an already open core data
 * session rather than serving an add-on. It reports fixed internal names, has no data location,
 * and takes its operator from the borrowed session.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.Operator;
import com.callazo.green.directaccess.AccessEnvironment;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 *
 * This access environment is used internally when operating in a pure "core" mode.
 *
 */
final class AccessEnvironmentCoreImpl implements AccessEnvironment {
    private final CoreDataSession existingSession;

    public AccessEnvironmentCoreImpl(@NotNull CoreDataSession existingSession) {
        this.existingSession = existingSession;
    }

    public String getAddonName() {
        return "internal";
    }

    public String getNameForDiagnostics() {
        return "*internal*";
    }

    @NotNull
    public File getDataLocation() {
        // Context.getDataStoreLocation calls this method, so in this mode it fails with this
        // exception.
        throw new UnsupportedOperationException("getDataLocation() invalid - not in an addon");
    }

    @NotNull
    public Operator getOperator() {
        return existingSession.getOperator();
    }

    @NotNull
    public com.callazo.green.addonsupport.access.Operator getApiOperator() {
        // Each call wraps the core operator in a new OperatorImpl, so repeated calls return
        // distinct objects.
        return new OperatorImpl(getOperator());
    }
}
