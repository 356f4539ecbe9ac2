/*
 * Immutable record of one license's details, all set once in the constructor, with getters only.
 * The expiration date is kept as the text it was given and is not parsed.
 */
package com.callazo.green.web.tools.webapp;

public class WebappLicense {
    private final String id;
    private final String expirationDateString;
    private final String fileName;
    private final boolean serialNumberMatch;
    private final boolean dealerLicensePresent;

    /**
     * Values are stored as given, with no checks, so nulls are kept.
     */
    public WebappLicense(String id, String expirationDateString, String fileName, boolean serialNumberMatch, boolean isDealerLicensePresent) {
        this.id = id;
        this.expirationDateString = expirationDateString;
        this.fileName = fileName;
        this.serialNumberMatch = serialNumberMatch;
        this.dealerLicensePresent = isDealerLicensePresent;
    }
    public String getId() {
        return id;
    }
    public String getExpirationDateString() {
        return expirationDateString;
    }
    public String getFileName() {
        return fileName;
    }
    public boolean isSerialNumberMatch() {
        return serialNumberMatch;
    }
    public boolean isDealerLicensePresent() { return dealerLicensePresent; }

}
