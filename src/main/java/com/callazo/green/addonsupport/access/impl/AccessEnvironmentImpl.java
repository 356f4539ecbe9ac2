/*
 * Access environment for calls made on behalf of an add-on. Its names and data location come from
 * the add-on's info, and both forms of the operator are fixed at construction. Unlike the
 * core-mode environment, it supplies a data location, and Context resolves a "datastore" directory
 * beneath that location.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.core.data.Operator;
import com.callazo.green.directaccess.AccessEnvironment;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * An environment specifically for calls to {@link com.callazo.green.addonsupport.access.AddOnAccess}
 *
 */

final class AccessEnvironmentImpl implements AccessEnvironment {

    private final AddOnInfoInternal addOnInfo;
    private final Operator operator;
    /**
     * The core and API operators are stored exactly as given, and neither is derived from the
     * other here.
     */
    private final com.callazo.green.addonsupport.access.Operator apiOperator;

    public AccessEnvironmentImpl(@NotNull AddOnInfoInternal addOnInfo, @NotNull Operator operator, @NotNull com.callazo.green.addonsupport.access.Operator apiOperator) {
        this.addOnInfo = addOnInfo;
        this.operator = operator;
        this.apiOperator = apiOperator;
    }

    public String getAddonName() {
        return addOnInfo.getName();
    }

    public String getNameForDiagnostics() {
        return addOnInfo.getNameForDiagnostics();
    }

    @NotNull
    public File getDataLocation() {
        // Context.getDataStoreLocation appends "datastore" to this directory.
        return addOnInfo.getDataLocation();
    }

    @NotNull
    public Operator getOperator() {
        return operator;
    }

    @NotNull
    public com.callazo.green.addonsupport.access.Operator getApiOperator() {
        return apiOperator;
    }
}
