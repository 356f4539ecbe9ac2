/*
 * Plain mutable holder for the SAML identity and service provider settings, carried field by field
 * to and from SsoConfigurationBean.
 */
package com.callazo.green.security.sso;

public class SamlConfiguration
{
    public String idpEntityId;
    public String idpSignOnUrl;
    public String idpCert;
    public String idpLogoutUrl;
    public String spPublicCert;
    public String spCertPrivateKey;
    public String spEntityId;
    public String samlAcsRedirectOnLoginUrl;
    public String samlRedirectOnLogoutUrl;
    public boolean isCurrentConfigSaml;
}
