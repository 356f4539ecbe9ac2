/*
 * Mutable holder for the security review results, filled through its setters by
 * SecurityReviewCollector and read through its getters. Fields a collection step never sets keep
 * Java defaults: false, zero or null. For example, when no key file exists, every certificate
 * field except the custom flag stays at its default.
 */
package com.callazo.green.securityreview;

import java.util.Date;

public class SecurityReviewData
{
    private String sslMode;
    private boolean tlsInUse;
    private boolean allowSslRedirect;
    /**
     * Holds one of the collector's TLS label strings, not a protocol identifier.
     */
    private String tlsVersion;
    private boolean passwordPolicyEnforced;
    private boolean unsignedAddonsAllowed;
    private boolean soapOverHttpAllowed;
    /**
     * "None" when no cumulative update was found; the notes are then empty.
     */
    private String cumulativeUpdateFilename;
    private String cumulativeUpdateNotes;

    private boolean secureSMTPEnabled;

    private boolean certificateDefaultSelfSigned;
    private boolean certificateExpired;
    private boolean certificateNotYetValid;
    /**
     * True unless an X.509 certificate was read from the key store.
     */
    private boolean certificateCustom;
    private String certificateIssuer;
    /**
     * Set through setCertificateExpires, whose name differs from the field and from its getter.
     */
    private Date certificateExpiresAfter;

    /**
     * Accessed through setForwardedClientAddress and isForwardedClientAddress rather than
     * accessors named after the field.
     */
    private boolean clientIPIsForwarded;

    /**
     * Counts of operators; an operator can be counted as exempt and also in one of the two login
     * counts.
     */
    private int numOperatorsOver180Days;
    private int numOperatorsNeverLoggedIn;
    private int numOperatorsExempt;

    public String getSslMode()
    {
        return sslMode;
    }

    public void setSslMode(String sslMode)
    {
        this.sslMode = sslMode;
    }

    public boolean isTlsInUse()
    {
        return tlsInUse;
    }

    public void setTlsInUse(boolean tlsInUse)
    {
        this.tlsInUse = tlsInUse;
    }

    public boolean isAllowSslRedirect()
    {
        return allowSslRedirect;
    }

    public void setAllowSslRedirect(boolean allowSslRedirect)
    {
        this.allowSslRedirect = allowSslRedirect;
    }

    public String getTlsVersion()
    {
        return tlsVersion;
    }

    public void setTlsVersion(String tlsVersion)
    {
        this.tlsVersion = tlsVersion;
    }

    public boolean isPasswordPolicyEnforced()
    {
        return passwordPolicyEnforced;
    }

    public void setPasswordPolicyEnforced(boolean passwordPolicyEnforced)
    {
        this.passwordPolicyEnforced = passwordPolicyEnforced;
    }

    public boolean isUnsignedAddonsAllowed()
    {
        return unsignedAddonsAllowed;
    }

    public void setUnsignedAddonsAllowed(boolean unsignedAddonsAllowed)
    {
        this.unsignedAddonsAllowed = unsignedAddonsAllowed;
    }

    public boolean isSoapOverHttpAllowed()
    {
        return soapOverHttpAllowed;
    }

    public void setSoapOverHttpAllowed(boolean soapOverHttpAllowed)
    {
        this.soapOverHttpAllowed = soapOverHttpAllowed;
    }

    public String getCumulativeUpdateFilename()
    {
        return cumulativeUpdateFilename;
    }

    public void setCumulativeUpdateFilename(String cumulativeUpdateFilename)
    {
        this.cumulativeUpdateFilename = cumulativeUpdateFilename;
    }

    public String getCumulativeUpdateNotes()
    {
        return cumulativeUpdateNotes;
    }

    public void setCumulativeUpdateNotes(String cumulativeUpdateNotes)
    {
        this.cumulativeUpdateNotes = cumulativeUpdateNotes;
    }

    public boolean isSecureSMTPEnabled()
    {
        return secureSMTPEnabled;
    }

    public void setSecureSMTPEnabled(boolean secureSMTPEnabled)
    {
        this.secureSMTPEnabled = secureSMTPEnabled;
    }

    public boolean isCertificateDefaultSelfSigned()
    {
        return certificateDefaultSelfSigned;
    }

    public void setCertificateDefaultSelfSigned(boolean certificateDefaultSelfSigned)
    {
        this.certificateDefaultSelfSigned = certificateDefaultSelfSigned;
    }

    public boolean isCertificateExpired()
    {
        return certificateExpired;
    }

    public void setCertificateExpired(boolean certificateExpired)
    {
        this.certificateExpired = certificateExpired;
    }

    public boolean isCertificateNotYetValid()
    {
        return certificateNotYetValid;
    }

    public void setCertificateNotYetValid(boolean certificateNotYetValid)
    {
        this.certificateNotYetValid = certificateNotYetValid;
    }

    public boolean isCertificateCustom()
    {
        return certificateCustom;
    }

    public void setCertificateCustom(boolean certificateCustom)
    {
        this.certificateCustom = certificateCustom;
    }

    public String getCertificateIssuer()
    {
        return certificateIssuer;
    }

    public void setCertificateIssuer(String certificateIssuer)
    {
        this.certificateIssuer = certificateIssuer;
    }

    /**
     * Stores the certificate's not-after date, which the collector records whether or not the
     * certificate is currently valid.
     */
    public void setCertificateExpires(Date notAfter)
    {
        certificateExpiresAfter = notAfter;
    }

    public Date getCertificateExpiresAfter()
    {
        return certificateExpiresAfter;
    }

    public void setForwardedClientAddress(boolean clientIPIsForwarded)
    {
        this.clientIPIsForwarded = clientIPIsForwarded;
    }

    public boolean isForwardedClientAddress()
    {
        return clientIPIsForwarded;
    }

    public int getNumOperatorsOver180Days()
    {
        return numOperatorsOver180Days;
    }

    public void setNumOperatorsOver180Days(int numOperatorsOver180Days)
    {
        this.numOperatorsOver180Days = numOperatorsOver180Days;
    }

    public int getNumOperatorsNeverLoggedIn()
    {
        return numOperatorsNeverLoggedIn;
    }

    public void setNumOperatorsNeverLoggedIn(int numOperatorsNeverLoggedIn)
    {
        this.numOperatorsNeverLoggedIn = numOperatorsNeverLoggedIn;
    }

    public int getNumOperatorsExempt()
    {
        return numOperatorsExempt;
    }

    public void setNumOperatorsExempt(int numOperatorsExempt)
    {
        this.numOperatorsExempt = numOperatorsExempt;
    }

}
