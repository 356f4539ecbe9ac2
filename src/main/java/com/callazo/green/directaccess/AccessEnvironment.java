package com.callazo.green.directaccess;

import com.callazo.green.core.data.Operator;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides information about the environment in which the Direct Access API is being used.
 */
public interface AccessEnvironment {
    /**
     * Returns the name of the add-on in which the current user session is running, or null if not applicable.
     *
     * @return the name of the add-on or <code>null</code>
     */
    @Nullable String getAddonName();

    /**
     * Returns a string describing the environment in which the current user session is running. This is provided
     * for diagnostic purposes only and may return <code>null</code> if there is no suitable data available.
     *
     * @return a diagnostic string giving information about the current environment or <code>null</code>
     */
    @Nullable String getNameForDiagnostics();

    /**
     * Returns the data location for the current environment.
     *
     * @return the customer data location
     */
    @NotNull File getDataLocation();

    /**
     * Returns the {@link com.callazo.green.core.data.Operator Operator} representing the caller's identity
     * and access permissions.
     *
     * @return the core operator for the caller
     */
    @NotNull Operator getOperator();

    /**
     * Returns the Operator representing the caller's identity and access permissions. Unlike
     * {@link AccessEnvironment#getOperator()} which is interfacing with the com.callazo.green.core package via a class
     * that is internal to Direct Access, {@link AccessEnvironment#getApiOperator()} is interfacing with the
     * com.callazo.green.addonsupport.access package via an exported class.
     * <p>
     * Both types of Operator ({@link com.callazo.green.core.data.Operator} defined in the
     * com.callazo.green.core.data package and {@link com.callazo.green.addonsupport.access.Operator} in
     * the com.callazo.green.addonsupport.access package) provide similar functionality. It is best not to store an
     * Operator reference between calls.
     * </p>
     *
     * @return the API operator for the caller
     */
    @NotNull com.callazo.green.addonsupport.access.Operator getApiOperator();
}
