/*
 * Hands add-ons SystemConnection objects for the root account, a named operator, an already
 * resolved operator, or the user behind an HTTP or SOAP request. Request-based connections require
 * a CJPrincipal. They are cached on that principal under a key made from the add-on name, the
 * operator's login name and the remote address, and a new one is created and saved only when no
 * cached one exists. SOAP connections also require the operator to hold a specific functional
 * privilege. The class can also reset an operator's inactivity timer and register custom aspect
 * types with the shared aspect registry for its add-on.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.MissingOperatorException;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.impl.SystemConnectionImpl;
import com.callazo.green.addonsupport.access.impl.aspect.registry.RegistrySingleton;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.directaccess.DirectAccessInternal;
import com.callazo.green.tomcat.security.CJPrincipal;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.jetbrains.annotations.NotNull;

/**
 * This class is used to create new RootSystemConnections
 *
 */
public class DirectAccessImpl extends DirectAccessInternal
{
    /**
     * Identifies the add-on for which every connection and custom aspect from this object is
     * created.
     */
    @NotNull
    private AddOnInfoInternal addOnInfo;

    public DirectAccessImpl(@NotNull AddOnInfoInternal addOnInfo)
    {
        this.addOnInfo = addOnInfo;
    }

    @NotNull
    @Override
    public SystemConnection getRootSystemConnection()
    {
        return SystemConnectionImpl.getRootConnection(addOnInfo);
    }

    @NotNull
    @Override
    public SystemConnection getOperatorSystemConnection(String operatorName) throws MissingOperatorException
    {
        Operator operator;
        try
        {
            // Any CJException from the lookup is reported as a MissingOperatorException carrying
            // only the name; the original cause is not attached.
            operator = Operator.getOperator(operatorName);
            // No remote address is passed, unlike for request-based connections.
            return new SystemConnectionImpl(addOnInfo, null, operator);
        }
        catch (CJException e)
        {
              throw new MissingOperatorException("'"+operatorName+"' invalid");
        }
    }

    @NotNull
    @Override
    public SystemConnection getUserSystemConnection(@NotNull HttpServletRequest request) throws InvalidConnectionRequestException
    {
        // Uses the same principal-based lookup and caching as SOAP connections, but without the
        // remote-access privilege check.
        return getConnection(addOnInfo, request, "Web");
    }

    @NotNull
    @Override
    public SystemConnection getUserSystemConnection(@NotNull Operator operator) throws InvalidConnectionRequestException
    {
        // Not cached and not tied to any request; each call creates a new connection.
        return new SystemConnectionImpl(addOnInfo, null, operator);
    }

    public SystemConnectionImpl getConnection(AddOnInfoInternal addOnInfo, MessageContext messageContext) throws InvalidConnectionRequestException
    {
        // The HTTP servlet request is taken from the Axis message context property that holds it.
        final HttpServletRequest request = (HttpServletRequest) messageContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        final SystemConnectionImpl conn = getConnection(addOnInfo, request, "SOAP");

        // enforce remote access here
        final Operator operator = conn.getCoreOperator();
        // The privilege check runs after the connection is obtained, so a cached connection is
        // still refused to an operator lacking the privilege.
        if (!operator.hasFunctionalPrivilege(220))
            throw new InvalidConnectionRequestException("Operator is not allowed remote access");

        return conn;
    }

    @Override
    public void resetInactiveUserTimeout(@NotNull HttpServletRequest request)
    {
        final Principal p = request.getUserPrincipal();
        // Requests without a CJPrincipal, including unauthenticated ones, are ignored without
        // error.
        if (!(p instanceof CJPrincipal))
            return;

        final Operator operator = (Operator) ((CJPrincipal) p).getOperator();
        operator.setTimeInMillisUserWasLastActive();
    }

    private static SystemConnectionImpl getConnection(AddOnInfoInternal addOnInfo, HttpServletRequest request, String type) throws InvalidConnectionRequestException
    {
        final Principal p = request.getUserPrincipal();
        if (!(p instanceof CJPrincipal))
            throw new InvalidConnectionRequestException("Request not authenticated by CJWebRealm");
        final Operator operator = (Operator) ((CJPrincipal) p).getOperator();
        final String remote = request.getRemoteAddr();
        final CJPrincipal cjPrincipal = (CJPrincipal) p;
        final String lookup = buildLookupString(addOnInfo.getName(), remote, operator);
        // The cache is per principal and per key, so the same operator connecting from two remote
        // addresses gets two separate connections.
        SystemConnectionImpl connection = (SystemConnectionImpl)cjPrincipal.getSystemConnection(request, lookup);
        if (connection == null)
        {
            // A new connection also carries the remote address and the principal's web-side
            // operator.
            connection = new SystemConnectionImpl(addOnInfo, remote, operator, (com.callazo.green.addonsupport.access.Operator) cjPrincipal.getWebOperator());
            cjPrincipal.saveSystemConnection(request, lookup, connection);
        }

        return connection;
    }

    private static String buildLookupString(String addOnName, String remoteAddr, Operator operator)
    {
        // For add-on reports, login op1 and remote address R the key is reports/op1@R; with a null
        // address it is just reports/op1.
        return remoteAddr == null
                ? addOnName+"/"+operator.getLoginName()
                : addOnName+"/"+operator.getLoginName()+"@"+remoteAddr;
    }

    public <T extends Aspect> CustomAspectDef<T> defineCustomAspect(Class<T> aspectClass)
    {
        // Registration goes through the process-wide registry and is recorded against this add-on.
        return RegistrySingleton.getAspectRegistry().defineCustomAspect(addOnInfo, aspectClass);
    }
}
