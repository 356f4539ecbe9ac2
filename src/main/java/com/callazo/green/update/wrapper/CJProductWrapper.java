package com.callazo.green.update.wrapper;

import java.io.File;

/**
 * Product identity and directories the update code borrows from CJProduct and CJProductDirectories.
 */
public interface CJProductWrapper
{
    void logFault(String message, Throwable throwable);

    String getBuildVersion();

    String getDistInstallPair();

    /**
     * Updates are extracted into this directory.
     */
    File getBaseDir();

    boolean isDeveloperIgnoreOverride();

    File getBinDir();

    int getServerRevision();

    /**
     * The update information file is kept in this directory.
     */
    File getPropertiesDir();
}
