/*
 * Plain mutable holder for the OIDC client settings, carried field by field to and from
 * SsoConfigurationBean.
 */
package com.callazo.green.security.sso;

public class OidcConfiguration
{
    public String publicKeysUri;
    public String clientId;
    public String clientSecret;

    public String redirectOnLogin;
    public String redirectOnLogout;

    public String tokenUri;
    public String authorizeUri;
    public String logoutUri;

    public boolean isCurrentConfigSaml;
}
