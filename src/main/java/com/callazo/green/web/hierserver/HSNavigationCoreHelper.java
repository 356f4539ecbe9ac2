/*
 * Connects the web layer to core data for cross-server verification. It converts a web operator
 * into a core operator and checks that operator's view privilege on a path. It also reads a link
 * node's path and server address, and returns this server's password either plain or encrypted
 * with the system key. The privilege check evaluates the path inside a user session built for the
 * converted operator, while the other lookups open a session without one. The provider hash lets
 * two servers compare their authentication setup.
 */
package com.callazo.green.web.hierserver;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.AuthenticationManager;
import com.callazo.green.addonsupport.web.auth.OperatorAuthenticator;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.ui.UserSession;

public class HSNavigationCoreHelper
{
    private boolean isDefaultAuthentication()
    {
        return Authentication.isDefault();
    }

    /**
     * Protected so a subclass can supply the session; getHSLinkInfo and getEncryptedSystemPassword
     * both obtain theirs here.
     */
    protected CoreDataSession getCoreDataSession() throws CoreDatabaseException
    {
        return CoreDataSession.open();
    }

    public CoreDataSession openCoreDataSession(UserSession us) throws CoreDatabaseException
    {
        return CoreDataSession.open(us);
    }

    private UserSession createCoreUserSession(Operator operator)
    {
        // This local subclass only builds a UserSession for the operator with the fixed "core"
        // argument and false flag.
        class HSVerifierUserSession extends UserSession
        {
            public HSVerifierUserSession(Operator operator)
            {
                super(operator, "core", false);
            }
        }

        return new HSVerifierUserSession(operator);
    }

    public boolean operatorHasViewPrivilegesAtLocation(WebOperator webOperator, String gqlPath)
                            throws CoreDatabaseException, CoreExpressionException
    {
        Operator operator = convertToOperator(webOperator);
        // Try-with-resources closes the data session, then the user session, even when path
        // evaluation throws.
        try (UserSession us = createCoreUserSession(operator))
        {
            try (CoreDataSession session = openCoreDataSession(us))
            {
                // Ensure the destination location is accessible. This assumes that if the
                // location is accessible to the user by some path, it is accessible by any path.
                CoreNode location = session.getRoot().evalToNode(gqlPath);

                return location.hasViewPriv();
            }
        }
    }

    protected Operator convertToOperator(WebOperator webOperator)
    {
        return OperatorAuthenticator.convertOperator(webOperator);
    }

    public HSLinkInfo getHSLinkInfo(long dbid) throws CJException
    {
        HSLinkInfo hsLinkInfo = new HSLinkInfo();
        // Both fields are filled while the session is open, and the session is closed before the
        // info is returned.
        try (CoreDataSession cds = getCoreDataSession())
        {
            CoreNode hsLink = cds.getExpectedNode(dbid);
            hsLinkInfo.setPath(hsLink.getPath());
            hsLinkInfo.setHostname(HSUtil.getServerIP(hsLink));
        }
        return hsLinkInfo;
    }

    public String getServerPassword() throws CJDataValueException
    {
        return HSUtil.getPassword(CoreDataSession.getRootSession());
    }

    public String getEncryptedSystemPassword() throws CoreDatabaseException, CJDataValueException
    {
        try (CoreDataSession cds = getCoreDataSession())
        {
            // This is encrypted with the system key, and HSVerifier.validateServerPassword
            // decrypts with the same key type before comparing against getServerPassword.
            return PolicyUtils.AESencrypt(HSUtil.getPassword(cds), PolicyUtils.KeyType.SYSTEM);
        }
    }

    public Operator getOperator(String operatorName) throws CJException
    {
        return Operator.getOperator(operatorName);
    }

    public String getProviderHash()
    {
        // Default authentication yields the literal DEFAULT, and a failure computing the active
        // provider's hash yields an empty string, which HSVerifier treats as unverifiable.
        if (isDefaultAuthentication())
        {
            return "DEFAULT";
        }

        try
        {
            return new AuthenticationManager().getActiveProviderHash();
        } catch (Exception e)
        {
            return "";
        }
    }
}
