package com.callazo.green.common;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * Checks a customer licence against the product's protected properties: family, product id,
 * server revision and expiry date.
 */
public interface ILicenseValidationCommon
{
    Properties loadProperties(File propFile) throws IOException;

    /**
     * These methods return nothing, so a failed check can only be reported by the exception.
     */
    void verifyLicense(File propFile, File licenseFile, int serverRevision) throws Exception;

    /**
     * Same check with the properties already in memory, e.g. read with loadProperties.
     */
    void verifyLicense(Properties protectedProperties, Properties customerLicense, int serverRevision) throws Exception;

    void verifyLicense(Properties protectedProperties, Properties customerLicense, int serverRevision, Date currentDate) throws Exception;

    /** The expiry date of the licence last verified, or null when it had none. */
    Date getExpirationDate();

    /** "Windows", "Solaris", "Linux", "Mac OS X" or "Unknown". */
    String getOS();
}
