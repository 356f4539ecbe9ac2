package com.callazo.green.core.utility;

/*
 * Relevant information for an imported root certificate
 */
public class ImportedRootCertificateInfo {
    private String certPrincipalName = ""; // root certificate principal name/owner alias
    private String certExpirationDate = ""; // root certificate expiration date
    /**
     * Arguments are stored as given, so a null replaces the "" defaults.
     */
    public ImportedRootCertificateInfo(String certPrincipalName, String certExpirationDate) {
        this.certPrincipalName = certPrincipalName;
        this.certExpirationDate = certExpirationDate;
    }
    public String getCertPrincipalName() {
        return certPrincipalName;
    }
    public String getCertExpirationDate() {
        return certExpirationDate;
    }
}
