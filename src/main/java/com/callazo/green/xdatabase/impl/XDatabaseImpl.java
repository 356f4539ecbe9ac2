/*
 * Stores and loads database connection settings as one properties file per id in the environment's
 * database location. It also hands out new connection info objects from the environment.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.xdatabase.DatabaseEnvironment;
import com.callazo.green.xdatabase.XDatabaseInternal;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class XDatabaseImpl extends XDatabaseInternal
{
    @NotNull
    private DatabaseEnvironment env;

    public XDatabaseImpl(@NotNull DatabaseEnvironment env)
    {
        this.env = env;
    }

    /**
     * Maps an id to the file <id>.db.properties in the database location, so id main becomes
     * main.db.properties. The id goes into the file name exactly as given.
     */
    private File getConnInfoFile(String id)
    {
        String fileName = id + ".db.properties";
        File file = new File(env.getDatabaseLocation(), fileName);
        return file;
    }

    @Override
    public boolean canReadDatabaseConnectionInfo(@NotNull String id)
    {
        File file = getConnInfoFile(id);
        // Returns false both when the file is missing and when it exists but cannot be read.
        return file.canRead();
    }

    @Override
    public void saveDatabaseConnectionInfo(@NotNull String id, @NotNull DatabaseConnectionInfo info) throws IOException
    {
        File infoFile = getConnInfoFile(id);
        final DatabaseConnectionInfoFileImpl saver = new DatabaseConnectionInfoFileImpl(env, infoFile);
        saver.save(info, false);
    }

    @Override @NotNull
    public DatabaseConnectionInfo readDatabaseConnectionInfo(@NotNull String id) throws IOException
    {
        File infoFile = getConnInfoFile(id);
        // Fails early, with a message naming the id, before any reader is created.
        if(!infoFile.exists())
            throw new IOException("DatabaseConnection saved with id " + id + " does not exist");
        final DatabaseConnectionInfoFileImpl reader = new DatabaseConnectionInfoFileImpl(env, infoFile);
        return reader.read(false);
    }

    @Override @NotNull
    public DatabaseConnectionInfo newDatabaseConnectionInfo()
    {
        return env.newDatabaseConnectionInfo();
    }
}
