package com.callazo.green.addonsupport;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.XDatabase;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides information about this AddOn and the server hosting it.
 */
public abstract class AddOnInfo {
    /**
     * Gets an instance of the addOn information.
     *
     * <strong>Requires:</strong> {@link com.callazo.green.security.permission.AddOnAPIPermission AddOnAPIPermission}.ADDON_SUPPORT
     *
     * @return AddOnInfo object
     */
    @SuppressWarnings("unchecked")
    public static @NotNull AddOnInfo getAddOnInfo() {
        // Make sure we have permission
        Permission perm;
        // The permission class is loaded by name so this API has no compile-time dependency on it;
        // a missing class or field means the check cannot be made at all.
        try {
            Class permClass = Class.forName("com.callazo.green.security.permission.AddOnAPIPermission");
            Field field = permClass.getDeclaredField("ADDON_SUPPORT");
            // ADDON_SUPPORT is read as a static field, hence the null receiver.
            perm = (Permission) field.get(null);
            // Throws AccessControlException when the caller's context lacks the permission, so the
            // bean lookup below is never reached.
            AccessController.checkPermission(perm);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // Reflection failures are reported as an access failure, not a missing-class error, so
            // callers only ever see AccessControlException; the original exception is kept as the
            // cause.
            throw (AccessControlException) new AccessControlException("Cannot verify permission").initCause(e);
        }

        // The instance comes from the application context under the bean name "addOnInfo"; this
        // class never constructs one itself.
        return ApplicationContextFactory.getBean(AddOnInfo.class, "addOnInfo");
    }

    /**
     * Provides basic information about the server hosting this Add-On
     *
     * @return metadata about the server/
     */
    public abstract @NotNull ServerVersion getServerVersion();

    /**
     * Provides information about the level of API support available from the server hosting this Add-On
     *
     * @return the supported version level
     */
    public abstract @NotNull Version getApiVersion();

    /**
     * Returns the vendor-provided version string exactly as originally set.
     *
     * @return the vendor-provided version
     */
    public abstract @NotNull String getVersionString();
    /**
     * Returns the vendor.
     *
     * @return the addon vendor
     */
    public abstract @NotNull String getVendorName();
    /**
     * Returns the title of the Add-On in an end-user friendly string.
     *
     * @return the addon's display name
     */
    public abstract @NotNull String getDisplayName();
    /**
     * Returns a brief textual description of the add-on.
     *
     * @return the addon description
     */
    public abstract @NotNull String getDescription();
    /**
     * Returns the name of the add-on as identified by the JAR Filename exactly as entered
     * when originally uploaded to the server. This name is used to uniquely identify the
     * AddOn on the server and will default to a lowercase representation of the JAR File Name.
     *
     * Use this name when performing DirectAccess calls for data or XDB.
     *
     * @return name of the add-on
     */
    public abstract @NotNull String getName();

    /**
     * Provides a database connection to the root/default SystemConnection.
     *
     * <strong>Requires:</strong> {@link com.callazo.green.security.permission.BacnetServerAccessPermission BacnetServerAccessPermission}.READ_WRITE
     *
     * @return a SystemConnection associated with the root NamedSpace.
     * @see DirectAccess#getRootSystemConnection()
     */
    @Deprecated
    public final @NotNull SystemConnection getRootSystemConnection() {
        // Kept only for compatibility; it forwards to DirectAccess, which applies its own
        // permission rules.
        return DirectAccess.getDirectAccess().getRootSystemConnection();
    }

    /**
     * Provides a database connection to the appropriate SystemConnection.
     *
     * <strong>Requires:</strong> {@link com.callazo.green.security.permission.BacnetServerAccessPermission BacnetServerAccessPermission}.READ_WRITE
     *
     * @param request - HttpServletRequest used to determine the SystemConnection's namespace and enforce security
     * @return a SystemConnection associated with query or request URL namespace (URL takes precedence)
     * @throws InvalidConnectionRequestException if the URL used to access the addon does not specify an associated namespace
     * @see DirectAccess#getUserSystemConnection(javax.servlet.http.HttpServletRequest)
     */
    @Deprecated
    public final @NotNull SystemConnection getUserSystemConnection(@NotNull HttpServletRequest request)
            throws InvalidConnectionRequestException {
        // Forwards to DirectAccess; the namespace is taken from the request, so the same add-on
        // may get different connections per request.
        return DirectAccess.getDirectAccess().getUserSystemConnection(request);
    }

    /**
     * Provides a lookup object for looking up translations.
     *
     * @return a TranslationLookup object containing the translations for the current locale.
     */
    public abstract @NotNull TranslationLookup getTranslationLookup();

    /**
     * Determines if the xdatabase referenced by {@code tag} is readable. If the xdatabase does not exist or
     * has not been initialized, {@code false} is returned.
     *
     * @param tag The xdatabase tag
     * @return whether it is possible to read the DatabaseConnectionInfo associated with {@code tag}
     */
    @Deprecated
    public final boolean canReadDatabaseConnectionInfo(@NotNull String tag) {
        // Forwards to XDatabase; returns false rather than throwing when the tag is absent or
        // uninitialized.
        return XDatabase.getXDatabase().canReadDatabaseConnectionInfo(tag);
    }

    /**
     * Saves a database connection information with the given tag.
     *
     * @param tag    XDatabase tag to reference this connection information
     * @param dbInfo Database connection information to save
     * @throws IOException if there is a problem saving the data to the xdatabase.
     */
    @Deprecated
    public final void saveDatabaseConnectionInfo(@NotNull String tag, @NotNull DatabaseConnectionInfo dbInfo)
            throws IOException {
        // Forwards to XDatabase; any IOException from the store passes through unchanged.
        XDatabase.getXDatabase().saveDatabaseConnectionInfo(tag, dbInfo);
    }

    /**
     * Reads database connection information with the given tag.
     *
     * @param tag XDatabase tag that references the connection information to be read
     * @return A new DatabaseConnectionInfo object to work with.
     * @throws IOException if there is a problem reading the data from the xdatabase.
     * @throws IOException if an xdatabase entry with the specified {@code tag} was not found
     */
    @Deprecated
    public final @NotNull DatabaseConnectionInfo readDatabaseConnectionInfo(@NotNull String tag)
            throws IOException {
        // Forwards to XDatabase; an unknown tag surfaces as IOException, not null.
        return XDatabase.getXDatabase().readDatabaseConnectionInfo(tag);
    }

    /**
     * Creates a new DatabaseConnectionInfo object.
     *
     * @return A new DatabaseConnectionInfo object to work with.
     */
    @Deprecated
    public final @NotNull DatabaseConnectionInfo newDatabaseConnectionInfo() {
        // Forwards to XDatabase; the object is not stored until passed to
        // saveDatabaseConnectionInfo.
        return XDatabase.getXDatabase().newDatabaseConnectionInfo();
    }

    /**
     * Provides a directory that the add-on may use to store any graphic, html, javascript, etc, files
     * that should be accessible via the web front end.
     *
     * Content may be viewed using the URL: http://servername/ADDON_NAME/(fileParam)
     * (where (fileParam) is the result of {@code getPublicDir().toURI().relativize(theFile.toURI())}
     *
     * The content will be secured to limit access based on metadata properties similar to normal
     * system tree content.
     *
     * May be accessed with no specific privileges.
     * @return the public access directory
     */
    public abstract @NotNull File getPublicDir();

    /**
     * Provides a directory on the add-on host machine where working data may be stored.
     * This folder will not be available publicly over the user interface.
     *
     * May be accessed with no specific privileges.
     * @return the private directory
     */
    public abstract @NotNull File getPrivateDir();
    
    /**
     * Provides a directory on the add-on host machine where work-in-progress may be stored. 
     * This folder will not be persisted between sessions when stored in the cloud.
     *
     * May be accessed with MODIFY_GLOBAL privileges.
     * @return the global directory
     */
    public abstract @NotNull File getGlobalDir();

    /**
     * Provides access to the addon's global data stores.
     *
     * May be accessed with no specific privileges.
     * @return the global data stores
     */
    public abstract @NotNull GlobalDataStores getGlobalDataStores();
    
    /**
     * Provides access to a cloud-backed property store for system metadata related to 
     * system connections.
     *
     * May be accessed with no specific privileges.
     * @return a SystemPropertyStore
     */
    public abstract @NotNull SystemPropertyStore getSystemPropertyStore();

    /**
     * Provides a date stamped file writer for the add-on server process.
     * 
     * NOTE: Only client (non-server side) Addons may call this, and serverside Addons
     * must call {{getDateStampLogger(String logName)}} instead.
     *
     * AddOn users should not assume that calls to AddOnServerLogger methods will be attempted
     * in any particular sequence. They may be called perhaps hundreds or thousands at a time
     * spread among different threads. Consequently the logger may be auto flushed at any time
     * by the system making the log file difficult to use for debugging purposes.
     *
     * May be accessed with no specific privileges.
     * @return A server-side AddOnServerLogger.
     */
    public abstract @NotNull FileLogger getDateStampLogger();

    /**
     * Provides a date stamped file writer for the add-on server process.
     * The final log file name will be {logName}-YYMMDD_{timestamp}.log
     *
     * AddOn users should not assume that calls to AddOnServerLogger methods will be attempted
     * in any particular sequence. They may be called perhaps hundreds or thousands at a time
     * spread among different threads. Consequently the logger may be auto flushed at any time
     * by the system making the log file difficult to use for debugging purposes.
     *
     * NOTE: This method should only be called if explicit control over the name of the resultant log
     * file is desirable. The method taking no arguments is the default, or when log file interleaving
     * is not required. 
     *
     * May be accessed with no specific privileges.
     * @param logName the base name of the log file
     * @return A server-side AddOnServerLogger.
     */
    public abstract @NotNull FileLogger getDateStampLogger(@NotNull String logName);
    
    /**
     * Returns a map containing properties read from the server's "authorize.properties" file.
     * @return the properties from the server's "authorize.properties" file.
     */
    public abstract @Nullable Map<String, String> getLicenseProperties();

    /**
     * May return null; callers must check before reading entries.
     */
    public abstract @Nullable Map getLicenseStatus();

    /**
     * The Nullable annotation on a void method has no effect on the result.
     */
    public abstract @Nullable void setLicenseStatus(Map status);

    /**
     * May return null; isUpload is passed through to the implementation unchanged.
     */
    public abstract @Nullable String saveLicenseDetails(Properties properties, boolean isUpload);
}
