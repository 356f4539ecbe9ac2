package com.callazo.green.common;

import java.util.Date;
import java.util.Properties;

/**
 * Licence checks and platform name shared by the product classes, through one
 * {@link LicenseValidationCommonImpl}.
 */
public class CJProductShared {
    /**
     * One instance for all callers, so getExpirationDate reports the last verification made
     * through any of them.
     */
    private static final ILicenseValidationCommon validation = new LicenseValidationCommonImpl();

    private CJProductShared() {}

    public static String getOS() { return validation.getOS(); }

    /**
     * Checks the licence against the protected properties (family, product, revision, expiry).
     * @throws Exception with the reason when the licence does not fit or has expired
     */
    public static synchronized void verifyLicense(Properties protectedProperties, Properties customerLicense, int serverRevision) throws Exception {
        // Both property sets are needed. A missing one fails here, before the licence check runs.
        if (protectedProperties == null || customerLicense == null)
            throw new Exception("Could not verify license. No license loaded.");
        validation.verifyLicense(protectedProperties, customerLicense, serverRevision);
    }

    /** Expiry date of the last verified licence; null when none was verified or it has none. */
    public static synchronized Date getExpirationDate() { return validation.getExpirationDate(); }
}
