package com.callazo.green.common;

import java.io.File;

/**
 * The directories of an installation of the product. {@link StandardCJDirectory} gives the
 * standard layout; {@link CJProductDirectories} hands out the one in use.
 */
public interface CJDirectory
{
    /** The installation directory. */
    File getBaseDir();

    File getBinDir();

    /** Shipped resources: xmlfiles, properties, language packs, fonts, plugin lists. */
    File getResourcesDir();

    File getXmlfilesDir();

    /**
     * Shipped property files; getProgramPropertiesDir belongs with the data the installation
     * writes.
     */
    File getPropertiesDir();

    File getLangpacksDir();

    File getFactoryApplicationsDir();

    File getWebrootDir();

    /** Data written by the installation: systems, logs, settings, licences, add-ons. */
    File getProgramDataDir();

    File getProgramPropertiesDir();

    File getProgramResourcesDir();

    File getSystemsDir();

    File getLogsDir();

    File getDiagDir();

    File getAddonsDir();
}
