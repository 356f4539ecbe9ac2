/*
 * Handles the receiving side of a cross-server verification. It deserializes the operator from the
 * request body, checks the sender's encrypted server password and provider hash against its own,
 * and checks that the operator can view the requested path. It then stores the operator under a
 * token from ServerTokenManager and returns a bookmark URL carrying that token. The checks run in
 * this order, and the first failure throws HSValidationException with a message key. The protected
 * hooks delegate to HSNavigationCoreHelper, ServerTokenManager and CredentialsCommunicator so that
 * subclasses can replace them.
 */
package com.callazo.green.web.hierserver;

import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.common.web.UrlBuilder;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;

import java.io.IOException;
import java.io.InputStream;

public class HSVerifier
{
    private static final CJTrace trace = new CJTrace(HSVerifier.class);

    public String getResponseURL(HSServerInfo serverInfo,
                               InputStream inputStream,
                               UrlBean location)
            throws HSValidationException
    {
        try
        {
            // The operator is read before any check, so an unreadable body fails with
            // operator_not_authorized_on_server even when the password is also wrong.
            WebOperator webOperator = retrieveOperator(inputStream);
            validateServerPassword(serverInfo.getServerPassword());
            validateAddonVersion(serverInfo.getSourceProviderHash());
            checkLocationPrivileges(webOperator, location.getGqlPath());

            // A token is created only after every check passes, so a rejected request stores no
            // operator.
            String authTok = getAuthorizationToken(webOperator);

            StringBuilder output = createResponseUrl( serverInfo.getServerHost(), authTok, location);
            if( trace.general) trace.info("response generated=" + output.toString());
            return output.toString();
        } catch (CJDataValueException | CoreDatabaseException e)
        {
           // Checked failures from the password lookup or the database become hs_unknown_problem,
           // while the HSValidationExceptions from the checks pass through unchanged.
           throw new HSValidationException("hs_unknown_problem", serverInfo.getServerHost(), e);
        }

    }

    public WebOperator retrieveOperator(InputStream inputStream) throws HSValidationException
    {
        try
        {
            return createCredentialsCommunicator().receive(inputStream);
        } catch (IOException e)
        {
            // CredentialsCommunicator also turns an unknown class into IOException, so that case
            // ends here too.
            throw new HSValidationException("operator_not_authorized_on_server");
        }
    }

    private void validateServerPassword( String serverPassword) throws CJDataValueException
    {
        boolean isValid = false;
        // A null password fails without any decryption being attempted.
        if( serverPassword != null)
        {
                // The sent value is decrypted with the system key and compared with this server's
                // plain password.
                isValid =   PolicyUtils.AESdecrypt(serverPassword, PolicyUtils.KeyType.SYSTEM).equals(getServerPassword());
        }


        if (!isValid)
        {
            throw new HSValidationException("hs_server_request_not_authorized");
        }
    }

    private void validateAddonVersion( String sourceProviderHash ) throws HSValidationException
    {
        String targetProviderHash = getProviderHash();

        // For example, DEFAULT on both sides passes, while DEFAULT against a provider's hash fails
        // with authentication_version_different.
        if (sourceProviderHash.equals("") || targetProviderHash.equals(""))
        {
            throw new HSValidationException("authentication_version_not_verified");
        } else
        if (!sourceProviderHash.equals(targetProviderHash))
        {
            throw new HSValidationException("authentication_version_different");
        }
    }

    public void checkLocationPrivileges(WebOperator webOperator, String gqlPath) throws CoreDatabaseException
    {
        try
        {
            // A null path and a path that fails to evaluate both give hs_invalid_location.
            if (gqlPath == null)
                throw new HSValidationException("hs_invalid_location");

            if (!operatorHasViewPrivilegesAtLocation(webOperator, gqlPath))
                throw new HSValidationException("hs_no_location_privileges");

        } catch (CoreExpressionException ex)
        {
           throw new HSValidationException("hs_invalid_location");
        }
    }

    private StringBuilder createResponseUrl( String serverPath, String authTok, UrlBean urlBean)
    {
        UrlBuilder builder = new UrlBuilder();
        StringBuilder output = new StringBuilder();
        String urlPath = CJIO.urlPath(serverPath);
        // A host starting with '[' is kept unencoded so that a bracketed address such as [::1]
        // keeps its brackets.
        if (serverPath == null || serverPath.startsWith("[") )
        {
            urlPath = serverPath;
        }

        output.append("https://")
                .append(urlPath)
                .append( "/_common/lvl5/bookmark.jsp?path=" )
                .append(CJIO.urlQuery(builder.getRelativeUrl(urlBean)))
                .append("&auth-tok=" )
                .append(CJIO.urlQuery(authTok));

        return output;
    }

    protected String getAuthorizationToken(WebOperator webOperator)
    {
        // The operator stays stored under this token in the shared singleton until getWebOperator
        // retrieves and removes it.
        ServerTokenManager manager = getTokenManagerInstance();
        String authTok = manager.createToken(webOperator);
        return authTok;
    }

    protected boolean operatorHasViewPrivilegesAtLocation(WebOperator webOperator, String gqlPath)
            throws CoreDatabaseException, CoreExpressionException
    {
        return getCoreHelper().operatorHasViewPrivilegesAtLocation(webOperator, gqlPath);
    }

    protected ServerTokenManager getTokenManagerInstance()
    {
        return ServerTokenManager.getInstance();
    }

    protected String getServerPassword() throws CJDataValueException
    {
        return getCoreHelper().getServerPassword();
    }

    protected String getProviderHash()
    {
        return getCoreHelper().getProviderHash();
    }

    /**
     * A new helper is created on each call, which costs nothing because it has no fields.
     */
    protected HSNavigationCoreHelper getCoreHelper()
    {
        return new HSNavigationCoreHelper();
    }


    protected CredentialsCommunicator createCredentialsCommunicator()
    {
        return new CredentialsCommunicator();
    }
}
