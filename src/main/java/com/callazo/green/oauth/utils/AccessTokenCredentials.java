package com.callazo.green.oauth.utils;

/**
 * What the authorization server tells about a valid access token: the operator it was issued for,
 * the client and the granted scope.
 */
public class AccessTokenCredentials
{
    private final String operatorReferenceName;
    private final String clientId;
    private final String scope;

    /**
     * Values are kept as given. TokenChecker passes null for clientId and scope when the answer
     * lacks them, but never an empty operator name.
     */
    public AccessTokenCredentials(String operatorReferenceName, String clientId, String scope)
    {
        this.operatorReferenceName = operatorReferenceName;
        this.clientId = clientId;
        this.scope = scope;
    }

    /**
     * @return the reference name of the operator the token stands for
     */
    public String getOperatorReferenceName()
    {
        return operatorReferenceName;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getScope()
    {
        return scope;
    }
}
