package com.callazo.green.xdatabase;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A database connection info file pairs a location on disk with the connection settings it holds,
 * read and written as a whole.
 */
public interface DatabaseConnectionInfoFile {

    /**
     * Returns the path of the database connection info file.
     * @return a non-null path
     */
    @NotNull
    File getFile();

    /**
     * Read a connection info file.
     * @throws IOException if an I/O or reading error occurs.
     */
    @NotNull
    DatabaseConnectionInfo read(boolean throwIfNotExist) throws IOException;

    /**
     * Writes the given connection settings to the file returned by getFile.
     */
    void save(@NotNull DatabaseConnectionInfo connectionInfo, boolean force) throws IOException;
}
