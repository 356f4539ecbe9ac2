/*
 * Gives add-ons the database service only after checking the caller's XDATABASE permission, then
 * hands back the XDatabase bean from the application context, which reads, saves and creates
 * stored connection info.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;

import org.jetbrains.annotations.NotNull;

public abstract class XDatabase {
    /**
     * Loads the permission class and its static XDATABASE field by reflection, so this class has
     * no compile-time reference to the security package.
     */
    @NotNull
    protected static XDatabase createXDatabase() {
        try {
            Class<?> permClass = Class.forName("com.callazo.green.security.permission.AddOnAPIPermission");
            Permission perm = (Permission) permClass.getDeclaredField("XDATABASE").get(null);
            AccessController.checkPermission(perm);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // When the permission cannot be looked up, the caller gets the same
            // AccessControlException type as a denied check, with the reflection error as its
            // cause.
            throw (AccessControlException) new AccessControlException("Cannot verify permission").initCause(e);
        }

        return ApplicationContextFactory.getBean(XDatabase.class);
    }

    @NotNull
    public static XDatabase getXDatabase() {
        // Runs the permission check again on every call, since no instance is cached here.
        return createXDatabase();
    }

    public abstract boolean canReadDatabaseConnectionInfo(@NotNull String filename);

    public abstract void saveDatabaseConnectionInfo(@NotNull String filename, @NotNull DatabaseConnectionInfo info) throws IOException;

    @NotNull
    public abstract DatabaseConnectionInfo readDatabaseConnectionInfo(@NotNull String filename) throws IOException;

    @NotNull
    public abstract DatabaseConnectionInfo newDatabaseConnectionInfo();
}
