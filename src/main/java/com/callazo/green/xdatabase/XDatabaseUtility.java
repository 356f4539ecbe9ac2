/*
 * Gets an XDatabaseUtility bean from the application context, which lists database connection info
 * files; constants give a directory name and file suffix.
 */
package com.callazo.green.xdatabase;

import com.callazo.green.addonsupport.xdatabase.XDatabase;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class XDatabaseUtility {

    public static final String DATABASE_DIRNAME = "database";
    public static final String CONNINFO_FILEEXT = ".db.properties";

    @NotNull
    public static XDatabaseUtility getXDatabaseUtility() {
        // The bean is looked up by the XDatabase package together with this type.
        return ApplicationContextFactory.getBean(XDatabase.class.getPackage(), XDatabaseUtility.class);
    }

    @NotNull
    public abstract List<DatabaseConnectionInfoFile> findAllDatabaseConnectionInfoFiles();
}
