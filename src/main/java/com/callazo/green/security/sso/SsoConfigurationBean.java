/*
 * Holds a single-sign-on setup in one immutable object that has slots for both an OIDC client and
 * a SAML provider pair, with isSamlConfig telling which side is in use. The OIDC and SAML
 * constructors fill their own side from the matching holder class and set every field of the other
 * side to an empty string. asOidcConfigiuration and asSamlConfiguration copy one side back out
 * into a fresh holder, so a bean can be built from a holder and turned back into one. Equality
 * walks the fields one by one through a null-aware helper, and hashCode folds a subset of those
 * same fields.
 */
package com.callazo.green.security.sso;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson skips JSON properties that have no matching member instead of failing on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SsoConfigurationBean
{
    private final String ssoClientId;
    private final String ssoClientSecret;
    private final String ssoHost;
    private final String ssoPublicKeysUri;
    private final String ssoRedirectOnLogin;
    private final String ssoRedirectOnLogout;
    private final String configTokenUri;
    private final String configAuthorizeUri;
    private final String configLogoutUri;
    private final String logoutParameters;
	private final String serverId;
    /**
     * Template with four %s placeholders, filled in the order ID token hint, post-logout redirect
     * URI, client id, logout URI; the OIDC constructor stores it as logoutParameters.
     */
    static final String GENERIC_OIDC_LOGOUT_PARAMS = "?id_token_hint=%s&post_logout_redirect_uri=%s&client_id=%s&logout_uri=%s";
    private final String samlIdentityProviderEntityId;
    private final String samlIdentityProviderSignOnUrl;
    private final String samlIdentityProviderCertificate;
    private final String samlIdentityProviderLogoutUrl;
    private final String samlServiceProviderPublicCertificate;
    private final String samlServiceProviderCertificatePrivateKey;
    private final String samlServiceProviderEntityId;
    private final String samlAcsRedirectOnLoginUrl;
    private final String samlRedirectOnLogoutUrl;
    private final boolean isSamlConfig;

	/**
	 * Positional constructor: the first eleven arguments feed the OIDC side and serverId, the next
	 * nine the SAML side, and the last sets the flag. Every argument is a String except the flag,
	 * so swapping two arguments still compiles and silently misplaces a value.
	 */
	public SsoConfigurationBean(String ssoClientId,
                                String ssoClientSecret,
                                String ssoHost,
                                String ssoPublicKeysUri,
                                String ssoRedirectOnLogin,
                                String ssoRedirectOnLogout,
                                String configTokenUri,
                                String configAuthorizeUri,
                                String configLogoutUri,
                                String logoutParameters,
                                String serverId,
                                String samlIdpEntityId,
                                String IdpSignOnUrl,
                                String IdpCertificate,
                                String IdpLogOutUrl,
                                String spCert,
                                String spCertPrivateKey,
                                String spIdentityId,
                                String samlAcsUrl,
                                String samlLogoutUrl,
                                boolean isSaml )
	{
		super();
		this.ssoClientId = ssoClientId;
		this.ssoClientSecret = ssoClientSecret;
		this.ssoHost = ssoHost;
		this.ssoPublicKeysUri = ssoPublicKeysUri;
		this.ssoRedirectOnLogin = ssoRedirectOnLogin;
		this.ssoRedirectOnLogout = ssoRedirectOnLogout;
		this.configTokenUri = configTokenUri;
		this.configAuthorizeUri = configAuthorizeUri;
		this.configLogoutUri = configLogoutUri;
		this.logoutParameters = logoutParameters;
		this.serverId = serverId;
        samlIdentityProviderEntityId = samlIdpEntityId;
        samlIdentityProviderSignOnUrl = IdpSignOnUrl;
        samlIdentityProviderCertificate = IdpCertificate;
        samlIdentityProviderLogoutUrl = IdpLogOutUrl;
        samlServiceProviderPublicCertificate = spCert;
        samlServiceProviderCertificatePrivateKey = spCertPrivateKey;
        samlServiceProviderEntityId = spIdentityId;
        samlAcsRedirectOnLoginUrl = samlAcsUrl;
        samlRedirectOnLogoutUrl = samlLogoutUrl;
        isSamlConfig = isSaml;
	}

	/**
	 * Values are copied straight from the holder, so a holder field left unset stays null here.
	 * ssoHost, logoutParameters and serverId are not taken from the holder because it has no such
	 * fields; they get an empty host, the generic template and "default".
	 */
	public SsoConfigurationBean (OidcConfiguration apiConfiguration)
	{
	    this.ssoClientId = apiConfiguration.clientId;
	    this.ssoClientSecret = apiConfiguration.clientSecret;
		this.ssoHost = "";
		this.ssoPublicKeysUri = apiConfiguration.publicKeysUri;
		this.ssoRedirectOnLogin = apiConfiguration.redirectOnLogin;
		this.ssoRedirectOnLogout = apiConfiguration.redirectOnLogout;
		this.configTokenUri = apiConfiguration.tokenUri;
		this.configAuthorizeUri = apiConfiguration.authorizeUri;
		this.configLogoutUri = apiConfiguration.logoutUri;
		// Every bean built from an OidcConfiguration gets the same generic logout template,
		// whatever provider the URIs point to.
		this.logoutParameters = GENERIC_OIDC_LOGOUT_PARAMS;
		this.serverId = "default";
        isSamlConfig = false;
        samlIdentityProviderEntityId = "";
        samlIdentityProviderSignOnUrl = "";
        samlIdentityProviderCertificate = "";
        samlIdentityProviderLogoutUrl = "";
        samlServiceProviderPublicCertificate = "";
        samlServiceProviderCertificatePrivateKey = "";
        samlServiceProviderEntityId = "";
        samlAcsRedirectOnLoginUrl = "";
        samlRedirectOnLogoutUrl = "";
	}

    /**
     * Mirror of the OIDC constructor: the SAML fields come from the holder unchanged, nulls
     * included, and isSamlConfig is fixed to true.
     */
    public SsoConfigurationBean (SamlConfiguration apiConfiguration)
    {
        samlIdentityProviderEntityId = apiConfiguration.idpEntityId;
        samlIdentityProviderSignOnUrl = apiConfiguration.idpSignOnUrl;
        samlIdentityProviderCertificate = apiConfiguration.idpCert;
        samlIdentityProviderLogoutUrl = apiConfiguration.idpLogoutUrl;
        samlServiceProviderCertificatePrivateKey = apiConfiguration.spCertPrivateKey;
        samlServiceProviderPublicCertificate = apiConfiguration.spPublicCert;
        samlServiceProviderEntityId = apiConfiguration.spEntityId;
        samlAcsRedirectOnLoginUrl = apiConfiguration.samlAcsRedirectOnLoginUrl;
        samlRedirectOnLogoutUrl = apiConfiguration.samlRedirectOnLogoutUrl;
        isSamlConfig = true;

        // Clear OIDC parameters
        ssoClientId = "";
        ssoClientSecret = "";
        ssoHost = "";
        ssoPublicKeysUri = "";
        ssoRedirectOnLogin = "";
        ssoRedirectOnLogout = "";
        configTokenUri = "";
        configAuthorizeUri = "";
        configLogoutUri = "";
        logoutParameters = "";
        // serverId is empty here, while the OIDC constructor sets "default", so beans of the two
        // kinds also differ in serverId.
        serverId = "";
    }

    /**
     * Passes twenty empty strings and false, so no field is null. The result is a non-SAML bean
     * whose logoutParameters and serverId are empty, unlike the "default" id and template set by
     * the OIDC constructor.
     */
    public SsoConfigurationBean()
    {
       this("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", false);
    }

	public String getSsoClientId() {
		return ssoClientId;
	}

	public String getSsoClientSecret() {
		return ssoClientSecret;
	}

	public String getSsoHost() {
		return ssoHost;
	}

	public String getSsoPublicKeysUri() {
		return ssoPublicKeysUri;
	}

	public String getSsoRedirectOnLogin() {
		return ssoRedirectOnLogin;
	}

	public String getSsoRedirectOnLogout() {
		return ssoRedirectOnLogout;
	}

	public String getConfigTokenUri () {
		return configTokenUri;
	}

	public String getConfigAuthorizeUri () {
		return configAuthorizeUri;
	}

	public String getConfigLogoutUri () {
		return configLogoutUri;
	}

	public String getLogoutParameters() {
		return logoutParameters;
	}

	public String getServerId() {
		return serverId;
	}

    public String getSamlIdentityProviderEntityId() {
        return samlIdentityProviderEntityId;
    }

    public String getSamlIdentityProviderSignOnUrl() {
        return samlIdentityProviderSignOnUrl;
    }

    public String getSamlIdentityProviderCertificate() {
        return samlIdentityProviderCertificate;
    }

    public String getSamlIdentityProviderLogoutUrl() {
        return samlIdentityProviderLogoutUrl;
    }

    public String getSamlAcsRedirectOnLoginUrl() {
        return samlAcsRedirectOnLoginUrl;
    }

    public String getSamlRedirectOnLogoutUrl() {
        return samlRedirectOnLogoutUrl;
    }

    /**
     * Returns true only for beans built by the SAML constructor or by the positional one with
     * isSaml set.
     */
    public boolean getIsSamlConfig() {
        return isSamlConfig;
    }

    public String getSamlServiceProviderPublicCertificate() {
        return samlServiceProviderPublicCertificate;
    }

    public String getSamlServiceProviderCertificatePrivateKey() {
        return samlServiceProviderCertificatePrivateKey;
    }

    public String getSamlServiceProviderEntityId() {
        return samlServiceProviderEntityId;
    }

    /**
     * Static access to the template so callers can get it without a bean.
     */
    public static String getGenericOidcLogoutParams() {
        return GENERIC_OIDC_LOGOUT_PARAMS;
    }

    /**
     * Copies the eight OIDC fields and the flag; ssoHost, logoutParameters and serverId are left
     * out. Feeding the result back through the OIDC constructor therefore yields an empty host,
     * the generic template and serverId "default", whatever the original held.
     */
    public OidcConfiguration asOidcConfigiuration() {
	    OidcConfiguration oidcConfiguration = new OidcConfiguration();
	    oidcConfiguration.clientId = this.ssoClientId;
	    oidcConfiguration.clientSecret = this.ssoClientSecret;
	    oidcConfiguration.authorizeUri = this.configAuthorizeUri;
	    oidcConfiguration.logoutUri = this.configLogoutUri;
	    oidcConfiguration.publicKeysUri = this.ssoPublicKeysUri;
	    oidcConfiguration.redirectOnLogin = this.ssoRedirectOnLogin;
	    oidcConfiguration.redirectOnLogout = this.ssoRedirectOnLogout;
	    oidcConfiguration.tokenUri = this.configTokenUri;
	    // The flag travels along, so a consumer of this holder can see that it came from a SAML
	    // bean even though only the OIDC side is copied.
	    oidcConfiguration.isCurrentConfigSaml = this.isSamlConfig;
	    return oidcConfiguration;
    }

    /**
     * Copies all nine SAML fields and the flag, so a round trip through the SAML constructor
     * restores the SAML side exactly while the OIDC side comes back empty.
     */
    public SamlConfiguration asSamlConfiguration() {
	    SamlConfiguration samlConfiguration = new SamlConfiguration();
	    samlConfiguration.idpCert = this.samlIdentityProviderCertificate;
	    samlConfiguration.idpEntityId = this.samlIdentityProviderEntityId;
	    samlConfiguration.idpLogoutUrl = this.samlIdentityProviderLogoutUrl;
	    samlConfiguration.idpSignOnUrl = this.samlIdentityProviderSignOnUrl;
	    samlConfiguration.spCertPrivateKey = this.samlServiceProviderCertificatePrivateKey;
	    samlConfiguration.spPublicCert = this.samlServiceProviderPublicCertificate;
	    samlConfiguration.isCurrentConfigSaml = this.isSamlConfig;
	    samlConfiguration.spEntityId = this.samlServiceProviderEntityId;
	    samlConfiguration.samlRedirectOnLogoutUrl = this.samlRedirectOnLogoutUrl;
	    samlConfiguration.samlAcsRedirectOnLoginUrl = this.samlAcsRedirectOnLoginUrl;
	    return samlConfiguration;
    }



    /**
     * Standard 31-multiplier fold starting at 1, with a null field adding 0. It mixes in five OIDC
     * fields and all nine SAML fields, each of which equals also compares, so two equal beans
     * always get the same hash. Int overflow wraps silently, which is harmless for a hash.
     */
    @Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ssoClientId == null) ? 0 : ssoClientId.hashCode());
		result = prime * result + ((ssoClientSecret == null) ? 0 : ssoClientSecret.hashCode());
		result = prime * result + ((ssoHost== null) ? 0 : ssoHost.hashCode());
		result = prime * result + ((ssoPublicKeysUri == null) ? 0 : ssoPublicKeysUri.hashCode());
		result = prime * result + ((ssoRedirectOnLogin == null) ? 0 : ssoRedirectOnLogin.hashCode());

        result = prime * result + ((samlIdentityProviderEntityId == null) ? 0 : samlIdentityProviderEntityId.hashCode());
        result = prime * result + ((samlIdentityProviderSignOnUrl == null) ? 0 : samlIdentityProviderSignOnUrl.hashCode());
        result = prime * result + ((samlIdentityProviderCertificate == null) ? 0 : samlIdentityProviderCertificate.hashCode());
        result = prime * result + ((samlIdentityProviderLogoutUrl == null) ? 0 : samlIdentityProviderLogoutUrl.hashCode());
        result = prime * result + ((samlServiceProviderCertificatePrivateKey == null) ? 0 : samlServiceProviderCertificatePrivateKey.hashCode());
        result = prime * result + ((samlServiceProviderPublicCertificate == null) ? 0 : samlServiceProviderPublicCertificate.hashCode());
        result = prime * result + ((samlServiceProviderEntityId == null) ? 0 : samlServiceProviderEntityId.hashCode());
        result = prime * result + ((samlRedirectOnLogoutUrl == null) ? 0 : samlRedirectOnLogoutUrl.hashCode());
        result = prime * result + ((samlAcsRedirectOnLoginUrl == null) ? 0 : samlAcsRedirectOnLoginUrl.hashCode());

        return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Same reference: equal without comparing fields.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match is required, so an instance of a subclass never equals an instance of
		// this class, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		SsoConfigurationBean other = (SsoConfigurationBean) obj;

		// Fields are compared in order, and the first mismatch returns false without checking the
		// rest.
		if (!areObjectsEqual(ssoClientId, other.ssoClientId))
		   return false;
		if (!areObjectsEqual(ssoClientSecret, other.ssoClientSecret))
        {
            return false;
        }
        if (!areObjectsEqual(ssoHost, other.ssoHost))
        {
            return false;
        }
        if (!areObjectsEqual(ssoPublicKeysUri, other.ssoPublicKeysUri))
        {
            return false;
        }
        if (!areObjectsEqual(ssoRedirectOnLogin, other.ssoRedirectOnLogin))
        {
            return false;
        }
        if (!areObjectsEqual(configTokenUri, other.configTokenUri))
        {
            return false;
        }
        if (!areObjectsEqual(configAuthorizeUri, other.configAuthorizeUri))
        {
            return false;
        }
        if (!areObjectsEqual(configLogoutUri, other.configLogoutUri))
        {
            return false;
        }
        if (!areObjectsEqual(serverId, other.serverId))
        {
            return false;
        }
        if (!areObjectsEqual(logoutParameters, other.logoutParameters))
        {
            return false;
        }

        // The SAML fields follow the OIDC ones, so an OIDC bean and a SAML bean already differ in
        // isSamlConfig-driven content before reaching here in most cases.
        if (!areObjectsEqual(samlIdentityProviderEntityId, other.samlIdentityProviderEntityId))
            return false;
        if (!areObjectsEqual(samlIdentityProviderSignOnUrl, other.samlIdentityProviderSignOnUrl))
            return false;
        if (!areObjectsEqual(samlIdentityProviderCertificate, other.samlIdentityProviderCertificate))
            return false;
        if (!areObjectsEqual(samlIdentityProviderLogoutUrl, other.samlIdentityProviderLogoutUrl))
            return false;
        if (!areObjectsEqual(samlServiceProviderCertificatePrivateKey, other.samlServiceProviderCertificatePrivateKey))
            return false;
        if (!areObjectsEqual(samlServiceProviderPublicCertificate, other.samlServiceProviderPublicCertificate))
            return false;
        if (!areObjectsEqual(samlServiceProviderEntityId, other.samlServiceProviderEntityId))
            return false;
        if (!areObjectsEqual(samlAcsRedirectOnLoginUrl, other.samlAcsRedirectOnLoginUrl))
            return false;
        if (!areObjectsEqual(samlRedirectOnLogoutUrl, other.samlRedirectOnLogoutUrl))
            return false;

        return true;
	}

    /**
     * A null field prints as the text "null", and an empty one as nothing between "=" and the next
     * comma.
     */
    @Override
    public String toString()
    {
        return "SSO Configuration [ssoClientId=" + ssoClientId + ", ssoClientSecret=" + ssoClientSecret +
                ", ssoHost=" + ssoHost + ", ssoPublicKeysUri=" + ssoPublicKeysUri +
                ", ssoRedirectOnLogin=" + ssoRedirectOnLogin +
                ", configTokenUri=" + configTokenUri + ", configAuthorizeUri=" + configAuthorizeUri +
                ", configLogoutUri=" + configLogoutUri +
        		", logoutParameters=" + logoutParameters +
        		", serverId=" + serverId +
        		", isSamlConfig=" + isSamlConfig +
        		", samlIdentityProviderEntityId=" + samlIdentityProviderEntityId +
                ", samlIdentityProviderSignOnUrl=" + samlIdentityProviderSignOnUrl +
                ", samlIdentityProviderLogoutUrl=" + samlIdentityProviderLogoutUrl +
                ", samlServiceProviderEntityId=" + samlServiceProviderEntityId +
                ", samlAcsRedirectOnLoginUrl=" + samlAcsRedirectOnLoginUrl +
                ", samlRedirectOnLogoutUrl=" + samlRedirectOnLogoutUrl + "]";
    }

	/**
	 * Builds a new all-empty, non-SAML bean on each call, so callers never share one instance.
	 */
	public static final SsoConfigurationBean defaultConfiguration()
	{
		return new SsoConfigurationBean();
	}

    /**
     * Null-aware comparison: two nulls are equal, and one null against any value is not. For
     * example, null against "" returns false, while "" against "" returns true through
     * String.equals.
     */
    private boolean areObjectsEqual(Object o1, Object o2)
    {
        if (o1 == null && o2 == null) {
            return true;
        }
        else if((o1 == null && o2 != null) || (o1 != null && o2 == null)) {
            return false;
        }
        else return o1.equals(o2);
    }
}
